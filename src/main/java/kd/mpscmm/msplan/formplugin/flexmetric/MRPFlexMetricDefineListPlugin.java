/*
 * Remembers the create-org value from the list's filter panel in the page cache and passes it,
 * along with the source menu from the list's own custom parameters, to any bill form the list
 * opens. The same menu value also limits the list to rows whose currentmenu field matches it.
 */
package kd.mpscmm.msplan.formplugin.flexmetric;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 维度定义列表插件
 */
public class MRPFlexMetricDefineListPlugin extends AbstractListPlugin {
    private static final String CURRENTMENU = "currentmenu";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The org id is cached as a string so that beforeShowBill can forward it. When the filter
        // is cleared, the cached value is removed so an old org is not carried into the next bill.
        if (args.getFilterValue("createorg.id") != null) {
            Long createOrg = (Long) args.getFilterValue("createorg.id");
            getPageCache().put("createOrg", createOrg.toString());
        } else
            getPageCache().remove("createOrg");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //按来源菜单过滤
        String currentmenu =
                (String) getView().getFormShowParameter().getCustomParams().get(CURRENTMENU);
        // When the menu is blank or missing, no filter is added, so rows of every menu are listed.
        if (StringUtils.isNotBlank(currentmenu)) {
            e.addCustomQFilter(new QFilter(CURRENTMENU, "=", currentmenu));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The cached org reaches the bill form as the createOrg custom parameter, which
        // MRPFlexMetricDefinePlugin.afterCreateNewData reads as the default create org.
        if (!(null == getPageCache().get("createOrg"))) {
            String createOrg = getPageCache().get("createOrg");
            e.getParameter().getCustomParams().put("createOrg", createOrg);
        }
        // Each link of the chain is checked so that a missing view, show parameter, map or menu
        // value skips the copy instead of failing.
        if (!(null == getView()) && !(null == getView().getFormShowParameter()) && !(null == getView().getFormShowParameter().getCustomParams())
                && !(null == getView().getFormShowParameter().getCustomParams().get(CURRENTMENU))) {
            String currentmenu =
                    (String) getView().getFormShowParameter().getCustomParams().get(CURRENTMENU);
            e.getParameter().getCustomParams().put(CURRENTMENU, currentmenu);
        }
    }

}
