// Stands in for the publisher's account server, its code, bind and account-centre part: sign-in /
// bind codes (email, phone), the captcha a repeated code request needs, bind, unbind (with a code
// for email and phone), the bind list and account deletion. Answers are computed from the requests:
// a code it sent is the code it accepts; the signed-in user is the one AccountEndpoints' user info
// finds for the request's Authorization. The config gets each bind entry's bind/unbind switches, and
// the user info its bound accounts from this part's one list of them.
package com.xd.intl.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountBindEndpoints {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Code requests for one account allowed before a captcha sig is needed. */
    private static final int SENDS_BEFORE_CAPTCHA = 2;

    private final SdkStandInServer server;
    /** account -> the last code sent to it */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    private final Map<String, Integer> sends = new ConcurrentHashMap<>();
    /** captcha challenge id -> answer; tokens issued for solved challenges */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Set<String> captchaTokens = ConcurrentHashMap.newKeySet();
    /** userId -> (type -> open id) of its bound credentials; userId -> the type it was created with */
    private final Map<String, Map<Integer, String>> bound = new ConcurrentHashMap<>();
    private final Map<String, Integer> origin = new ConcurrentHashMap<>();
    /** credential (type:token) -> userId it signs in to, kept as AccountEndpoints keeps it */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();

    private AccountBindEndpoints(SdkStandInServer server) {
        this.server = server;
    }

    static void install(SdkStandInServer server) {
        AccountBindEndpoints a = new AccountBindEndpoints(server);
        SdkStandInServer.Handler union = server.handler("POST", "/api/login/v1/union");
        SdkStandInServer.Handler config = server.handler("GET", "/api/init/v1/config");
        SdkStandInServer.Handler bind = server.handler("POST", "/api/account/v1/bind");
        SdkStandInServer.Handler info = server.handler("GET", "/api/account/v1/info");
        server.route("GET", "/api/account/v1/info", r -> a.userInfo(info.handle(r)));
        server.route("GET", "/api/init/v1/config", r -> a.config(config.handle(r)));
        server.route("POST", "/api/login/v1/union", r -> a.unionLogin(r, union));
        server.route("POST", "/api/login/v1/code", a::sendCode);
        server.route("GET", "/api/captcha/v1/challenge", a::challenge);
        server.route("POST", "/api/captcha/v1/verify", a::verify);
        server.route("POST", "/api/account/v1/bind", r -> a.bind(r, bind));
        server.route("POST", "/api/account/v1/unbind/code", a::sendUnbindCode);
        server.route("POST", "/api/account/v1/unbind", a::unbind);
        server.route("GET", "/api/account/v1/bind/list", a::bindList);
        server.route("POST", "/api/account/v1/delete", a::delete);
    }

    private SdkStandInServer.Answer config(SdkStandInServer.Answer answer) {
        JsonObject configs = ((JsonObject) answer.body).getAsJsonObject("configs");
        JsonArray entries = new JsonArray();
        for (String name : new String[]{"TapTap", "Steam", "Apple", "Line", "Email", "Phone"}) {
            JsonObject e = new JsonObject();
            e.addProperty("entryName", name);
            e.addProperty("canBind", 1);
            e.addProperty("canUnBind", 1);
            entries.add(e);
        }
        configs.add("bindEntriesConfig", entries);
        return answer;
    }

    private static JsonObject body(SdkStandInServer.Request request) {
        JsonObject body = GSON.fromJson(request.body, JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static boolean isCodeType(int type) {
        return type == 11 || type == 12;
    }

    private static SdkStandInServer.Answer bad(int code, String msg) {
        return SdkStandInServer.Answer.error(400, code, msg, msg, null);
    }

    /** The code check of an email/phone credential: null when the code is the one sent, else the error. */
    private SdkStandInServer.Answer checkCode(String account, String code) {
        if (code.isEmpty() || !code.equals(codes.get(account))) return bad(40004, "The code is wrong or has expired");
        codes.remove(account);
        sends.remove(account);
        return null;
    }

    private SdkStandInServer.Answer unionLogin(SdkStandInServer.Request request, SdkStandInServer.Handler union) {
        JsonObject body = body(request);
        int type = body.has("type") ? body.get("type").getAsInt() : -1;
        String token = str(body, "token");
        if (isCodeType(type)) {
            SdkStandInServer.Answer wrong = checkCode(token, str(body, "code"));
            if (wrong != null) return wrong;
        }
        SdkStandInServer.Answer answer = union.handle(request);
        if (answer.status == 200) {
            // the user id AccountEndpoints gives the credential
            String userId = credentials.computeIfAbsent(type + ":" + token, c -> "u" + Integer.toUnsignedString(c.hashCode(), 36));
            origin.putIfAbsent(userId, type);
            bound.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).putIfAbsent(type, isCodeType(type) ? token : "");
        }
        return answer;
    }

    private SdkStandInServer.Answer issueCode(String account, String sig) {
        int count = sends.merge(account, 1, Integer::sum);
        if (count > SENDS_BEFORE_CAPTCHA && (sig == null || !captchaTokens.remove(sig))) {
            sends.merge(account, -1, Integer::sum);
            return SdkStandInServer.Answer.error(400, 40024, "Verification needed", "captcha required",
                    Map.of("captcha_scene", "otp_send"));
        }
        codes.put(account, String.format("%06d", RANDOM.nextInt(1_000_000)));
        OUTBOX.put(account, codes.get(account));
        return SdkStandInServer.Answer.ok(Map.of("resendTime", 60));
    }

    private SdkStandInServer.Answer sendCode(SdkStandInServer.Request request) {
        JsonObject body = body(request);
        int type = body.has("type") ? body.get("type").getAsInt() : -1;
        String account = str(body, "account");
        if (!isCodeType(type) || account.isEmpty()) return bad(40000, "type and account are required");
        if (type == 12 && !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return bad(40001, "Invalid email address");
        if (type == 11 && !account.matches("\\d{1,4} \\d{5,15}")) return bad(40002, "Invalid phone number");
        return issueCode(account, request.header("Risk-Authenticate-Sig"));
    }

    /** The code most recently sent to the account: what the mail or SMS would carry. */
    public static String codeSentTo(String account) {
        return OUTBOX.get(account);
    }

    private SdkStandInServer.Answer challenge(SdkStandInServer.Request request) {
        int a = 1 + RANDOM.nextInt(9);
        int b = 1 + RANDOM.nextInt(9);
        String id = UUID.randomUUID().toString();
        challenges.put(id, String.valueOf(a + b));
        return SdkStandInServer.Answer.ok(Map.of("challengeId", id, "question", a + " + " + b + " = ?"));
    }

    private SdkStandInServer.Answer verify(SdkStandInServer.Request request) {
        JsonObject body = body(request);
        String answer = challenges.remove(str(body, "challengeId"));
        if (answer == null || !answer.equals(str(body, "answer"))) return bad(40026, "Wrong answer");
        String token = "captcha-" + UUID.randomUUID();
        captchaTokens.add(token);
        return SdkStandInServer.Answer.ok(Map.of("token", token));
    }

    /** The user info's bound accounts are this list's: the one made with first, then those bound and not unbound. */
    @SuppressWarnings("unchecked")
    private SdkStandInServer.Answer userInfo(SdkStandInServer.Answer answer) {
        if (answer.status != 200) return answer;
        Map<String, Object> user = (Map<String, Object>) answer.body;
        String id = (String) user.get("id");
        int made = origin.getOrDefault(id, -1);
        List<String> accounts = new ArrayList<>(List.of(AccountEndpoints.typeName(made)));
        for (int type : bound.getOrDefault(id, Map.of()).keySet()) if (type != made) accounts.add(AccountEndpoints.typeName(type));
        user.put("boundAccounts", accounts);
        return answer;
    }

    /** The signed-in user's id, checked by AccountEndpoints' user info; null when not signed in. */
    @SuppressWarnings("unchecked")
    private String user(SdkStandInServer.Request request) {
        SdkStandInServer.Answer info = server.handler("GET", "/api/account/v1/info").handle(request);
        if (info.status != 200) return null;
        String id = (String) ((Map<String, Object>) info.body).get("id");
        return bound.containsKey(id) ? id : null;
    }

    private static SdkStandInServer.Answer unauthorized() {
        return SdkStandInServer.Answer.error(401, 40100, "Unauthorized", "missing or invalid access token", null);
    }

    /** Checks an email/phone credential's code; AccountEndpoints binds (status false: another account's). */
    @SuppressWarnings("unchecked")
    private SdkStandInServer.Answer bind(SdkStandInServer.Request request, SdkStandInServer.Handler accountBind) {
        String userId = user(request);
        if (userId == null) return unauthorized();
        JsonObject body = body(request);
        int type = body.has("type") ? body.get("type").getAsInt() : -1;
        String token = str(body, "token");
        if (type < 0 || token.isEmpty()) return bad(40000, "type and token are required");
        if (isCodeType(type)) {
            SdkStandInServer.Answer wrong = checkCode(token, str(body, "code"));
            if (wrong != null) return wrong;
        }
        SdkStandInServer.Answer answer = accountBind.handle(request);
        if (answer.status == 200 && Boolean.TRUE.equals(((Map<String, Object>) answer.body).get("status"))) {
            credentials.putIfAbsent(type + ":" + token, userId);
            bound.get(userId).put(type, isCodeType(type) ? token : "");
        }
        return answer;
    }

    private SdkStandInServer.Answer sendUnbindCode(SdkStandInServer.Request request) {
        String userId = user(request);
        if (userId == null) return unauthorized();
        JsonObject body = body(request);
        int type = body.has("type") ? body.get("type").getAsInt() : -1;
        String account = bound.get(userId).get(type);
        if (!isCodeType(type) || account == null) return bad(40000, "no bound account of this type");
        return issueCode(account, request.header("Risk-Authenticate-Sig"));
    }

    private SdkStandInServer.Answer unbind(SdkStandInServer.Request request) {
        String userId = user(request);
        if (userId == null) return unauthorized();
        JsonObject body = body(request);
        int type = body.has("type") ? body.get("type").getAsInt() : -1;
        Map<Integer, String> mine = bound.get(userId);
        if (!mine.containsKey(type)) return SdkStandInServer.Answer.ok(Map.of("status", false));
        if (isCodeType(type)) {
            SdkStandInServer.Answer wrong = checkCode(mine.get(type), str(body, "code"));
            if (wrong != null) return wrong;
        }
        if (origin.get(userId) == type || mine.size() == 1) {
            return bad(40903, "The account was made with this credential: only deleting the account removes it");
        }
        mine.remove(type);
        return SdkStandInServer.Answer.ok(Map.of("status", true));
    }

    private SdkStandInServer.Answer bindList(SdkStandInServer.Request request) {
        String userId = user(request);
        if (userId == null) return unauthorized();
        List<Map<String, Object>> list = new ArrayList<>();
        bound.get(userId).forEach((type, openId) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("type", type);
            item.put("openId", openId);
            list.add(item);
        });
        return SdkStandInServer.Answer.ok(list);
    }

    private SdkStandInServer.Answer delete(SdkStandInServer.Request request) {
        String userId = user(request);
        if (userId == null) return unauthorized();
        bound.remove(userId);
        origin.remove(userId);
        return SdkStandInServer.Answer.ok(Map.of("status", true));
    }
}
