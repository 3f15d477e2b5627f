package kd.mpscmm.msplan.mrp.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 资源注册配置 编辑插件。其类名亦用作数据集（DataSet）的算法标识。
 */
public class ResourceRigisterConfigEdit extends AbstractBillPlugIn {
}
