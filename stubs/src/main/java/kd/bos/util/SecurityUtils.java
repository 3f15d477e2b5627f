/* Stand-in for the host platform's security helpers: normalize gives a relative path without "."
 * and ".." steps and refuses one that would leave its base folder. */
package kd.bos.util;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SecurityUtils {
    public static String normalize(String path) {
        Path p = Paths.get(path).normalize();
        if (p.isAbsolute() || p.startsWith("..")) {
            throw new IllegalArgumentException("path leaves its base folder: " + path);
        }
        return p.toString();
    }
}
