package kd.mpscmm.common.colsAssist;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 列选择策略：决定实体的哪些字段、基础资料字段下的哪些列进入字段树（MetaHelper）。
 */
public interface IColsSelectStrategy {

    /**
     * @param pro 实体（单据头或分录）的字段
     * @return 是否列出该字段
     */
    boolean filterPro(IDataEntityProperty pro);

    /**
     * @param baseDataNo 基础资料字段引用的实体编码
     * @param basedataProp 基础资料字段
     * @return 在该字段下列出的基础资料列（属性名）
     */
    Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp);
}
