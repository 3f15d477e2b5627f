/*
 * Carries the settings for one data-source query: data-source number, selected properties, entity
 * number, an extra filter, a map of field-transfer models, the matching entry and an algorithm
 * string. Every field is set once in the constructor and only read afterwards. An instance
 * therefore changes only if the filter, map or entry objects passed in are changed elsewhere.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EntityQueryModel {
    private String dsNumber;

    private String selectProperties;

    private String entityNumber;

    private QFilter extQFilter;

    private Map<String,BillTransferEntryModel> billTransMap;

    private DynamicObject reportModelMatchEntry;

    private String algoStr;

    public EntityQueryModel(String dsnumber,String selectproperties,String entitynumber,QFilter extqFilter,Map<String,BillTransferEntryModel> billtransMap,DynamicObject matchEntry,String algostr){
        this.dsNumber = dsnumber;
        this.selectProperties = selectproperties;
        this.entityNumber = entitynumber;
        this.extQFilter = extqFilter;
        this.billTransMap = billtransMap;
        this.reportModelMatchEntry = matchEntry;
        this.algoStr = algostr;
    }

    public String getDsNumber(){
        return this.dsNumber;
    }

    public String getSelectProperties(){
        return this.selectProperties;
    }

    public String getEntityNumber(){
        return this.entityNumber;
    }

    public QFilter getExtQFilter(){
        return this.extQFilter;
    }

    public Map<String,BillTransferEntryModel> getBillTransMap(){
        return this.billTransMap;
    }

    public DynamicObject getMatchEntry(){
        return this.reportModelMatchEntry;
    }

    public String getAlgoStr() {
        return algoStr;
    }
}
