package kd.bos.entity.botp;
public class CRValByCondition { public CRCondition getCondition(){return null;} public CRFormula getFormula(){return null;} }
