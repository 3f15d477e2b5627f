package kd.bos.entity.botp;
public class CRValByConditions { public java.util.List<CRValByCondition> getItems(){return null;} }
