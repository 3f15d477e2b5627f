package kd.mpscmm.msplan.mservice.service.datafetch.custom;
public class CustomMethodStruct { public String getMethodName(){return null;} public String[] getParams(){return null;} }
