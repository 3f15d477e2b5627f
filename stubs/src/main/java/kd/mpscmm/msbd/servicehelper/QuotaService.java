/* Stand-in for another application's quota service (msbdQuotaService): quota calculation from the
 * stored quotas (msbd_quota) of a quota scheme. For each data row (org, material, validdate,
 * baseQty) the audited quotas of the scheme for that org and material, valid on that date, give
 * each supplier's share: {"success", "quotaRecordDetails": [{"dataKey", "dataSuccess",
 * "quotaCalculateResultInfos": {quota id: [{"supplier", "quotaRatio", "srcAdjustBaseQty", "quotaQty"}]}}]}. */
package kd.mpscmm.msbd.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuotaService {
    @SuppressWarnings("unchecked")
    public Map<String, Object> quotaCalculateService(Map<String, Object> schemeParam) {
        Object schemeId = schemeParam.get("quotaSchemeID");
        Map<String, Object> dataInfos = (Map<String, Object>) schemeParam.get("dataInfos");
        List<Map<String, Object>> details = new ArrayList<>();
        for (Map.Entry<String, Object> data : dataInfos.entrySet()) {
            Map<String, Object> info = (Map<String, Object>) data.getValue();
            Date date = date(info.get("validdate"));
            BigDecimal baseQty = info.get("baseQty") == null ? BigDecimal.ZERO : new BigDecimal(info.get("baseQty").toString());
            QFilter filter = new QFilter("quotascheme", "=", schemeId).and("org", "=", info.get("org"))
                .and("material", "=", info.get("material")).and("status", "=", "C");
            Map<Object, List<Map<String, Object>>> results = new LinkedHashMap<>();
            for (DynamicObject quota : BusinessDataServiceHelper.load("msbd_quota", "id", new QFilter[] {filter})) {
                Date from = quota.getDate("effectdate");
                Date to = quota.getDate("expdate");
                if ((from != null && date.before(from)) || (to != null && date.after(to))) {
                    continue;
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entry : quota.getDynamicObjectCollection("entryentity")) {
                    Map<String, Object> row = new HashMap<>();
                    BigDecimal ratio = entry.getBigDecimal("quotaratio");
                    row.put("supplier", entry.get("supplier_id"));
                    row.put("quotaRatio", ratio);
                    row.put("srcAdjustBaseQty", entry.getBigDecimal("adjustbaseqty"));
                    row.put("quotaQty", baseQty.multiply(ratio).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP));
                    rows.add(row);
                }
                results.put(quota.getPkValue(), rows);
            }
            Map<String, Object> detail = new HashMap<>();
            detail.put("dataKey", data.getKey());
            detail.put("dataSuccess", !results.isEmpty());
            detail.put("quotaCalculateResultInfos", results);
            details.add(detail);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("quotaRecordDetails", details);
        return result;
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return value == null ? new Date() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("配额计算的日期格式不正确：" + value, e);
        }
    }
}
