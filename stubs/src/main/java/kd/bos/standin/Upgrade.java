/* Stand-in for the host platform's upgrade runner: for an application's upgrade (version, SQL file
 * and its statements) it calls the upgrade service before, runs the statements on the route, then
 * calls the service after them, as the platform does when it upgrades a data center. */
package kd.bos.standin;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Upgrade {
    private Upgrade() {
    }

    public static UpgradeResult run(String serviceClass, String ver, String dbKey, String sqlFileName, String sql) {
        IUpgradeService service;
        try {
            service = (IUpgradeService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("升级服务 " + serviceClass + " 无法创建", e);
        }
        UpgradeResult before = service.beforeExecuteSqlWithResult(ver, ver, dbKey, sqlFileName);
        if (before != null && !before.isSuccess()) {
            return before;
        }
        for (String statement : sql == null ? new String[0] : sql.split(";")) {
            if (!statement.isBlank()) {
                DB.execute(DBRoute.of(dbKey), statement);
            }
        }
        return service.afterExecuteSqlWithResult(ver, ver, dbKey, sqlFileName);
    }
}
