/*
 * Tests the payment flow end to end under Robolectric. pay asks the local order server for an
 * order and opens the panel. The confirm button signs a request for IpaynowPlugin. Its answer ends
 * in the callback, which setUp records as "OnSuccess …" or "OnFail …" strings, and an answer of 00
 * is first checked against the server. The server starts once for the class and keeps its orders
 * between tests, so each test works only with the order IDs it made itself. Every check on the UI
 * or on the results goes through await. markPaid posts to the notify URL as the payment service
 * would.
 */
package com.pelrorix.ipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import paystudio.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class AppPayUtilsTest {
    private static OrderServer server;
    /**
     * Synchronized, so the callback can add from any thread while await reads the list.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;

    @BeforeClass
    public static void startOrderServer() throws IOException {
        // Before AppPayUtils is loaded: its URLs are built from this setting.
        if (server == null) {
            // Port 0 lets the system pick a free port, and port() reads back the one it chose.
            server = OrderServer.start(0);
            System.setProperty("ipay.server", "http://127.0.0.1:" + server.port());
        }
    }

    @Before
    public void setUp() {
        // Cleared so that the previous test's AppPayUtils instance, built around that test's
        // activity, is not reused.
        AppPayUtils.instance = null;
        // An answer a test set but did not use must not carry over; with none, pay answers "02"
        // with the message unpaid.
        IpaynowPlugin.getInstance().nextAnswer = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each result becomes one string, so a test can compare the whole sequence, such as
        // ["OnFail gold100"].
        IPayManager.getInstance().init(activity, new IPayCallback() {
            public void OnSuccess(String order) {
                results.add("OnSuccess " + order);
            }

            public void OnFail(String msg) {
                results.add("OnFail " + msg);
            }
        });
    }

    @Test
    public void initHandsTheActivityAndCallbackToAppPayUtils() {
        assertSame(activity, AppPayUtils.getObj().activity);
        // The fail callback reaches the callback that init was given, which shows that init passed
        // it on.
        AppPayUtils.getObj().sendPurchaseFailCallback("gold100");
        assertEquals(Arrays.asList("OnFail gold100"), results);
    }

    @Test
    public void userIdIsMadeOnceAndKeptInTheActivityPreferences() {
        String userId = IPayManager.getInstance().getUserId();
        // Nine digits with a nonzero first digit, such as 123456789, fit an int, so the string
        // survives the trip through getInt.
        assertTrue(userId.matches("[1-9][0-9]{8}"));
        assertEquals(userId, "" + activity.getPreferences(Context.MODE_PRIVATE).getInt("userID", 0));
        // A second call must return the stored value rather than make a new one.
        assertEquals(userId, IPayManager.getInstance().getUserId());
    }

    @Test
    public void payOrdersForTheUserAndOpensThePanel() throws Exception {
        String userId = IPayManager.getInstance().getUserId();
        long orderID = openPanel("gold100", "600", "100金币");
        OrderServer.Order order = server.orders.get(orderID);
        // The server recorded what pay sent: the product, the amount as given (600), channel 27,
        // app 11 and this user's ID.
        assertEquals("gold100 600 27 11 " + userId,
                order.productID + " " + order.money + " " + order.channelID + " " + order.appID + " " + order.userID);
        // The amount 600 is in hundredths, so it shows as 6.00.
        assertEquals("6.00", text("tv_price_aipay"));
        assertEquals("100金币", text("tv_wares_name_aipay"));
        assertEquals("确认支付 ￥6.00", text("tv_bottom_submit_btn"));
        assertEquals(drawable("ipay_ui_checked"), imageOf("iv_item_right1"));
        assertEquals(drawable("ipay_ui_unchecked"), imageOf("iv_item_right2"));
    }

    @Test
    public void refusedOrderShowsAToastAndNoPanel() throws Exception {
        // An empty product ID makes the server answer state 0 without creating an order, which
        // ends in a toast instead of a panel.
        IPayManager.getInstance().pay("", "600", "100金币");
        await(() -> "订单生成失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(view("tv_wares_order_id_aipay"));
    }

    @Test
    public void channelRowsSwapTheImagesAndTheChannel() throws Exception {
        openPanel("gold100", "600", "100金币");
        // The second row checks its own image, unchecks the first and switches the channel type to
        // "13"; the first row switches it back to "12".
        view("rl_list_view_item2").performClick();
        assertEquals(drawable("ipay_ui_unchecked"), imageOf("iv_item_right1"));
        assertEquals(drawable("ipay_ui_checked"), imageOf("iv_item_right2"));
        assertEquals("13", AppPayUtils.getObj().type);
        view("rl_list_view_item1").performClick();
        assertEquals(drawable("ipay_ui_checked"), imageOf("iv_item_right1"));
        assertEquals(drawable("ipay_ui_unchecked"), imageOf("iv_item_right2"));
        assertEquals("12", AppPayUtils.getObj().type);
    }

    @Test
    public void closeRemovesThePanelAndFails() throws Exception {
        openPanel("gold100", "600", "100金币");
        // The left title-bar button closes the panel and reports failure with the product ID.
        view("activity_title_bar_left").performClick();
        assertNull(view("tv_wares_order_id_aipay"));
        assertEquals(Arrays.asList("OnFail gold100"), results);
    }

    @Test
    public void confirmSignsTheRequestAndHandsItToIpaynow() throws Exception {
        long orderID = openPanel("gold100", "600", "100金币");
        // Cleared so the await below waits for this click's request, not one left by an earlier
        // test on the shared plug-in instance.
        IpaynowPlugin.getInstance().payData = null;
        view("tv_bottom_submit_btn").performClick();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("正在生成订单", shadowOf(loading).getMessage());
        await(() -> IpaynowPlugin.getInstance().payData != null);
        assertFalse(loading.isShowing());

        String data = IpaynowPlugin.getInstance().payData;
        int sign = data.indexOf("&mhtSignature=");
        String form = data.substring(0, sign);
        // The signature is the MD5 of the form before it, joined by & to the MD5 of the app key:
        // md5(F + "&" + md5(K)) for form F and key K.
        assertEquals(md5(form + "&" + md5("YOUR_APP_KEY")), data.substring(sign + "&mhtSignature=".length()));
        // Keys are in alphabetical order. The 14-digit start time changes on every run, so it is
        // replaced by T before comparing. notifyUrl points at the path that markPaid posts to.
        assertEquals("appId=YOUR_APP_ID&deviceType=01&funcode=WP001&mhtCharset=UTF-8&mhtCurrencyType=156"
                + "&mhtLimitPay=0&mhtOrderAmt=600&mhtOrderDetail=test&mhtOrderName=100金币&mhtOrderNo=" + orderID
                + "&mhtOrderStartTime=T&mhtOrderTimeOut=3600&mhtOrderType=01&mhtSignType=MD5"
                + "&notifyUrl=http://127.0.0.1:" + server.port() + "/paystudio/pay/xianzai/payCallback/2"
                + "&payChannelType=12&version=1.0.3", form.replaceFirst("mhtOrderStartTime=[0-9]{14}", "mhtOrderStartTime=T"));
        // No answer was set, so the plug-in answered 02 with the message unpaid, and the failure
        // message is "02," followed by the empty error code and the message.
        assertEquals(Arrays.asList("OnFail 02,unpaid"), results);
    }

    @Test
    public void paidOrderIsVerifiedClosesThePanelAndSucceeds() throws Exception {
        long orderID = openPanel("gold100", "600", "100金币");
        // Moves the order to state 2 (paid) on the server; a 00 answer alone does not succeed, as
        // the next test shows.
        markPaid(orderID);
        IpaynowPlugin.getInstance().nextAnswer = answer("00");
        view("tv_bottom_submit_btn").performClick();
        await(() -> !results.isEmpty());
        // Success reports "productID,orderID", and the panel closes.
        assertEquals(Arrays.asList("OnSuccess gold100," + orderID), results);
        assertNull(view("tv_wares_order_id_aipay"));
    }

    @Test
    public void unpaidOrderShowsTheServersMassege() throws Exception {
        openPanel("gold100", "600", "100金币");
        IpaynowPlugin.getInstance().nextAnswer = answer("00");
        view("tv_bottom_submit_btn").performClick();
        // The order is still in state 1, so the server's unpaid message is shown as a toast; no
        // callback fires and the panel stays open.
        await(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());
        assertNotNull(view("tv_wares_order_id_aipay"));
    }

    @Test
    public void failedCancelledUnknownAndOtherResultsFail() {
        for (String respCode : new String[] {"01", "02", "03", "99"}) {
            // Any code other than 00 fails without asking the server, as
            // respCode,errorCode+respMsg: "01" with E9 and "no money" gives "01,E9no money".
            AppPayUtils.getObj().onIpaynowTransResult(answer(respCode));
        }
        assertEquals(Arrays.asList("OnFail 01,E9no money", "OnFail 02,E9no money", "OnFail 03,E9no money",
                "OnFail 99,E9no money"), results);
    }

    @Test
    public void getAllOrdersReturnsThePaidOrdersOnly() throws Exception {
        placeOrder("gold500");
        long paid = placeOrder("gold100");
        // Only the second order reaches state 2; the first stays in state 1 (unpaid).
        markPaid(paid);
        AppPayUtils.getObj().getAllOrders();
        // The server lists the orders as they were made: the unpaid one is passed over first.
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList("OnSuccess gold100," + paid), results);
    }

    @Test
    public void getAllOrdersAsksNothingWithoutAUserId() throws Exception {
        int asked = server.requests.size();
        // Threads that appear during getAllOrders are joined below, so any request they send has
        // arrived before the count is compared.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AppPayUtils.getObj().getAllOrders();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
        assertEquals(asked, server.requests.size());
        // No pay or getUserId ran in this test; the preference still being 0 shows that
        // getAllOrders did not make a user ID itself.
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("userID", 0));
    }

    @Test
    public void deliveredOrdersAreNoLongerReturned() throws Exception {
        final long delivered = placeOrder("gold100");
        long kept = placeOrder("gold200");
        markPaid(delivered);
        markPaid(kept);
        // Reports the order as delivered in the same JSON shape that the host example sends from
        // OnSuccess.
        AppPayUtils.getObj().SendUnityMassege(new JSONObject("{\"orders\":[{\"orderID\":" + delivered + "}]}"));
        // The report may still be in flight when the call returns, so this waits for state 3
        // (delivered) before listing.
        await(() -> server.orders.get(delivered).state == 3);
        AppPayUtils.getObj().getAllOrders();
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList("OnSuccess gold200," + kept), results);
    }

    private long openPanel(String productID, String amount, String productName) throws InterruptedException {
        IPayManager.getInstance().pay(productID, amount, productName);
        await(() -> view("tv_wares_order_id_aipay") != null);
        // The order-id view exists only once the server has answered and the panel is built, and
        // its text is the new order ID.
        return Long.parseLong(text("tv_wares_order_id_aipay"));
    }

    /** An unpaid order, its panel closed. */
    private long placeOrder(String productID) throws InterruptedException {
        long orderID = openPanel(productID, "600", productID);
        view("activity_title_bar_left").performClick();
        // Drops the OnFail that closing reported, so callers see only later results.
        results.clear();
        return orderID;
    }

    /** What the IPayNow service does when an order is paid: it calls the notifyUrl. */
    private static void markPaid(long orderID) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.port() + "/paystudio/pay/xianzai/payCallback/2");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            // A form body with the single field mhtOrderNo, which the server reads.
            os.write(("mhtOrderNo=" + orderID).getBytes("UTF-8"));
        }
        // A 200 only shows that the request was handled; the body's resultCode carries the
        // outcome.
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }

    private static ResponseParams answer(String respCode) {
        ResponseParams answer = new ResponseParams();
        answer.respCode = respCode;
        // E9 and "no money" appear joined in failure messages, which makes them easy to find in
        // assertions.
        answer.errorCode = "E9";
        answer.respMsg = "no money";
        return answer;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. Each round idles the main looper, because work
        // posted to it runs only then; the final assert fails on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(String name) {
        // findViewById returns null when the panel is not in the hierarchy, which tests use to
        // check whether the panel is open.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private int drawable(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    private int imageOf(String name) {
        // Compares by the resource ID the image's drawable was created from, which drawable(name)
        // yields for the expected image.
        return shadowOf(((ImageView) view(name)).getDrawable()).getCreatedFromResId();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // Computed apart from Md5Util; signum 1 keeps the value non-negative and %032x restores
        // any leading zeros.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
