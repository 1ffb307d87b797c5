/*
 * Drives the payment module through its ISC service "XDPayment" and checks both the callbacks it
 * answers and the requests it sends to an HTTP server owned by this class. The server starts once
 * for the whole class with one product, gem60 at 6.00 CNY, and the SDK's client is rebuilt to
 * reach it; each test restarts the SDK and makes a new host activity. Most tests call pay(), which
 * appends a callback and blocks until it fires, then inspect the result code and the last request
 * the server received. Tests that change process-wide state (region, WeChat config, signed-in
 * user, RxJava schedulers, tap guard) restore or override it, because that state outlives a single
 * test.
 */
package com.xd.intl.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.tds.common.isc.IscServiceManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xd.intl.common.SdkTestSupport;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.entities.WeChatConfig;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.XDGTransactionInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.impl.wechatpay.WXPayEntryActivity;
import com.xd.intl.payment.impl.wechatpay.WechatPayTaskImpl;
import com.xd.intl.payment.js.XDGInlineWebPayJavascriptInterface;
import com.xd.intl.payment.ui.InlineWebPayDialogFragment;
import com.xd.intl.payment.ui.RefundDialogFragment;
import com.xd.intl.payment.ui.ThirdWebPayDialogFragment;
import com.xd.intl.payment.ui.checkout.qr.DialogCNScanQRCodePay;
import com.xd.intl.payment.wallet.XDGPaymentResult;
import com.xd.intl.server.PaymentEndpoints;
import com.xd.intl.server.SdkStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Shared by every test in the class, so its request log keeps growing; tests read its tail or
     * count requests from a saved size.
     */
    private static SdkStandInServer server;
    /**
     * Made fresh in start() so fragments shown by one test do not leak into the next.
     */
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // startServer sets the server URL property; resetApi then drops the cached client so the
        // next API use is built against this server.
        server = SdkTestSupport.startServer();
        SdkTestSupport.resetApi();
        // gem60 is the only product the server sells; "unknown" and "no-such" in later tests rely
        // on that.
        PaymentEndpoints.of(server).addProduct("gem60", "60 gems", "CNY", "6.00");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Clearing the property and the client again stops later test classes from reaching a
        // server that is gone.
        SdkTestSupport.stopServer(server);
        SdkTestSupport.resetApi();
    }

    /** The SDK's client keeps the base URL it was made with: a fresh one for this server. */

    @Before
    public void start() throws Exception {
        SdkTestSupport.startForThisTest();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls XDPayment's method by ISC with the arguments and a callback, and waits for its answer. */
    private static Object[] pay(String method, Object... args) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // copyOf pads the array with one null slot, which takes the callback; with no args the
        // call gets just the callback.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback(answer);
        IscServiceManager.service("XDPayment").method(method).call(all);
        // await polls up to 500 times at 20 ms, so a callback that never fires fails after about
        // 10 s with "timed out".
        SdkTestSupport.await(() -> answer.get() != null);
        return answer.get();
    }

    private static XDGPaymentCallback<Object> callback(AtomicReference<Object[]> answer) {
        return new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, Object data) {
                // Slot 0 holds the result and slot 1 the data, which result() and the tests index
                // directly.
                answer.set(new Object[]{result, data});
            }
        };
    }

    private static XDGPaymentResult result(Object[] answer) {
        return (XDGPaymentResult) answer[0];
    }

    private static SdkStandInServer.Request lastRequest() {
        // Requests from every earlier test are still in the list, so only the last one belongs to
        // the call just made.
        List<SdkStandInServer.Request> all = server.received();
        return all.get(all.size() - 1);
    }

    private <T extends Fragment> T shown(String tag) throws Exception {
        // Fragments are added asynchronously; waiting for the tag and then idling lets the view be
        // built before tests call getView.
        SdkTestSupport.await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked") T fragment = (T) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    @Test
    public void givenPaymentRHasTheIdsTheBuildGenerates() throws Exception {
        // Each nested class of the payment R must have a same-named class in com.xd.ssrpgtw.R with
        // equal field values; a missing field throws NoSuchFieldException and fails the test.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            Class<?> generated = Class.forName("com.xd.ssrpgtw.R$" + type.getSimpleName());
            for (Field f : type.getDeclaredFields()) {
                assertEquals(type.getSimpleName() + "." + f.getName(), generated.getField(f.getName()).getInt(null), f.getInt(null));
            }
        }
    }

    @Test
    public void initConnectsGooglePlayBilling() throws Exception {
        // The billing client is cleared first, so the wait below only passes if init makes and
        // connects a new one.
        Field f = TDSGlobalPaymentComponent.class.getDeclaredField("billingClient");
        f.setAccessible(true);
        f.set(TDSGlobalPaymentComponent.getInstance(), null);
        IscServiceManager.service("XDPayment").method("init").call(activity);
        SdkTestSupport.await(() -> {
            BillingClient client = null;
            try {
                client = (BillingClient) f.get(TDSGlobalPaymentComponent.getInstance());
            } catch (IllegalAccessException e) {
                // The supplier cannot throw a checked exception, so the reflective failure is
                // rethrown as an error.
                throw new AssertionError(e);
            }
            return client != null && client.isReady();
        });
    }

    @Test
    public void queryWithProductIdsAnswersPlaysCatalogWhichIsEmpty() throws Exception {
        // The server sells gem60, yet the answer is empty: this query reads only Play's catalog,
        // which has nothing under Robolectric.
        Object[] answer = pay("queryWithProductIds", Arrays.asList("gem60"));
        assertEquals(0, result(answer).code);
        assertEquals(List.of(), answer[1]);
    }

    @Test
    public void queryRestoredPurchasesFindsNoPurchase() throws Exception {
        Object[] answer = pay("queryRestoredPurchases");
        assertEquals(0, result(answer).code);
        assertEquals(List.of(), answer[1]);
    }

    @Test
    public void restorePurchaseIsCheckedByTheServerAndRejectedAsUnpaid() throws Exception {
        XDGTransactionInfo purchase = new XDGTransactionInfo();
        purchase.purchaseToken = "token-1";
        purchase.tradeNo = "T-old";
        // Arguments run purchase, channel, type, currency, outTradeNo, productId; the server's
        // verify endpoint answers 40301, which arrives as the result code.
        Object[] answer = pay("restorePurchase", purchase, "ch", "type", "CNY", "out-r", "gem60");
        assertEquals(40301, result(answer).code);
        assertEquals("/api/payment/v1/google/verify", lastRequest().path);
        assertTrue(lastRequest().body, lastRequest().body.contains("\"purchaseToken\":\"token-1\""));
    }

    @Test
    public void queryProductListAnswersTheProductsTheServerSells() throws Exception {
        // Only gem60 comes back, with the server's price "6.00"; "unknown" is left out rather than
        // reported.
        Object[] answer = pay("queryProductList", Arrays.asList("gem60", "unknown"));
        assertEquals(0, result(answer).code);
        @SuppressWarnings("unchecked") List<ProductSkuInfo> products = (List<ProductSkuInfo>) answer[1];
        assertEquals(1, products.size());
        assertEquals("6.00", products.get(0).price);
    }

    @Test
    public void checkIncompleteTransaction4UploadUploadsNothingWhenPlayHasNoPurchase() throws Exception {
        // No callback exists to wait on, so the test idles for a fixed 20 × 10 ms and then checks
        // that the request count did not change.
        int before = server.received().size();
        IscServiceManager.service("XDPayment").method("checkIncompleteTransaction4Upload").call();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before, server.received().size());
    }

    @Test
    public void payWithProductCreatesTheOrderAndFailsWhenPlayDoesNotSellIt() throws Exception {
        // The order is created on the server first; the -1 comes afterwards, when the Play lookup
        // for gem60 finds nothing.
        Object[] answer = pay("payWithProduct", "ch", "type", "CNY", "out-1", "gem60");
        assertEquals(-1, result(answer).code);
        assertTrue(result(answer).debugMessage, result(answer).debugMessage.contains("not found on Google Play"));
        assertEquals("/api/payment/v1/order", lastRequest().path);
        assertTrue(lastRequest().body.contains("\"outTradeNo\":\"out-1\""));
    }

    @Test
    public void payWithProductForAProductTheServerDoesNotSellGetsItsError() throws Exception {
        // For a product the server does not sell, the order request itself fails and its 40401
        // becomes the result code.
        assertEquals(40401, result(pay("payWithProduct", "ch", "type", "CNY", "out-1", "no-such")).code);
    }

    @Test
    public void cnPayShowsTheQRCodePollsTheOrderShowsTheExpiryTipAndReportsCancel() throws Exception {
        // Routing the computation scheduler to a TestScheduler means the status polling and expiry
        // timer only move when advanceTimeBy is called.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // The CN region sends payWithProduct to the QR-code dialog instead of Play; finally puts
        // "Global" back.
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        try {
            AtomicReference<Object[]> answer = new AtomicReference<>();
            IscServiceManager.service("XDPayment").method("payWithProduct").call("ch", "type", "CNY", "out-q", "gem60", callback(answer));
            // The server's heaviest method is UnionPay's CloudQuickPay, paid by scanning.
            DialogCNScanQRCodePay dialog = shown(DialogCNScanQRCodePay.TAG);
            View view = dialog.getView();
            assertTrue(((ImageView) view.findViewById(R.id.iv_pay_qr_code)).getDrawable() instanceof BitmapDrawable);
            assertEquals("支付金额6.0元，打开银联云闪付扫一扫完成支付",
                    ((TextView) view.findViewById(R.id.tv_open_scan_pay_title)).getText().toString());
            // a failed status query leaves the polling on
            SdkStandInServer.Handler status = server.handler("GET", "/api/payment/v1/order/status");
            server.route("GET", "/api/payment/v1/order/status", r -> SdkStandInServer.Answer.error(503, 503, "busy", "busy", null));
            int before = server.received().size();
            // One 5 s step triggers exactly one poll, which must reach the server before the route
            // is put back.
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            SdkTestSupport.await(() -> server.received().size() > before);
            server.route("GET", "/api/payment/v1/order/status", status);
            int failed = server.received().size();
            // A second poll after the 503 shows that the failure did not stop the polling.
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            SdkTestSupport.await(() -> server.received().size() > failed);
            assertEquals("/api/payment/v1/order/status", lastRequest().path);
            View expired = view.findViewById(R.id.ll_order_expired_tips);
            assertEquals(View.GONE, expired.getVisibility());
            // 15 minutes on the test clock is enough for the expiry tip to appear.
            clock.advanceTimeBy(15, TimeUnit.MINUTES);
            SdkTestSupport.await(() -> expired.getVisibility() == View.VISIBLE);
            view.findViewById(R.id.iv_close).performClick();
            SdkTestSupport.await(() -> answer.get() != null);
            // Code 1 is what the close button reports, the cancel case this test names.
            assertEquals(1, result(answer.get()).code);
        } finally {
            XDConfigManager.getInstance().getXdConfig().regionType = "Global";
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void webPayCreatesTheOrderThePageSubmitsAndAnUnpaidPageClosesAsCancel() throws Exception {
        XDGUser user = new XDGUser();
        user.setId("user-1");
        // A signed-in user is needed so the order body carries its id ("user-1" below).
        GlobalUserStore.INSTANCE.saveXDUser(user);
        try {
            webPayAsTheSignedInUser();
        } finally {
            // Signed out again (the store keeps its preferences across tests).
            java.lang.reflect.Method store = GlobalUserStore.class.getDeclaredMethod("getPreference");
            // getPreference is private; saving a null user through it signs the store out, since
            // its preferences persist between tests.
            store.setAccessible(true);
            ((com.xd.intl.common.model.IAccountPreference) store.invoke(GlobalUserStore.INSTANCE)).saveXDUser(null);
        }
    }

    private void webPayAsTheSignedInUser() throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IscServiceManager.service("XDPayment").method("payWithWeb")
                .call("ch", "type", "CNY", 6.0, "out-w", "role-1", "gem60", callback(answer));
        InlineWebPayDialogFragment inline = shown(InlineWebPayDialogFragment.class.getSimpleName());
        TDSWebView web = inline.getView().findViewById(R.id.web_container);
        // The inline page is served by the class's server, and its URL carries the product id.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/web/pay?productId=gem60"));
        // The tap guard remembers the last tap of the process (an earlier test's clock): forget it.
        Field lastTap = CheckClickHelper.class.getDeclaredField("lastAcceptedAt");
        lastTap.setAccessible(true);
        // Half of Long.MIN_VALUE rather than the minimum keeps now minus this value within long
        // range for any non-negative now, while still being far enough back for the tap to be
        // accepted.
        lastTap.setLong(null, Long.MIN_VALUE / 2);
        ((XDGInlineWebPayJavascriptInterface) shadowOf(web).getJavascriptInterface("XDInlineWebPay")).submitOrder(
                "{\"channelType\":13,\"subChannelCode\":\"alipay_qr\",\"currency\":\"CNY\",\"productSkuCode\":\"gem60\"}");
        // Submitting creates the order and opens the third-party pay dialog; the order request is
        // the last one received.
        ThirdWebPayDialogFragment third = shown(ThirdWebPayDialogFragment.class.getSimpleName());
        assertTrue(lastRequest().body.contains("\"userId\":\"user-1\""));
        assertTrue(lastRequest().body.contains("\"roleId\":\"role-1\""));
        TDSWebView payPage = third.getView().findViewById(R.id.web_container);
        assertTrue(shadowOf(payPage).getLastLoadedUrl().startsWith(server.baseUrl() + "/pay/T"));
        // Closing the unpaid page first queries the order status, which is why the last request is
        // the status path and the result is code 1.
        third.getView().findViewById(R.id.iv_close).performClick();
        SdkTestSupport.await(() -> answer.get() != null);
        assertEquals(1, result(answer.get()).code);
        assertEquals("/api/payment/v1/order/status", lastRequest().path);
    }

    @Test
    public void closingTheWebPayPageReportsCancel() throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IscServiceManager.service("XDPayment").method("payWithWeb")
                .call("ch", "type", "CNY", 6.0, "out-w", "role-1", "gem60", callback(answer));
        InlineWebPayDialogFragment inline = shown(InlineWebPayDialogFragment.class.getSimpleName());
        inline.getView().findViewById(R.id.iv_close).performClick();
        // The answer is read without waiting, so closing the inline page must invoke the callback
        // synchronously during the click.
        assertEquals("cancel payment by user", result(answer.get()).debugMessage);
    }

    @Test
    public void refundStatusIsTrueWithoutRefundsAndListsRefundedOrdersOtherwise() throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The callback stores (ok, error) so both halves can be checked after each call.
        Callback<Boolean> refundCallback = (ok, error) -> answer.set(new Object[]{ok, error});
        IscServiceManager.service("XDPayment").method("checkRefundStatusWithUI").call(refundCallback);
        SdkTestSupport.await(() -> answer.get() != null);
        // With no refunded orders, the check answers true and shows no dialog.
        assertEquals(true, answer.get()[0]);

        answer.set(null);
        // The first order has only a platform value of 1 and should get the iOS warning row; the
        // second is complete, so it gets a repay button.
        PaymentEndpoints.of(server)
                .addRefundedOrder(Map.of("tradeNo", "T-ios", "platform", 1))
                .addRefundedOrder(Map.of("tradeNo", "T-9", "productId", "gem60", "price", "¥6.00", "supplyStatus", 1,
                        "channelId", "ch", "channelType", "type", "currency", "CNY", "outTradeNo", "out-9"));
        IscServiceManager.service("XDPayment").method("checkRefundStatusWithUI").call(refundCallback);
        RefundDialogFragment dialog = shown(RefundDialogFragment.TAG);
        RecyclerView list = findRecycler(dialog.getView());
        // The list only creates its rows once measured and laid out; 1000 × 2000 is large enough
        // for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        TextView remind = list.getChildAt(0).findViewById(R.id.iv_ios_refund_warning_tips);
        assertTrue(remind.getText().toString().contains("iOS"));
        assertEquals("ID T-9", ((TextView) list.getChildAt(1).findViewById(R.id.orderIdTextView)).getText().toString());
        TextView repay = list.getChildAt(1).findViewById(R.id.repayTextView);
        assertEquals(View.VISIBLE, repay.getVisibility());
        int before = server.received().size();
        repay.performClick();
        // Repaying pays the product again: the server gets the new order (which Play cannot sell).
        SdkTestSupport.await(() -> server.received().size() > before);
        assertEquals("/api/payment/v1/order", server.received().get(before).path);
        assertTrue(server.received().get(before).body.contains("\"outTradeNo\":\"out-9\""));
        // The close view is found by its "close" tag; closing with refunds outstanding answers
        // false with an XDGError of code -1.
        dialog.getView().findViewWithTag("close").performClick();
        SdkTestSupport.await(() -> answer.get() != null);
        assertEquals(false, answer.get()[0]);
        assertNotNull(answer.get()[1]);
        assertEquals(-1, ((XDGError) answer.get()[1]).getCode());
    }

    private static RecyclerView findRecycler(View root) {
        // Only direct children are searched, so a list nested deeper fails with "no list".
        android.view.ViewGroup group = (android.view.ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RecyclerView) return (RecyclerView) group.getChildAt(i);
        }
        throw new AssertionError("no list");
    }

    @Test
    public void weChatPayNeedsTheAppIdAndReportsTheSdksAnswerWithoutWeChat() throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // With no WeChat config set, pay stops at the app-id check and reports it in debugMessage.
        new WechatPayTaskImpl().pay(activity, "ch", "type", "CNY", "out-x", "gem60", callback(answer));
        SdkTestSupport.await(() -> answer.get() != null);
        assertTrue(result(answer.get()).debugMessage.startsWith("the wx_app_id is null"));

        WeChatConfig config = new WeChatConfig();
        config.appId = "wx0123456789abcdef";
        // This config is process-wide, so the finally block clears it for later tests.
        XDConfigManager.getInstance().getXdConfig().weChatConfig = config;
        try {
            answer.set(null);
            new WechatPayTaskImpl().pay(activity, "ch", "type", "CNY", "out-x", "gem60", callback(answer));
            SdkTestSupport.await(() -> answer.get() != null);
            assertEquals(-1, result(answer.get()).code);
            assertEquals("WeChat not installed", result(answer.get()).debugMessage);
            // The order request is sent before the installed check fails, and it names WeChatPay
            // as the pay type.
            assertTrue(lastRequest().body.contains("\"payType\":\"WeChatPay\""));
        } finally {
            XDConfigManager.getInstance().getXdConfig().weChatConfig = null;
        }
    }

    @Test
    public void wxPayEntryActivityBroadcastsWeChatsPayAnswerAndCloses() {
        AtomicReference<Integer> action = new AtomicReference<>();
        // The receiver is registered before the activity starts, so the broadcast sent from onResp
        // is not missed.
        SimpleLocalBroadcastManager.getBroadCastManager(WXPayEntryActivity.WX_BROAD_CAST_NAME)
                .registerReceiver((code, extras) -> action.set(code));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A user-cancel error code is mapped to the cancel action, and the activity finishes after
        // broadcasting.
        entry.onResp(resp);
        assertEquals(Integer.valueOf(WXPayEntryActivity.RESULT_ACTION_CANCEL), action.get());
        assertTrue(entry.isFinishing());
    }
}
