package com.pelrorix.ipay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.pelrorix.ipay.AppPayUtils;
import com.pelrorix.ipay.IPayCallback;
import com.pelrorix.ipay.IPayManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paystudio.OrderServer;

/**
 * The host's part, as a Unity game's activity plays it, run under Robolectric (the README's start command):
 * set up, the user ID, the paid orders to restore, then one purchase. Each order that OnSuccess brings is
 * reported delivered. The order server stand-in runs on this machine, and the address setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        OrderServer server = OrderServer.start(0);
        System.setProperty("ipay.server", "http://127.0.0.1:" + server.port());

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IPayManager.getInstance().init(activity, new IPayCallback() {
            public void OnSuccess(String order) {
                System.out.println("OnSuccess: " + order);
                try {
                    AppPayUtils.getObj().SendUnityMassege(
                            new JSONObject("{\"orders\":[{\"orderID\":" + order.split(",")[1] + "}]}"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void OnFail(String msg) {
                System.out.println("OnFail: " + msg);
            }
        });
        System.out.println("userId: " + IPayManager.getInstance().getUserId());
        AppPayUtils.getObj().getAllOrders();
        IPayManager.getInstance().pay("gold100", "600", "100金币");

        // The activity's own event loop, until the pay panel is open.
        int orderView = activity.getResources().getIdentifier("tv_wares_order_id_aipay", "id", activity.getPackageName());
        for (int i = 0; i < 500 && activity.findViewById(orderView) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView order = (TextView) activity.findViewById(orderView);
        System.out.println(order == null ? "no pay panel" : "pay panel open for order " + order.getText());
    }
}
