/* Stand-in for the host platform's portal serialization helpers: reads back what
 * kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64 wrote. */
package kd.bos.portal.util;

public class SerializationUtils {
    public static Object deSerializeFromBase64(String s) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(s);
    }
}
