/* Stand-in for the monitoring Elasticsearch server that cannot be had here: a small HTTP server on a
 * free local port that needs basic authentication, stores the documents sent to POST /<index>/_doc
 * and answers POST /<index patterns>/_search (match_all only, with sort and size) from them, in the
 * Elasticsearch 7 wire format; GET / tells the client which server it talks to. */
package kd.bos.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ElasticsearchServer implements AutoCloseable {
    private final HttpServer server;
    private final String authorization;
    private final List<JSONObject> documents = new CopyOnWriteArrayList<>();

    /** Starts the server on a free port of 127.0.0.1, accepting the given user and password. */
    public ElasticsearchServer(String user, String password) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            x.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
            if (!authorization.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"standin\"");
                reply(x, 401, new JSONObject().fluentPut("error", "unauthorized").fluentPut("status", 401));
                return;
            }
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] parts = path.substring(1).split("/");
            if (path.equals("/")) {
                reply(x, 200, JSON.parseObject("{\"name\":\"standin\",\"cluster_name\":\"standin\",\"cluster_uuid\":\"standin\","
                    + "\"version\":{\"number\":\"7.17.29\",\"build_flavor\":\"default\",\"build_type\":\"tar\",\"build_hash\":\"standin\","
                    + "\"build_date\":\"2026-01-01T00:00:00.000Z\",\"build_snapshot\":false,\"lucene_version\":\"8.11.3\","
                    + "\"minimum_wire_compatibility_version\":\"6.8.0\",\"minimum_index_compatibility_version\":\"6.0.0\"},"
                    + "\"tagline\":\"You Know, for Search\"}"));
            } else if (parts.length == 2 && "_doc".equals(parts[1])) {
                // The _id is the running count of stored documents (1, 2, ...), where
                // Elasticsearch generates a random id for POST /<index>/_doc. A stored document
                // can be searched at once, without the refresh interval real Elasticsearch needs.
                JSONObject doc = new JSONObject().fluentPut("_index", parts[0]).fluentPut("_id", String.valueOf(documents.size() + 1))
                    .fluentPut("_source", JSON.parseObject(body));
                documents.add(doc);
                reply(x, 201, new JSONObject().fluentPut("_index", parts[0]).fluentPut("_id", doc.getString("_id")).fluentPut("result", "created"));
            } else if (parts.length == 2 && "_search".equals(parts[1])) {
                search(x, parts[0], body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else {
                reply(x, 400, new JSONObject().fluentPut("error", "not supported by the stand-in: " + path).fluentPut("status", 400));
            }
        }
    }

    private void search(HttpExchange x, String indices, JSONObject request) throws IOException {
        JSONObject query = request.getJSONObject("query");
        if (query != null && !query.containsKey("match_all")) {
            reply(x, 400, new JSONObject().fluentPut("error", "only match_all queries are supported by the stand-in").fluentPut("status", 400));
            return;
        }
        List<Pattern> patterns = new ArrayList<>();
        for (String index : indices.split(",")) {
            patterns.add(Pattern.compile(Pattern.quote(index).replace("*", "\\E.*\\Q")));
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject doc : documents) {
            if (patterns.stream().anyMatch(p -> p.matcher(doc.getString("_index")).matches())) {
                hits.add(doc);
            }
        }
        JSONArray sort = request.getJSONArray("sort");
        List<String> sortFields = new ArrayList<>();
        if (sort != null) {
            Comparator<JSONObject> order = null;
            for (Object s : sort) {
                String field = s instanceof String ? (String) s : ((JSONObject) s).keySet().iterator().next();
                boolean desc = s instanceof JSONObject && "desc".equals(((JSONObject) s).getJSONObject(field).getString("order"));
                // Missing (null) values sort first when ascending and last when descending,
                // because compare ranks null lowest and reversed() flips it. Elasticsearch sorts
                // missing values last in both orders by default.
                Comparator<JSONObject> c = (a, b) -> compare(a.getJSONObject("_source").get(field), b.getJSONObject("_source").get(field));
                c = desc ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
                sortFields.add(field);
            }
            hits.sort(order);
        }
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        JSONArray out = new JSONArray();
        for (JSONObject doc : hits.subList(0, Math.min(size, hits.size()))) {
            // _score here, and max_score in the reply, are always null. Elasticsearch gives null
            // only when sorting by a field, and otherwise gives a score (1.0 for match_all).
            JSONObject hit = new JSONObject().fluentPut("_index", doc.get("_index")).fluentPut("_type", "_doc").fluentPut("_id", doc.get("_id"))
                .fluentPut("_score", null).fluentPut("_source", doc.get("_source"));
            if (!sortFields.isEmpty()) {
                JSONArray values = new JSONArray();
                sortFields.forEach(f -> values.add(doc.getJSONObject("_source").get(f)));
                hit.put("sort", values);
            }
            out.add(hit);
        }
        // took is fixed at 1. The total is exact, with relation eq, for any count, where
        // Elasticsearch 7 counts exactly only up to its track_total_hits limit (10000 by default)
        // and reports gte beyond it.
        reply(x, 200, new JSONObject().fluentPut("took", 1).fluentPut("timed_out", false)
            .fluentPut("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"))
            .fluentPut("hits", new JSONObject().fluentPut("total", new JSONObject().fluentPut("value", hits.size()).fluentPut("relation", "eq"))
                .fluentPut("max_score", null).fluentPut("hits", out)));
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static void reply(HttpExchange x, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
