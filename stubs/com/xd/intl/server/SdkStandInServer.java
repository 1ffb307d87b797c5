// Stands in for the publisher's account, payment and config server (the SDK server that
// com.xd.intl.common.net.Api and the modules' API classes call). A plain stand-in: it answers each
// endpoint from the request it gets, keeps no users, and answers every payment as unpaid.
// PaymentEndpoints, AccountEndpoints and AccountBindEndpoints add their endpoints with route(...).
package com.xd.intl.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1. Start it with {@code java com.xd.intl.server.SdkStandInServer PORT}
 * (0 picks a free port) or {@link #start(int)}, and point the SDK at {@link #baseUrl()} with the
 * system property {@code xdsdk.server.url} or XDConfig.json's "server_url".
 */
public class SdkStandInServer {
    private static final Gson GSON = new Gson();

    /** One request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String rawQuery;
        public final Map<String, List<String>> headers;
        public final String body;
        public final String baseUrl;

        Request(String method, String path, String rawQuery, Map<String, List<String>> headers,
                String body, String baseUrl) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.query = parseQuery(rawQuery);
            this.headers = headers;
            this.body = body;
            this.baseUrl = baseUrl;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** An answer: HTTP status and JSON body. */
    public static final class Answer {
        public final int status;
        public final Object body;

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        public static Answer ok(Object body) {
            return new Answer(200, body);
        }

        /** The SDK's error body: {code,msg,detail,data}. */
        public static Answer error(int status, int code, String msg, String detail, Object data) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", code);
            body.put("msg", msg);
            body.put("detail", detail);
            body.put("data", data);
            return new Answer(status, body);
        }
    }

    public interface Handler {
        Answer handle(Request request);
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> received = new ArrayList<>();

    private SdkStandInServer(HttpServer server) {
        this.server = server;
        route("GET", "/api/init/v1/config", SdkStandInServer::config);
        PaymentEndpoints.install(this);
        AccountEndpoints.install(this);
        AccountBindEndpoints.install(this);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    public static SdkStandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SdkStandInServer s = new SdkStandInServer(http);
        http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SdkStandInServer s = start(port);
        System.out.println("SDK stand-in server on " + s.baseUrl());
    }

    /** Adds or replaces the handler of one method and path. */
    public SdkStandInServer route(String method, String path, Handler handler) {
        routes.put(method.toUpperCase() + " " + path, handler);
        return this;
    }

    /** The handler of one method and path, or null. */
    public Handler handler(String method, String path) {
        return routes.get(method.toUpperCase() + " " + path);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests answered so far, oldest first. */
    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange.getRequestMethod().toUpperCase(),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), readBody(exchange.getRequestBody()), baseUrl());
            synchronized (this) {
                received.add(request);
            }
            Handler handler = routes.get(request.method + " " + request.path);
            answer = handler != null ? handler.handle(request)
                    : Answer.error(404, 40400, "Not Found", "no endpoint " + request.method + " " + request.path, null);
        } catch (RuntimeException e) {
            answer = Answer.error(500, 50000, "Internal Error", String.valueOf(e), null);
        }
        byte[] bytes = GSON.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The server config: the app id and region the request names (the region's country is
     * "CN" for a CN request, else the request's countryCode, else "US"), the stand-in's own report,
     * logout and web-pay pages and white list, and the payment methods with their weights.
     */
    public static Answer config(Request request) {
        JsonObject configs = new JsonObject();
        String appId = request.query.getOrDefault("appId", request.query.get("clientId"));
        configs.addProperty("appId", appId);
        String region = "CN".equals(request.query.get("region")) ? "CN"
                : request.query.getOrDefault("countryCode", "US");
        configs.addProperty("region", region);
        configs.addProperty("reportUrl", request.baseUrl + "/web/report");
        configs.addProperty("logoutUrl", request.baseUrl + "/web/logout");
        configs.addProperty("webPayUrl", request.baseUrl + "/web/pay");
        configs.add("webWhiteList", GSON.toJsonTree(new String[]{"127.0.0.1"}));
        configs.add("bindEntries", GSON.toJsonTree(new String[]{"TapTap", "Google", "Facebook", "Apple", "Line", "Twitter", "Steam"}));
        configs.add("paymentMethods", GSON.toJsonTree(new Object[]{
                Map.of("channelType", 3, "weight", 1),
                Map.of("channelType", 21, "weight", 5),
                Map.of("channelType", 4, "weight", 3)}));
        JsonObject body = new JsonObject();
        body.add("configs", configs);
        return Answer.ok(body);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
