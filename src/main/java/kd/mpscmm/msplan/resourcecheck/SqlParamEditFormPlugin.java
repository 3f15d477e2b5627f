/*
 * Edits an SQL parameter and adds a test operation for it. Before the test runs, the type must be
 * "A" (a null type counts as "A") and pluginclass must be filled, or the operation is cancelled
 * with a tip. After it runs, the class named in pluginclass is loaded and built with its
 * no-argument constructor. If it extends AbstractSqlParamService, the value from getParamValue is
 * shown as a success message; otherwise an error names the base class it needs.
 */
package kd.mpscmm.msplan.resourcecheck;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;

/**
 * Sql参数编辑
 * 
 *
 */
public class SqlParamEditFormPlugin extends AbstractBillPlugIn {
	
	private static final String OP_TEST = "testplguinclassvalue";
	
	private final static  Log logger = LogFactory.getLog(SqlParamEditFormPlugin.class);
	
	
	private String getClassPlugin() {
		Object pluginclass = this.getModel().getValue("pluginclass");
		// Null becomes "", so the empty check in beforeDoOperation also catches a field that was
		// never set.
		return pluginclass == null ? "":(String)pluginclass;
	}
	
	private boolean isFixParamType() {
		Object type = this.getModel().getValue("type");
		// An unset type is treated as "A", so a new parameter can be tested.
		return "A".equals(type == null ? "A":(String)type);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate)e.getSource()).getOperateKey();
		if (OP_TEST.equals(key)) {
			if (!isFixParamType()) {
				this.getView().showTipNotification(ResManager.loadKDString("参数类型不为“固定参数”，不允许进行测试。", "SqlParamEditFormPlugin_01", "mpscmm-msplan-formplugin"));
				// Cancelling here stops the operation, so the class in afterDoOperation is never
				// loaded.
				e.setCancel(true);
			}else {
				if (StringUtils.isEmpty(this.getClassPlugin())) {
					this.getView().showTipNotification(ResManager.loadKDString("未录入取数插件值，不允许进行测试。", "SqlParamEditFormPlugin_02", "mpscmm-msplan-formplugin"));
					e.setCancel(true);
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if (OP_TEST.equals(key)) {
			String classPlugin = this.getClassPlugin();
			try {
				// The class is looked up by its fully qualified name and needs an accessible
				// no-argument constructor.
				Object obj = Class.forName(classPlugin).newInstance();
				if (AbstractSqlParamService.class.isInstance(obj)) {
					Object value = ((AbstractSqlParamService)obj).getParamValue();
					this.getView().showSuccessNotification(String.format(ResManager.loadKDString("执行取数结果：%1$s。", "SqlParamEditFormPlugin_05", "mpscmm-msplan-formplugin"),value));
				}else {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("取数插件未继承标准接口类：%1$s。", "SqlParamEditFormPlugin_04", "mpscmm-msplan-formplugin"),"kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService"));
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e1) {
				logger.error(e1);
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行插件发生错误：%1$s。", "SqlParamEditFormPlugin_03", "mpscmm-msplan-formplugin"),e1.getMessage()));
			} 
		}
	}

}
