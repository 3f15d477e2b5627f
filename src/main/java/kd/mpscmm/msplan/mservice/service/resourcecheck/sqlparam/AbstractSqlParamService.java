package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam;

/**
 * SQL参数取数插件基类：固定参数（类型 A）的值由继承此类的插件（SQL参数的 pluginclass）取得，填入检查项 SQL 的参数占位符。
 */
public abstract class AbstractSqlParamService {

    /**
     * 参数值（文本、数字、日期或它们的集合）
     */
    public abstract Object getParamValue();
}
