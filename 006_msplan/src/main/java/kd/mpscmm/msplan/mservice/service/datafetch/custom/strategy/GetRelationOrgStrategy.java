package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;
public class GetRelationOrgStrategy implements ICustomMethodStrategy { public kd.bos.algo.MapFunction buildAlgoMapFunction(kd.bos.algo.RowMeta r,String t,String[] p){return null;} public kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct buildEmptyMethodStruct(){return null;}}
