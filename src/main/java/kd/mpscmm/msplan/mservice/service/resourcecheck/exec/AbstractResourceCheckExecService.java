/*
 * Base class for resource-check execution plugins. It holds the check definition and the result
 * document for the current run, and offers helpers to build filters, collect findings and store
 * them. exec and validData record these objects through the setters first, because the helpers
 * read them back from the fields. exec also purges results older than the configured retention.
 * Findings are written by addToResultTable as new lines on the result document's entry collection,
 * capped by the definition's error limit. Outcomes are returned as maps with a "msg" text and a
 * boolean "result".
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * 资源检查，逻辑检查插件服务基类.<br>
 *
 *
 * 业务插件服务需继承此基类.
 */
public class AbstractResourceCheckExecService implements IResourceCheckExecService {

    public static final String APPPARAM="mpscmm-msplan-mservice";

    /** 逻辑检查对象 **/
    private DynamicObject resourceCheckObj;

    /**
     * 资源检查结果数据单对象
     */
    private DynamicObject resultTableDataObj;


    public DynamicObject getResourceCheckObj() {
        return resourceCheckObj;
    }

    public void setResourceCheckObj(DynamicObject resourceCheck) {
        this.resourceCheckObj = resourceCheck;
    }

    public DynamicObject getResultTableDataObj() {
        return resultTableDataObj;
    }

    public void setResultTableDataObj(DynamicObject resultTableData) {
        this.resultTableDataObj = resultTableData;
    }

    /**
     * 统一处理逻辑检查返回结果.<br>
     * map中的msg为提示消息，result是否成功true/false
     *
     * map{<br>
     *   "msg"->""<br>
     *   "result"-> true/false<br>
     * }
     *
     *
     * @param resourceCheckObj 逻辑检查单对象
     * @param resultTableDataObj  资源检查结果数据单对象
     * @return
     */
    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        // Stored before deleteHisResultData, because that method and getResultEntityNumber read
        // the check definition from this field.
        setResourceCheckObj(resourceCheckObj);
        setResultTableDataObj(resultTableDataObj);
        // 删除历史的检查结果
        deleteHisResultData();
        // The base run itself finds nothing: it purges history and reports success with an empty
        // message.
        return buildSuccessResult("");
    }


    /**
     * 创建检查结果单前，校验传入的检查单数据是否满足要求.
     * @param resourceCheckObj 逻辑检查单对象
     * @return 返回的校验结果
     * @throws KDException
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        setResourceCheckObj(resourceCheckObj);
        return buildSuccessResult("");
    }

    /**
     * 获取检查单的资源范围数据中，转换后的id集合.
     * @return
     */
    public Set<Long> getDataRangeIdSet(){
        DynamicObject resultTableData = this.getResultTableDataObj();
        // Without a result document there is no range data, so an empty set is returned and
        // mergeIdRangeSetData leaves its filter unchanged.
        if(resultTableData==null){
            return new HashSet<>(16);
        }
        // The range is stored as text in execdatas_tag. It is converted using the id field tag and
        // main entity of the definition, so the check definition must already be set.
        String ids = resultTableData.getString("execdatas_tag");
        return ResourceCheckUtils.getDataRangeIdSet(ids,this.getIdSetTag(),this.getMainEntityNumber());
    }

    /**
     * 构建异常结果
     * @param errorMsg 错误消息
     * @return
     */
    public Map<String, Object> buildErrrorResult(String errorMsg){

        return this.buildResult(errorMsg,Boolean.FALSE);
    }

    /**
     * 构建成功结果.
     * @param msg
     * @return
     */
    public Map<String, Object> buildSuccessResult(String msg){
        return this.buildResult(msg,Boolean.TRUE);
    }


    /**
     * 构建结果.
     * @param msg 提示消息
     * @param resultValue 结果： true/false
     * @return
     */
    public Map<String, Object> buildResult(String msg,boolean resultValue){
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("msg",msg);
        resultMap.put("result",resultValue);
        return resultMap;
    }

    /**
     * 获取错误上限
     * @return
     */
    public int getErrorLimitCount(){
        DynamicObject resourceCheck = this.getResourceCheckObj();
        // Read from errcountlimit on the definition; addToResultTable stops adding lines once this
        // many have been written.
        return  resourceCheck.getInt("errcountlimit");
    }

    /**
     * 获取检查结果存储的实体编号.
     * @return
     */
    public String getResultEntityNumber(){
        DynamicObject resourceCheck = this.getResourceCheckObj();
        DynamicObject resultEntity = resourceCheck.getDynamicObject("resultentitynumber");
        // Falls back to msplan_checkresult when the definition names no result entity.
        return resultEntity==null?"msplan_checkresult":resultEntity.getString("number");
    }

    /**
     * 获取扩展的检查信息.<br>
     * 如果查总的扩展检查信息存在，则按传入的key进行获取，<br>
     * 如果未传入key或者key未在总的扩展检查信息里面，则按照传入的缺省检查信息值进行获取
     * @param id 扩展检查信息的key，一般用业务单据id
     * @param queryResultMap 总的扩展检查信息
     * @param defaultInfo 缺省的检查信息
     * @return 检查提示
     */
    public Object getInfoMsg(Object id, Map<Object, Object> queryResultMap, Object defaultInfo){
        // Uses the per-id message when the map holds a non-null one, otherwise the default; both
        // must be Strings. Messages of 1998 characters or more are cut to their first 1998, so a
        // 2500-character text keeps 1998 characters and a 1997-character text is unchanged.
        String message = (queryResultMap == null || queryResultMap.get(id)==null) ? (String)defaultInfo : (String)queryResultMap.get(id);
        // 不能超MSG字段长度
        return !StringUtils.isEmpty(message) && message.length()>=1998 ? message.substring(0,1998):message;
    }

    /**
     * 关闭DataSet
     * @param ds DataSet
     */
    public void closeDataSet(DataSet ds){
        if(ds!=null){
            ds.close();
        }
    }


    /**
     * 把id集合添加到结果表中.<br>
     * 需按错误上限限制
     *
     * @param bizIdSet 需要添加的业务单据集合
     */
    public void addToResultTable(Set<Object> bizIdSet,Map<Object,Object> queryResultMap, List<List<Object>> dataList, boolean isDirShowResult){
        DynamicObject resourceCheck = getResourceCheckObj();
        DynamicObject resultTableData = getResultTableDataObj();

        DynamicObjectCollection resultColl = resultTableData.getDynamicObjectCollection("entryentity");
        int errorLimitData = getErrorLimitCount();
        int size = 0;

        // When isDirShowResult is true, only the error count is stored, taken from dataList's
        // size. Otherwise bizIdSet must hold Long ids, whose business fields are queried and
        // copied onto result lines one by one.
        if(!isDirShowResult) {

            Set<Long> convertBizIdSet = bizIdSet.stream().map(p -> (Long) p).collect(Collectors.toSet());

            Map<Long, JSONObject> dataMap = ExecUtils.queryBizFieldData(convertBizIdSet, resourceCheck);
            if (dataMap != null && (!dataMap.isEmpty())) {
                for (Map.Entry<Long, JSONObject> datas : dataMap.entrySet()) {

                    JSONObject dataObject = datas.getValue();
                    // The pre-increment counts the line about to be added. With a limit of 3, the
                    // first three lines are written and the fourth returns; a limit of zero or
                    // less writes none.
                    if (++size > errorLimitData) {
                        return;
                    }
                    DynamicObject entry = resultColl.addNew();
                    //// 以下根据获取数据集对象键名称获取值填充到单据实体对应字段
                    Set<String> fieldNumberSet = dataObject.keySet();
                    // Every key of the queried data is set on the line as the field of the same
                    // name, except bizotherinfo. That field takes the message keyed by bizbillid,
                    // with the queried value as the default.
                    for(String fieldNumber : fieldNumberSet) {
                        if ("bizotherinfo".equals(fieldNumber)) {
                            entry.set(fieldNumber, getInfoMsg(dataObject.get("bizbillid"), queryResultMap, dataObject.get(fieldNumber)));
                            continue;
                        }
                        entry.set(fieldNumber, dataObject.get(fieldNumber));
                    }
                }
            }
        }else{
            resultTableData.set("errorcount", dataList.size());
        }
    }



    /**
     * 把id集合添加到结果表中,此时无扩展信息.<br>
     * 需按错误上限限制
     *
     * @param idSet 需要添加的业务单据集合
     */
    public void addToResultTable(Set<Object> idSet){
        // With a null message map, every bizotherinfo keeps the queried value, still subject to
        // the 1998-character cut.
        this.addToResultTable(idSet,null,new ArrayList<>(16),false);
    }

    /**
     * 根据SQLill过滤器，生成QFilter过滤器.
     * @param filterContent SqlFilter过滤器
     * @param entityName 实体编码 
     * @return
     */
    public QFilter getQFilter(String filterContent, String entityName){
        return CheckLogicUtils.getQFilter(filterContent,entityName);
    }


    /**
     * 获取主实体单据ID标签.
     * 如果检查单未配置，则用id
     * @return
     */
    public String getIdSetTag(){
        DynamicObject resourceCheck = this.getResourceCheckObj();
        String idTag = resourceCheck.getString("idsetfieldtag");
        // A blank tag means the plain id field.
        return StringUtils.isEmpty(idTag)?"id":idTag;
    }

    /**
     * 获取主实体编号
     * @return
     */
    public String getMainEntityNumber(){
        DynamicObject resourceCheck = this.getResourceCheckObj();
        // The main entity must be set; its primary key is taken as the entity number.
        return (String)resourceCheck.getDynamicObject("mainentity").getPkValue();
    }


    /**
     * 获取数据源实体编号
     * @return
     */
    public String getSrcEntityNumber(){
        DynamicObject resourceCheck = this.getResourceCheckObj();
        // Empty string when no data source entity is configured.
        return resourceCheck.getDynamicObject("srcentity")==null?"":
                (String)resourceCheck.getDynamicObject("srcentity").getPkValue();
    }



    /**
     * 删除历史结果数据.
     */
    public void deleteHisResultData(){
        DynamicObject resourceCheck = getResourceCheckObj();
        if(resourceCheck==null){
            return;
        }
        int saveDays = resourceCheck.getInt("checklogsavedays");
        // A retention of zero or less, or of 99999 days or more, keeps all history.
        if(saveDays<=0 || saveDays>=99999){
            return;
        }
        // 更早以前存放的就要删除掉
        Date endDate = SqlParamUtils.addDay(new Date(),0 - saveDays);
        String resultEntityNumber = this.getResultEntityNumber();
        QFilter qfilter = new QFilter("createtime","<",endDate);
        qfilter.and(new QFilter("resourcecheck","=",resourceCheck.getPkValue()));
        // Only this check's results are deleted, matched through resourcecheck.
        DeleteServiceHelper.delete(resultEntityNumber, new QFilter[]{qfilter});

        // Old bill check results are those this check was run for.
        DeleteServiceHelper.delete("msplan_bizbillcheckresult",new QFilter[]{new QFilter("createtime","<",endDate),
                new QFilter("srcresourcecheck","=",resourceCheck.getPkValue())});
    }



    /**
     * 对DataSet重命名,为避免与其他字段冲突.
     * @param ds DataSet源数据
     * @param afterChar 字段添加的后缀
     * @return
     */
    public DataSet renameField(DataSet ds,String afterChar){
        Field[] dsFields = ds.getRowMeta().getFields();
        StringBuilder selects = new StringBuilder();
        int index = 0;
        for (Field field : dsFields) {
            if(++index>1){
                selects.append(",");
            }
            // Each column is aliased to its name plus the suffix, so columns id and qty with
            // suffix "_b" give "id as id_b,qty as qty_b".
            selects.append(field.getName()).append(" as ").append(field.getName()).append(afterChar) ;
        }
        return ds.select(selects.toString());
    }


    /**
     * 获取DataSet所构成字段.
     * @param ds DataSet源数据
     * @return
     */
    public String[] getDataSetFields(DataSet ds){
        return ds.getRowMeta().getFieldNames();
    }

    /**
     * 合并id 范围的数据
     * @param oldFilter
     * @return
     */
    public QFilter mergeIdRangeSetData(QFilter oldFilter){
        Set<Long> idSet = getDataRangeIdSet();
        // An empty range returns oldFilter as passed, which may be null. Otherwise the id filter
        // is combined with oldFilter, or used alone when oldFilter is null.
        if(!idSet.isEmpty()){
            QFilter idFilter = new QFilter(this.getIdSetTag(),"in", idSet);
            oldFilter = oldFilter==null?idFilter:oldFilter.and(idFilter);
        }
        return oldFilter;
    }


}
