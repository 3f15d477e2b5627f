/* Stand-in for the host platform: the temporary-file cache; a saved file gets a download URL and
 * stays readable by it (in this process) until its timeout (seconds) passes. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID()
            + "&name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expiries.put(url, System.currentTimeMillis() + timeout * 1000L);
        return url;
    }

    /** The file saved under a URL, or null when there is none (or it expired). */
    public InputStream getInputStream(String url) {
        Long at = expiries.get(url);
        if (at != null && at < System.currentTimeMillis()) {
            files.remove(url);
            expiries.remove(url);
        }
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
