/* Stand-in for the host platform: an operation asks its plug-ins which fields to load (the
 * stand-in always loads whole objects). */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
