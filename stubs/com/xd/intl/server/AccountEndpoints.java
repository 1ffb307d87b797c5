// Stands in for the publisher's account server (part of the SDK server stand-in): union login,
// user info, token refresh, TapTap session token and agreement confirm. Answers are computed from
// the request: a credential (type + token) is one account; a login issues a MAC token whose
// Authorization header the other endpoints check.
package com.xd.intl.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountEndpoints {
    private static final Gson GSON = new Gson();
    private static final Pattern MAC_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** kid -> {userId, macKey} */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** userId -> login type number of the credential the account was made with */
    private final Map<String, Integer> users = new ConcurrentHashMap<>();
    /** credential (type:token) -> userId it signs in to */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();

    private AccountEndpoints() {
    }

    public static AccountEndpoints install(SdkStandInServer server) {
        AccountEndpoints a = new AccountEndpoints();
        server.route("POST", "/api/login/v1/union", a::unionLogin);
        server.route("GET", "/api/account/v1/info", a::userInfo);
        server.route("POST", "/api/account/v1/bind", a::bind);
        server.route("POST", "/api/login/v1/token/refresh", a::refreshToken);
        server.route("GET", "/api/login/v1/tds/session-token", a::sessionToken);
        server.route("POST", "/api/account/v1/agreement/confirm", a::agreementConfirm);
        return a;
    }

    private SdkStandInServer.Answer unionLogin(SdkStandInServer.Request request) {
        JsonObject body = GSON.fromJson(request.body, JsonObject.class);
        if (body == null || !body.has("type") || !body.has("token") || body.get("token").getAsString().isEmpty()) {
            return SdkStandInServer.Answer.error(400, 40000, "Bad Request", "type and token are required", null);
        }
        int type = body.get("type").getAsInt();
        String credential = type + ":" + body.get("token").getAsString();
        String userId = credentials.computeIfAbsent(credential, c -> "u" + Integer.toUnsignedString(c.hashCode(), 36));
        users.putIfAbsent(userId, type);
        return SdkStandInServer.Answer.ok(issueToken(userId));
    }

    /** Binds the credential to the signed-in account: status false when it is another account's. */
    private SdkStandInServer.Answer bind(SdkStandInServer.Request request) {
        String[] token = authorized(request);
        if (token == null) return unauthorized();
        JsonObject body = GSON.fromJson(request.body, JsonObject.class);
        if (body == null || !body.has("type") || !body.has("token")) {
            return SdkStandInServer.Answer.error(400, 40000, "Bad Request", "type and token are required", null);
        }
        int type = body.get("type").getAsInt();
        String owner = credentials.putIfAbsent(type + ":" + body.get("token").getAsString(), token[0]);
        boolean ok = owner == null || owner.equals(token[0]);
        return SdkStandInServer.Answer.ok(Map.of("status", ok));
    }

    public SdkStandInServer.Answer userInfo(SdkStandInServer.Request request) {
        String[] token = authorized(request);
        if (token == null) return unauthorized();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", token[0]);
        user.put("name", "player_" + token[0]);
        user.put("nickName", "Player " + token[0]);
        user.put("avatar", request.baseUrl + "/avatar/" + token[0] + ".png");
        // the account's own credential; AccountBindEndpoints, which keeps the bound list, adds the rest
        user.put("boundAccounts", java.util.List.of(typeName(users.getOrDefault(token[0], -1))));
        return SdkStandInServer.Answer.ok(user);
    }

    private SdkStandInServer.Answer refreshToken(SdkStandInServer.Request request) {
        String[] token = authorized(request);
        if (token == null) return unauthorized();
        return SdkStandInServer.Answer.ok(issueToken(token[0]));
    }

    private SdkStandInServer.Answer sessionToken(SdkStandInServer.Request request) {
        String[] token = authorized(request);
        if (token == null) return unauthorized();
        return SdkStandInServer.Answer.ok(Map.of("sessionToken", "tds-session-" + token[0]));
    }

    private SdkStandInServer.Answer agreementConfirm(SdkStandInServer.Request request) {
        return SdkStandInServer.Answer.ok(Map.of("success", true));
    }

    private Map<String, Object> issueToken(String userId) {
        String kid = "xd-" + UUID.randomUUID();
        String macKey = UUID.randomUUID().toString().replace("-", "");
        tokens.put(kid, new String[]{userId, macKey});
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("kid", kid);
        t.put("tokenType", "mac");
        t.put("macKey", macKey);
        t.put("macAlgorithm", "hmac-sha-1");
        return t;
    }

    /** The token whose MAC the Authorization header carries, checked over the request; else null. */
    private String[] authorized(SdkStandInServer.Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("MAC ")) return null;
        Map<String, String> f = new LinkedHashMap<>();
        Matcher m = MAC_FIELD.matcher(header);
        while (m.find()) f.put(m.group(1), m.group(2));
        String[] token = tokens.get(f.get("id"));
        if (token == null || f.get("ts") == null || f.get("nonce") == null || f.get("mac") == null) return null;
        String host = request.header("Host");
        String hostName = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
        String port = host != null && host.matches(".*:\\d+$") ? host.replaceFirst("^.*:", "") : "80";
        String pathWithQuery = request.path + (request.rawQuery != null ? "?" + request.rawQuery : "");
        String normalized = f.get("ts") + "\n" + f.get("nonce") + "\n" + request.method + "\n" + pathWithQuery
                + "\n" + hostName.toLowerCase() + "\n" + port + "\n\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token[1].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(f.get("mac")) ? token : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static SdkStandInServer.Answer unauthorized() {
        return SdkStandInServer.Answer.error(401, 40100, "Unauthorized", "missing or invalid access token", null);
    }

    static String typeName(int type) {
        switch (type) {
            case 2: return "Apple";
            case 5: return "TapTap";
            case 6: return "Line";
            case 10: return "Steam";
            case 11: return "Phone";
            case 12: return "Email";
            default: return "Unknown";
        }
    }
}
