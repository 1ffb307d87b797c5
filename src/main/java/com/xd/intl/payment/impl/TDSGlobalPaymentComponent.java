/*
 * Routes each XDGPayment call. CN purchases go to the first configured method whose channel type
 * is 3, 4 or 21. All other purchases go through a server order, a Google Play billing flow, a
 * server check of the purchase and then consumption. All Play work passes through withBilling,
 * which builds one BillingClient on first use and queues work until it connects; the billing
 * listener answers the one purchase held in pendingOrder and pendingCallback. Server requests go
 * through subscribe, so their answers arrive on the main thread.
 */
package com.xd.intl.payment.impl;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.entities.PaymentMethodConfig;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.utils.XDLogger;
import com.xd.intl.payment.api.PaymentApi;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.InlineWebPayConfig;
import com.xd.intl.payment.entities.PayChannelTypeBean;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.ScanQRCodePayInfo;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.entities.XDGTransactionInfo;
import com.xd.intl.payment.impl.wechatpay.WechatPayTaskImpl;
import com.xd.intl.payment.ui.InlineWebPayDialogFragment;
import com.xd.intl.payment.ui.RefundDialogFragment;
import com.xd.intl.payment.ui.checkout.model.PaymentMethodDisplayInfo;
import com.xd.intl.payment.ui.checkout.model.PaymentMethodDisplayInfoKt;
import com.xd.intl.payment.ui.checkout.qr.DialogCNScanQRCodePay;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The payment module's work behind XDGPayment. Outside CN a product is bought on Google Play: the
 * server creates the order, Play charges it and the server checks the purchase before it is
 * consumed. In CN the server's first payment method pays it: WeChat in its app, or a QR code to
 * scan. Web pay opens the server's pay page. Callbacks run on the main thread.
 */
public class TDSGlobalPaymentComponent {
    /**
     * Result codes used here: 0 (written inline) means success, -1 means any failure found in this
     * class, and 1 is used only for a Play flow the user cancelled (see billingFailure); server
     * errors pass on their own codes.
     */
    private static final int CODE_FAILED = -1;
    private static final int CODE_CANCEL = 1;
    /**
     * One instance per process, so its billing client and its pending purchase are shared by every
     * caller.
     */
    private static final TDSGlobalPaymentComponent INSTANCE = new TDSGlobalPaymentComponent();

    /**
     * Built on first use by withBilling and then kept; every Play call goes through it.
     */
    private BillingClient billingClient;
    /**
     * Work waiting for the connection. onBillingFailed holds the matching failure answer for each
     * entry, in the same order; withBilling grows both lists together, and setup clears them
     * together.
     */
    private final List<Runnable> onBillingReady = new ArrayList<>();
    private final List<Runnable> onBillingFailed = new ArrayList<>();
    /** The Play purchase under way: its order and the callback waiting for it. */
    private XDGOrderInfo pendingOrder;
    /**
     * Set just before a billing flow launches, then read and cleared by onPurchasesUpdated; only
     * one purchase is held, so a new launch replaces a callback that is still waiting.
     */
    private XDGPaymentCallback<Object> pendingCallback;

    private TDSGlobalPaymentComponent() {
    }

    public static TDSGlobalPaymentComponent getInstance() {
        return INSTANCE;
    }

    /** Connects to Google Play billing outside CN. */
    public void init(Activity activity) {
        // In CN no billing client is made here. Outside CN this connects early so the first
        // purchase or query doesn't wait; both the work and the failure answer only log.
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            withBilling(() -> XDLogger.i("Google Play billing connected"), result -> XDLogger.e("Google Play billing: " + result));
        }
    }

    /**
     * Needs a live activity, because both the Play billing flow and the QR dialog are started on
     * it.
     */
    public void payWithProduct(String channelId, String channelType, String currency, String outTradeNo,
                               String productId, XDGPaymentCallback<Object> callback) {
        Activity activity = LifeUtil.getTopActivity();
        if (activity == null) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(CODE_FAILED, "no activity to pay in"), null);
            return;
        }
        // The region setting alone picks the route, read at the moment of the call.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            payInCN(activity, channelId, channelType, currency, outTradeNo, productId, callback);
        } else {
            payOnGooglePlay(activity, channelId, channelType, currency, outTradeNo, productId, callback);
        }
    }

    private void payInCN(Activity activity, String channelId, String channelType, String currency, String outTradeNo,
                         String productId, XDGPaymentCallback<Object> callback) {
        PaymentMethodConfig method = null;
        // Configs are checked in their stored order, and the first with channel type 3, 4 or 21 is
        // used; configs with any other type are skipped.
        for (PaymentMethodConfig config : XDConfigManager.getInstance().getPaymentMethodConfigs()) {
            int type = config.getChannelType();
            if (type == 3 || type == 4 || type == 21) {
                method = config;
                break;
            }
        }
        if (method == null) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(CODE_FAILED, "no payment method available"), null);
            return;
        }
        // The display type of that method decides the route: only WeChatPay pays in the WeChat app
        // through WechatPayTaskImpl, and every other type opens the QR dialog under a pay type
        // name.
        PaymentMethodDisplayInfo info = PaymentMethodDisplayInfoKt.map2DisplayInfo(method, activity);
        switch (info.getDisplayType()) {
            case WeChatPay:
                new WechatPayTaskImpl().pay(activity, channelId, channelType, currency, outTradeNo, productId, callback);
                break;
            case WeChatPayQr:
                payByQRCode(activity, "WeChatPay", channelId, channelType, currency, outTradeNo, productId, callback);
                break;
            case CloudQuickPay:
                payByQRCode(activity, "CloudQuickPay", channelId, channelType, currency, outTradeNo, productId, callback);
                break;
            default:
                // Alipay's app SDK is not part of this build: Alipay is always paid by scanning.
                payByQRCode(activity, "Alipay", channelId, channelType, currency, outTradeNo, productId, callback);
                break;
        }
    }

    /**
     * Creates the order with the channel fields of payType, then shows the scan dialog for it.
     */
    private void payByQRCode(final Activity activity, final String payType, String channelId, String channelType,
                             final String currency, final String outTradeNo, final String productId,
                             final XDGPaymentCallback<Object> callback) {
        // The pay type name picks the channel fields added to the common order fields; the same
        // name later labels the purchase event's channel.
        PayChannelTypeBean channel = PayChannelTypeBean.generateByPayType(payType);
        Map<String, Object> params = orderParams(channelId, channelType, currency, outTradeNo, productId);
        params.put("payChannelType", channel.getChannelType());
        params.put("subChannelCode", channel.getSubChannelCode());
        params.put("paymentType", channel.getPaymentType());
        params.put("payType", channel.getChannelName());
        // On success the dialog gets the server's pay content, trade number, amount, polling
        // interval and times. The callback is handed to the dialog, and this method does not
        // answer it on success.
        subscribe(PaymentApi.createOrder(params), (result, error) -> {
            if (error != null) {
                callback.onPaymentCallbackReal(new XDGPaymentResult(error.getCode(), error.getMessage()), null);
                return;
            }
            ScanQRCodePayInfo info = new ScanQRCodePayInfo(payType, result.payUrl, result.tradeNo, result.amount,
                    result.pollingTime, result.timeExpire, result.nowTime);
            XDGPurchaseEventParametersBean bean = new XDGPurchaseEventParametersBean(result.tradeNo, outTradeNo,
                    productId, result.amount, currency, payType);
            DialogCNScanQRCodePay.newInstance(info, bean, callback)
                    .show(activity.getFragmentManager(), DialogCNScanQRCodePay.TAG);
        });
    }

    private void payOnGooglePlay(final Activity activity, String channelId, String channelType, final String currency,
                                 final String outTradeNo, final String productId, final XDGPaymentCallback<Object> callback) {
        // The server order is created first, so its trade number exists before Play is asked; a
        // server error ends the purchase here with the server's code.
        Map<String, Object> params = orderParams(channelId, channelType, currency, outTradeNo, productId);
        params.put("payType", "GooglePlay");
        subscribe(PaymentApi.createOrder(params), (order, error) -> {
            if (error != null) {
                callback.onPaymentCallbackReal(new XDGPaymentResult(error.getCode(), error.getMessage()), null);
                return;
            }
            // Product details are fetched again for each purchase. A non-OK answer, or an OK one
            // with no details, fails with CODE_FAILED and Play's debug message.
            withBilling(() -> billingClient.queryProductDetailsAsync(productQuery(Collections.singletonList(productId)), (result, details) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    callback.onPaymentCallbackReal(new XDGPaymentResult(CODE_FAILED,
                            "product " + productId + " not found on Google Play: " + result.getDebugMessage()), null);
                    return;
                }
                List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
                // Only the first returned details is bought, since the query asked for a single
                // id.
                products.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build());
                // Stored before the launch, so that onPurchasesUpdated can find the game's order
                // number and the callback when Play answers.
                pendingOrder = new XDGOrderInfo(order.tradeNo, outTradeNo, productId);
                pendingCallback = callback;
                // The trade number goes with the purchase, so the server can match it later.
                BillingResult launch = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(products).setObfuscatedAccountId(order.tradeNo).build());
                // A launch that fails at once is answered here, and the pending pair is cleared so
                // a later update cannot answer this callback a second time.
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    pendingOrder = null;
                    pendingCallback = null;
                    callback.onPaymentCallbackReal(billingFailure(launch), null);
                }
            }), result -> callback.onPaymentCallbackReal(result, null));
        });
    }

    /** Play's answer to the billing flow. */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Takes and clears the pending pair before anything else, so a later update finds nothing
        // pending; an update that arrives with nothing pending still verifies its purchases, with
        // no one to answer.
        XDGPaymentCallback<Object> callback = pendingCallback;
        XDGOrderInfo order = pendingOrder;
        pendingCallback = null;
        pendingOrder = null;
        // A non-OK code, or OK with no list, answers through billingFailure: a user cancel gives
        // CODE_CANCEL and anything else gives CODE_FAILED.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            if (callback != null) callback.onPaymentCallbackReal(billingFailure(result), null);
            return;
        }
        // Each purchase in the PURCHASED state is verified with the same callback and the pending
        // game order number, with the channel fields sent as null; purchases in any other state
        // are neither verified nor answered here.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                XDGTransactionInfo info = XDGTransactionInfo.from(purchase);
                verifyAndConsume(info, info.productId, order != null ? order.outTradeNo : null, null, null, null, callback);
            }
        }
    }

    /**
     * Opens the inline web pay page in a dialog, and the callback is handed to that dialog.
     */
    public void payWithWeb(String channelId, String channelType, String currency, double amount, String outTradeNo,
                           String outUserId, String productId, XDGPaymentCallback<Object> callback) {
        Activity activity = LifeUtil.getTopActivity();
        XDConfig config = XDConfigManager.getInstance().getXdConfig();
        // Needs both a top activity and a web pay URL in the config. When the activity is missing,
        // the message names it; otherwise it names the URL, including when there is no config at
        // all.
        if (activity == null || config == null || TextUtils.isEmpty(config.webPayUrl)) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(CODE_FAILED,
                    activity == null ? "no activity to pay in" : "no web pay url in the config"), null);
            return;
        }
        // The page gets the purchase as query parameters; the amount is written with
        // String.valueOf, so an amount of 6 is sent as "6.0".
        Uri.Builder url = Uri.parse(config.webPayUrl).buildUpon()
                .appendQueryParameter("productId", productId)
                .appendQueryParameter("amount", String.valueOf(amount))
                .appendQueryParameter("currency", currency)
                .appendQueryParameter("outTradeNo", outTradeNo)
                .appendQueryParameter("lang", Res.INSTANCE.getLang());
        // If InlineWebPayConfig has a saved choice, it is passed so the page can start from it; if
        // nothing is stored, the parameter is left out.
        String lastSelected = InlineWebPayConfig.getInstance().getUserSelectedParams();
        if (!TextUtils.isEmpty(lastSelected)) {
            url.appendQueryParameter("lastSelected", lastSelected);
        }
        // The game's user, channel id and channel type ride along as the order's role, server and
        // extra fields.
        InlineWebPayDialogFragment.newInstance(url.build().toString(), outTradeNo, outUserId, channelId, channelType, callback)
                .show(activity.getFragmentManager(), InlineWebPayDialogFragment.class.getSimpleName());
    }

    /** The order the inline web pay page submits, paid on the page the answer names. */
    public Observable<CheckPayResult> createInlinePayOrder(String roleId, String serverId, int channelType, String currency,
                                                           int platform, String gameOrderId, int quantity, String productSkuCode,
                                                           String gameExt, String userId, String subChannelCode, String region,
                                                           String price, long priceAmountMicros) {
        // Built without orderParams: the inline page supplies its own user, region, price and
        // channel, no channelId or channelType is sent, and payType is always InlineWeb.
        Map<String, Object> params = new HashMap<>();
        params.put("roleId", roleId);
        params.put("serverId", serverId);
        params.put("payChannelType", channelType);
        params.put("currency", currency);
        params.put("platform", platform);
        // The game's order id goes under outTradeNo, the same key the other order paths use.
        params.put("outTradeNo", gameOrderId);
        params.put("quantity", quantity);
        params.put("productId", productSkuCode);
        params.put("ext", gameExt);
        params.put("userId", userId);
        params.put("subChannelCode", subChannelCode);
        params.put("region", region);
        params.put("price", price);
        params.put("priceAmountMicros", priceAmountMicros);
        params.put("payType", "InlineWeb");
        return PaymentApi.createOrder(params);
    }

    public void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        // On an OK answer the list holds one entry for each details Play returned, in Play's
        // order, and may be empty; a failure gives a null list.
        withBilling(() -> billingClient.queryProductDetailsAsync(productQuery(productIds), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.onPaymentCallbackReal(billingFailure(result), null);
                return;
            }
            List<GoogleProductDetails> products = new ArrayList<>();
            for (ProductDetails d : details) products.add(GoogleProductDetails.from(d));
            callback.onPaymentCallbackReal(new XDGPaymentResult(0, null), products);
        }), result -> callback.onPaymentCallbackReal(result, null));
    }

    public void queryRestoredPurchases(XDGPaymentCallback<List<XDGTransactionInfo>> callback) {
        // Answers 0 with the PURCHASED Play purchases, or a failure with a null list; nothing is
        // verified or consumed here.
        queryPurchases(callback::onPaymentCallbackReal);
    }

    public void restorePurchase(XDGTransactionInfo transactionInfo, String channelId, String channelType, String currency,
                                String outTradeNo, String productId, XDGPaymentCallback<Object> callback) {
        // A restore needs a purchase token; without one the server is never asked.
        if (transactionInfo == null || TextUtils.isEmpty(transactionInfo.purchaseToken)) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(CODE_FAILED, "no purchase to restore"), null);
            return;
        }
        // Unlike a fresh purchase, the caller's channel, currency, order number and product id go
        // to the server along with the purchase.
        verifyAndConsume(transactionInfo, productId, outTradeNo, channelId, channelType, currency, callback);
    }

    public void queryProductList(List<String> productList, XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        // Asks the SDK server, not Play; the ids go in one query, joined with commas.
        subscribe(PaymentApi.queryProducts(productList), (products, error) -> {
            if (error != null) {
                callback.onPaymentCallbackReal(new XDGPaymentResult(error.getCode(), error.getMessage()), null);
            } else {
                callback.onPaymentCallbackReal(new XDGPaymentResult(0, null), products);
            }
        });
    }

    /** Hands the Play purchases the server has not delivered yet to it (no answer to anyone). */
    public void checkIncompleteTransaction4Upload() {
        queryPurchases((result, transactions) -> {
            // Checked before the list is read, because a failed query answers with a null list.
            if (result.code != 0) {
                XDLogger.e("check incomplete transactions: " + result.debugMessage);
                return;
            }
            XDLogger.i("incomplete transactions: " + transactions.size());
            for (XDGTransactionInfo info : transactions) {
                // No callback: a failed verification is only logged, and a verified purchase is
                // consumed.
                verifyAndConsume(info, info.productId, null, null, null, null, null);
            }
        });
    }

    /**
     * Answers 0 when the user has no refunded orders; otherwise shows them and answers when the
     * list closes (0 once every one is repaid).
     */
    public void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback) {
        subscribe(PaymentApi.queryRefundOrders(), (refunds, error) -> {
            if (error != null) {
                callback.onPaymentCallbackReal(new XDGPaymentResult(error.getCode(), error.getMessage()), null);
                return;
            }
            // The top activity is looked up when the server answers, not when the call is made.
            Activity activity = LifeUtil.getTopActivity();
            if (refunds.isEmpty()) {
                callback.onPaymentCallbackReal(new XDGPaymentResult(0, null), null);
            } else if (activity == null) {
                callback.onPaymentCallbackReal(new XDGPaymentResult(CODE_FAILED, "refunded orders, but no activity to show them"), null);
            } else {
                // Copied into an ArrayList, the type the dialog's factory takes.
                RefundDialogFragment.newInstance(new ArrayList<RefundDetails>(refunds), callback)
                        .show(activity.getFragmentManager(), RefundDialogFragment.TAG);
            }
        });
    }

    /** The common order fields: the game's channel and order, the product and the buyer. */
    public static Map<String, Object> orderParams(String channelId, String channelType, String currency, String outTradeNo,
                                                  String productId) {
        // Every order path starts from these fields and adds its own channel keys. userId is left
        // out when no user is logged in, and region is the text CN or Global, taken from the
        // config.
        Map<String, Object> params = new HashMap<>();
        params.put("channelId", channelId);
        params.put("channelType", channelType);
        params.put("currency", currency);
        params.put("outTradeNo", outTradeNo);
        params.put("productId", productId);
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        if (user != null) params.put("userId", user.getId());
        params.put("region", XDConfigManager.getInstance().isRegionTypeCN() ? "CN" : "Global");
        return params;
    }

    private void verifyAndConsume(final XDGTransactionInfo info, String productId, String outTradeNo, String channelId, String channelType,
                                  String currency, final XDGPaymentCallback<Object> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("tradeNo", info.tradeNo);
        params.put("transactionId", info.transactionIdentifier);
        params.put("productId", productId != null ? productId : info.productId);
        params.put("purchaseToken", info.purchaseToken);
        params.put("outTradeNo", outTradeNo);
        params.put("channelId", channelId);
        params.put("channelType", channelType);
        params.put("currency", currency);
        // A purchase is consumed only after the server accepts it; a rejected purchase stays
        // unconsumed, so a later purchase query can list it again for
        // checkIncompleteTransaction4Upload.
        subscribe(PaymentApi.verifyGooglePurchase(params), (order, error) -> {
            if (error != null) {
                XDLogger.e("verify purchase " + info.transactionIdentifier + ": " + error.getMessage());
                if (callback != null) {
                    callback.onPaymentCallbackReal(new XDGPaymentResult(error.getCode(), error.getMessage()), null);
                }
                return;
            }
            // Delivered by the server: consumed so it can be bought again.
            withBilling(() -> billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(info.purchaseToken).build(),
                    (result, token) -> XDLogger.i("consume " + token + ": " + result.getResponseCode())), r -> {
            });
            // The success answer carries the server's order and is sent right after the consume
            // starts, without waiting for it; a consume result is only logged, and a billing
            // connection failure at that point is dropped.
            if (callback != null) callback.onPaymentCallbackReal(new XDGPaymentResult(0, null), order);
        });
    }

    /**
     * The answer of queryPurchases: a result plus the purchases, or null in place of the list on
     * failure.
     */
    private interface PurchasesAnswer {
        void onAnswer(XDGPaymentResult result, List<XDGTransactionInfo> transactions);
    }

    private void queryPurchases(PurchasesAnswer answer) {
        // Only in-app products are listed, and only those in the PURCHASED state are kept, each
        // turned into an XDGTransactionInfo.
        withBilling(() -> billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        answer.onAnswer(billingFailure(result), null);
                        return;
                    }
                    List<XDGTransactionInfo> transactions = new ArrayList<>();
                    for (Purchase p : purchases) {
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) transactions.add(XDGTransactionInfo.from(p));
                    }
                    answer.onAnswer(new XDGPaymentResult(0, null), transactions);
                }), result -> answer.onAnswer(result, null));
    }

    /**
     * The answer given to one queued piece of work when billing fails to connect.
     */
    private interface Failure {
        void onFailure(XDGPaymentResult result);
    }

    /** Runs the work once the billing client is connected, connecting it first if needed. */
    private synchronized void withBilling(Runnable work, Failure failure) {
        // One client for the process, made on first need, with onPurchasesUpdated as its listener
        // and pending purchases enabled.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(LifeUtil.getApp())
                    .setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        }
        // A connected client runs the work at once, on the calling thread and under this lock.
        if (billingClient.isReady()) {
            work.run();
            return;
        }
        // Otherwise the work and its failure answer are queued side by side.
        onBillingReady.add(work);
        onBillingFailed.add(() -> failure.onFailure(new XDGPaymentResult(CODE_FAILED, "Google Play billing is not connected")));
        // Only the first queued work starts a connection, and later calls wait for that setup. For
        // example, three queries made before Play connects give lists of three and a single
        // startConnection; on OK all three run in the order they were queued.
        if (onBillingReady.size() > 1) return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                List<Runnable> next;
                synchronized (TDSGlobalPaymentComponent.this) {
                    // The chosen list is copied and both lists are cleared under the lock, then
                    // the copy runs outside it. A non-OK setup runs every failure answer, each
                    // with CODE_FAILED, and the empty queues let the next call start a new
                    // connection.
                    next = new ArrayList<>(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? onBillingReady : onBillingFailed);
                    onBillingReady.clear();
                    onBillingFailed.clear();
                }
                for (Runnable r : next) r.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged: the next withBilling finds the client not ready and the queues
                // empty, so it starts a new connection.
                XDLogger.w("Google Play billing disconnected");
            }
        });
    }

    /**
     * Each id becomes an in-app product in one query, in the given order.
     */
    private static QueryProductDetailsParams productQuery(List<String> productIds) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    private static XDGPaymentResult billingFailure(BillingResult result) {
        // Play's USER_CANCELED becomes CODE_CANCEL and every other code becomes CODE_FAILED; the
        // message keeps Play's code and debug text, in the form "Google Play: <code> <text>".
        int code = result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? CODE_CANCEL : CODE_FAILED;
        return new XDGPaymentResult(code, "Google Play: " + result.getResponseCode() + " " + result.getDebugMessage());
    }

    /** The request's answer or error (with the server's code) on the main thread. */
    public static <T> void subscribe(Observable<T> request, final Callback<T> callback) {
        // The request runs on the IO scheduler, and both outcomes arrive on the main thread: a
        // success passes a null error, and a failure passes a null value and does not pass on the
        // separate int code.
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<T>() {
                    @Override
                    public void onSuccess(T t) {
                        callback.onCallback(t, null);
                    }

                    @Override
                    public void onFailure(int errCode, XDGError error) {
                        callback.onCallback(null, error);
                    }
                }));
    }
}
