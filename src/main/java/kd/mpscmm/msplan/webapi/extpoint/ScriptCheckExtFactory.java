package kd.mpscmm.msplan.webapi.extpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered extension plug-ins of the SQL script scan, each under the error type it reports.
 * None ships, so the scan runs only its own checks unless one is registered.
 */
public final class ScriptCheckExtFactory {

    private static final Map<String, IScriptCheckExtPlugin> PLUGINS = new LinkedHashMap<>(4);

    private ScriptCheckExtFactory() {
    }

    public static synchronized void register(String errorType, IScriptCheckExtPlugin plugin) {
        // Registering again under the same error type replaces the earlier plug-in but keeps its
        // original place in iteration order.
        PLUGINS.put(errorType, plugin);
    }

    public static synchronized IScriptCheckExtPlugin getScriptCheckExtPlugin(String errorType) {
        return PLUGINS.get(errorType);
    }

    public static synchronized List<IScriptCheckExtPlugin> getAllScriptCheckExtPlugin() {
        // Returns a copy, so callers may iterate it while another thread registers.
        return new ArrayList<>(PLUGINS.values());
    }
}
