// Stands in for the payment endpoints of the publisher's SDK server (orders, order status, Google
// Play purchase checks, the product list and refunded orders). A plain stand-in, part of
// SdkStandInServer: a billing service that has taken no money, so every order stays unpaid and no
// purchase checks out. It sells only the products and reports only the refunded orders it was
// told about (addProduct, addRefundedOrder).
package com.xd.intl.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PaymentEndpoints {
    private static final Gson GSON = new Gson();
    private static final Map<SdkStandInServer, PaymentEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    private static final int STATUS_UNPAID = 0;
    private static final long ORDER_LIFETIME_MS = 15 * 60 * 1000L;
    private static final int POLLING_SECONDS = 5;

    private final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    private final List<Map<String, Object>> refunds = new ArrayList<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private final AtomicLong nextTrade = new AtomicLong(1);

    private PaymentEndpoints() {
    }

    static void install(SdkStandInServer server) {
        PaymentEndpoints p = new PaymentEndpoints();
        BY_SERVER.put(server, p);
        server.route("POST", "/api/payment/v1/order", p::createOrder);
        server.route("GET", "/api/payment/v1/order/status", p::orderStatus);
        server.route("POST", "/api/payment/v1/google/verify", p::verifyGooglePurchase);
        server.route("GET", "/api/payment/v1/products", p::products);
        server.route("GET", "/api/payment/v1/refund/orders", p::refundOrders);
    }

    public static PaymentEndpoints of(SdkStandInServer server) {
        return BY_SERVER.get(server);
    }

    /** A product the server sells, price in the currency's units (e.g. "6.00"). */
    public synchronized PaymentEndpoints addProduct(String productSkuCode, String productName, String currency, String price) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("productSkuCode", productSkuCode);
        p.put("productName", productName);
        p.put("currency", currency);
        p.put("price", price);
        p.put("priceAmountMicros", Math.round(Double.parseDouble(price) * 1_000_000));
        products.put(productSkuCode, p);
        return this;
    }

    /** A refunded order to report, with the fields of the SDK's RefundDetails. */
    public synchronized PaymentEndpoints addRefundedOrder(Map<String, Object> refundDetails) {
        refunds.add(new LinkedHashMap<>(refundDetails));
        return this;
    }

    private synchronized SdkStandInServer.Answer createOrder(SdkStandInServer.Request request) {
        JsonObject body = GSON.fromJson(request.body, JsonObject.class);
        String productId = body != null && body.has("productId") && !body.get("productId").isJsonNull()
                ? body.get("productId").getAsString() : null;
        Map<String, Object> product = products.get(productId);
        if (product == null) {
            return SdkStandInServer.Answer.error(404, 40401, "product not found", "no product " + productId, null);
        }
        String tradeNo = "T" + System.currentTimeMillis() + "-" + nextTrade.getAndIncrement();
        long now = System.currentTimeMillis();
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("tradeNo", tradeNo);
        order.put("payUrl", request.baseUrl + "/pay/" + tradeNo);
        order.put("orderInfo", weChatOrderInfo(request, tradeNo, now));
        order.put("amount", Double.parseDouble((String) product.get("price")));
        order.put("nowTime", now);
        order.put("timeExpire", now + ORDER_LIFETIME_MS);
        order.put("pollingTime", POLLING_SECONDS);
        orders.put(tradeNo, order);
        return SdkStandInServer.Answer.ok(order);
    }

    /** WeChat's app-pay parameters as a query string, signed over the other fields. */
    private static String weChatOrderInfo(SdkStandInServer.Request request, String tradeNo, long now) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("appid", request.query.getOrDefault("clientId", ""));
        f.put("partnerid", "stand-in");
        f.put("prepayid", tradeNo);
        f.put("package", "Sign=WXPay");
        f.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        f.put("timestamp", String.valueOf(now / 1000));
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (q.length() > 0) q.append('&');
            q.append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        // The sign is the lowercase hex SHA-256 of these fields, URL-encoded and in the order they
        // were put, with no key. WeChat Pay instead signs app-pay fields using the raw values,
        // sorted by name and joined with the merchant's key (MD5 or HMAC-SHA256 in its v2 API, RSA
        // in v3).
        return q + "&sign=" + sha256(q.toString());
    }

    private synchronized SdkStandInServer.Answer orderStatus(SdkStandInServer.Request request) {
        String tradeNo = request.query.get("tradeNo");
        if (!orders.containsKey(tradeNo)) {
            return SdkStandInServer.Answer.error(404, 40402, "order not found", "no order " + tradeNo, null);
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("tradeNo", tradeNo);
        status.put("status", STATUS_UNPAID);
        return SdkStandInServer.Answer.ok(status);
    }

    private SdkStandInServer.Answer verifyGooglePurchase(SdkStandInServer.Request request) {
        return SdkStandInServer.Answer.error(400, 40301, "purchase not paid",
                "no payment was received for this purchase", null);
    }

    private synchronized SdkStandInServer.Answer products(SdkStandInServer.Request request) {
        List<Object> list = new ArrayList<>();
        for (String id : request.query.getOrDefault("productIds", "").split(",")) {
            if (products.containsKey(id)) list.add(products.get(id));
        }
        return SdkStandInServer.Answer.ok(list);
    }

    private synchronized SdkStandInServer.Answer refundOrders(SdkStandInServer.Request request) {
        return SdkStandInServer.Answer.ok(new ArrayList<>(refunds));
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
