package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;
public interface ICustomMethodStrategy { kd.bos.algo.MapFunction buildAlgoMapFunction(kd.bos.algo.RowMeta r,String t,String[] p); kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct buildEmptyMethodStruct();}
