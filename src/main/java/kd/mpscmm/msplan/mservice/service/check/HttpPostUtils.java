package kd.mpscmm.msplan.mservice.service.check;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts a JSON body and returns the answer's body; a failed call or an answer other than 2xx comes
 * back as a text starting with "error:".
 */
public final class HttpPostUtils {

    private HttpPostUtils() {
    }

    public static String sendPost(String url, String json) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // A new client is made for every call. Client and response are both closed on every path.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status from 200 to 299 returns the body, e.g. a 204 with no entity gives "". A
            // 404 gives "error:404 " plus the body.
            return status / 100 == 2 ? body : "error:" + status + " " + body;
        } catch (Exception e) {
            // Exceptions never reach the caller. An exception with no message yields "error:null".
            return "error:" + e.getMessage();
        }
    }
}
