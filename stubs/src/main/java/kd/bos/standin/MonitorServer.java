/* Stand-in for the monitor's restart service that cannot be had here: a small HTTP server on a
 * free local port answering POST /external/scrollRestart. It checks the monitor user of the body's
 * "auth", records the restart request it accepts (read back with requests()) and answers
 * {"status": true, "data": ...}, or status false with a code and message. */
package kd.bos.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MonitorServer implements AutoCloseable {
    private final HttpServer server;
    private final String user;
    private final String password;
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public MonitorServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/external/scrollRestart", this::restart);
        server.start();
    }

    /** The monitor's root address, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The restart forms ("scrollRestartForm") of the accepted requests. */
    public List<JSONObject> requests() {
        return requests;
    }

    private void restart(HttpExchange x) throws IOException {
        try (x) {
            JSONObject body = JSON.parseObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject auth = body == null ? null : body.getJSONObject("auth");
            JSONObject answer = new JSONObject();
            if (auth == null || !user.equals(auth.getString("username")) || !password.equals(auth.getString("password"))) {
                answer.fluentPut("status", false).fluentPut("code", "401").fluentPut("message", "monitor user or password is wrong");
            } else if (body.getJSONObject("scrollRestartForm") == null
                || body.getJSONObject("scrollRestartForm").getJSONArray("selectAppNames") == null) {
                answer.fluentPut("status", false).fluentPut("code", "400").fluentPut("message", "no scrollRestartForm.selectAppNames");
            } else {
                JSONObject form = body.getJSONObject("scrollRestartForm");
                requests.add(form);
                answer.fluentPut("status", true).fluentPut("code", "0").fluentPut("message", "")
                    .fluentPut("data", "restart accepted: " + form.getJSONArray("selectAppNames"));
            }
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
