/*
 * Runs an in-app payment flow through the IpaynowPlugin SDK against an order server, with all
 * state held on one shared AppPayUtils instance. config must run first, because it sets the
 * activity, preferences, plugin, loading dialog and callback that the other methods use. onPay
 * stores the product id and price, and a worker thread then calls requestOrderID, which asks the
 * server for an order id and, on the UI thread, has initAd show a channel picker. The confirm
 * button runs confirmPay, which fills reqParams and starts GetMessage to sign the form and hand it
 * to the plugin. The plugin reports back to onIpaynowTransResult, which on "00" calls verityOrder
 * before reporting success; getAllOrders separately reports every server order in state 2 as a
 * success.
 */
package com.pelrorix.ipay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.ipaynow.plugin.view.IpaynowLoading;
import com.pelrorix.sdk.PayResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReceivePayResult, so the same singleton passed to setCallResultReceiver receives the
 * plugin's transaction result in onIpaynowTransResult.
 */
public class AppPayUtils implements ReceivePayResult {

    //创建单例模式
    public static AppPayUtils instance;
    private Context context = null;
    /**
     * Set by config; used for UI-thread posts, resource lookups, the content view and the
     * preferences, so every flow below needs config to have run first.
     */
    public Activity activity = null;
    private IPayCallback iPayCallback;
    /**
     * The order id from the latest successful requestOrderID; verityOrder sends this value, so a
     * second onPay before verification overwrites the id that gets verified.
     */
    long orderID;
    /**
     * Static and overwritten by each onPay; requestOrderID sends it as "money", and the Runnable
     * in onPay reads it when it runs, not when it is posted.
     */
    static String price;
    /**
     * This field and the three below are filled only by config; the channel and app numbers go
     * into the order request and appKey goes into the signature.
     */
    private static int pelrorixChannelID;
    private static int pelrorixAppID;
    private static String appId;
    private static String appKey;
    //订单服务器地址,系统属性 ipay.server 可改
    private static String orderServer = System.getProperty("ipay.server", "http://203.0.113.10:8080");
    /**
     * This and the other endpoint URLs are built once, when the class is initialised, so the
     * "ipay.server" property must be set before AppPayUtils is first loaded; a later change has no
     * effect on them.
     */
    private static String orderURL = orderServer + "/paystudio/pay/getOrderIDByTime";
    private static String notifyServerURL = orderServer + "/paystudio/order/completeVerify";
    private static String getAllServerURL = orderServer + "/paystudio/order/getAllOrderID";
    private static String orderVerifyURL = orderServer + "//paystudio/order/orderVerify2";
    /**
     * Product id from the latest onPay; it becomes the prefix of the success string and the
     * message of the failure sent by the close button.
     */
    String purchaseId = "";

    /**
     * Activity-private preferences from config; the only key used is "userID", where 0 means no id
     * has been stored yet.
     */
    SharedPreferences preferences;

    /**
     * Lazy singleton without synchronisation; the plugin's result receiver is also getObj(), so
     * callers and the plugin share this one instance and its order state.
     */
    public static AppPayUtils getObj() {
        if (instance == null) {
            instance = new AppPayUtils();
        }
        return instance;
    }

    //支付插件
    private IpaynowPlugin mIpaynowplugin;
    //支付加载框
    private IpaynowLoading mLoadingDialog;
    private RelativeLayout layout;
    private RelativeLayout.LayoutParams adParams;
    private View view;
    /**
     * A single map reused for every payment: createPayMessage overwrites the same keys each time,
     * and GetMessage reads the map later on a background thread.
     */
    private HashMap<String, String> reqParams = new HashMap<String, String>();
    /**
     * Sent as the notifyUrl request parameter; it is built from the same orderServer base as the
     * other endpoints.
     */
    private final String notifyUrl = orderServer + "/paystudio/pay/xianzai/payCallback/2";
    private final String wxSubAppId = "YOUR_WX_SUB_APP_ID";
    /**
     * Channel code sent as payChannelType: "12" for the first row of the picker and "13" for the
     * second; initAd resets it to "12".
     */
    String type = "12";

    /**
     * Drawable ids resolved in initAd and kept in fields so the row click listeners can swap the
     * check images; both stay 0 until initAd runs.
     */
    int ipay_ui_checked_id = 0;
    int ipay_ui_unchecked_id = 0;


    /**
     * Returns the stored user id, creating one on first use. The value is 1E8 + random*8E8 cast to
     * int, which gives 100000000 to 899999999 and is never 0; for example a random draw of 0.25
     * gives 300000000. commit writes synchronously, so the value is stored before it is read back.
     */
    public String getUserId(){
        if(preferences.getInt("userID", 0) == 0){
            Integer userID = (int) (1E8 + Math.random() * 8E8);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("userID", userID);
            editor.commit();
        }
        return String.valueOf(preferences.getInt("userID", 0));
    }


    /*
     *初始化支付通道
     * */
    public void config(Activity activity, String sdkAppId, String sdkAppKey, int channelID, int appID, IPayCallback callback) {
        //记录Unity Activity
        this.activity = activity;
        // The callback is stored without a null check; every success and failure path calls it
        // directly.
        this.iPayCallback = callback;
        pelrorixChannelID = channelID;
        pelrorixAppID = appID;
        appId = sdkAppId;
        appKey = sdkAppKey; //支付后台给的key
        // Initialises the plugin with the activity; the same plugin instance is used later in
        // GetMessage.onPostExecute to start the payment.
        mIpaynowplugin = IpaynowPlugin.getInstance().init(activity);
        //跳过环境检测
        mIpaynowplugin.unCkeckEnvironment();
        // The plugin's default loading dialog is shared: showLoading shows it, GetMessage
        // dismisses it, and it is then passed back to the plugin as its custom loading view.
        mLoadingDialog = mIpaynowplugin.getDefaultLoading();
        // Activity.getPreferences is scoped to this activity, so config called with a different
        // activity reads a separate "userID" store.
        preferences = activity.getPreferences(Context.MODE_PRIVATE);
    }

    /*成功的回调*/
    public void sendPurchaseSuccessCallback(String purchaseId) {
        PayResult payResult = new PayResult();
        payResult.setExtension("success");
        // Runs on the caller's thread: on the UI thread from verityOrder, but on a worker thread
        // from getAllOrderID.
        this.iPayCallback.OnSuccess(purchaseId);
    }

    /*失败的回调*/
    public void sendPurchaseFailCallback(String error) {
        // Passes the message through unchanged; for a plugin result it is "respCode,errorCode"
        // followed directly by respMsg.
        this.iPayCallback.OnFail(error);
    }



    /*
     *支付请求
     * */
    public void onPay(final String productID, String Money, final String productName) {

        // Both fields are overwritten on every call, so only the latest purchase is tracked at any
        // time.
        purchaseId = productID;//记录支付的id
        price = Money;

        //在UI线程上进行UI操作
        Handler handler = new Handler(Looper.getMainLooper());
        // Posts to the main looper, but toPay starts its own thread at once, so the blocking order
        // request still runs off the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //主线程执行支付操作
                toPay(price, productName);
            }
        });

    }

    /*获取用户未完成的订单*/
    public void getAllOrders(){
        /*初始化网络请求*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread because getAllOrderID makes a blocking HTTP call.
                getAllOrderID();
            }
        }).start();
    }

    /*请求订单号*/
    private void toPay(final String orderAmt, final String orderName) {
        /*初始化网络请求*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                // orderAmt is passed on unchanged to initAd and confirmPay; initAd treats it as
                // minor units and divides it by 100 for display.
                requestOrderID(orderAmt, orderName);
            }
        }).start();


    }

    /*确认支付*/
    private void confirmPay(Long orderID, String orderName, String orderAmt, String orderStartTime, String payType) {
        // The loading dialog is shown first, and GetMessage.onPostExecute dismisses it.
        // createPayMessage must finish before execute, because doInBackground reads reqParams.
        showLoading();
        //创建请求参数
        createPayMessage(orderID, orderName, orderAmt, orderStartTime, payType);
        new GetMessage().execute();
    }

    /**
     * 创建支付请求参数
     */
    private void createPayMessage(Long orderID, String orderName, String orderAmt, String orderStartTime, String payType) {


        // Fixed protocol values; together with the keys below they make up the signed form string,
        // so adding or renaming a key changes the signature input.
        reqParams.put("funcode", "WP001");
        reqParams.put("version", "1.0.3");

        /**
         * 应用ID
         */
        reqParams.put("appId", appId);

        /**
         * 设置商户订单号
         */
        reqParams.put("mhtOrderNo", orderID.toString());

        /**
         * 设置商户订单名称
         */
        reqParams.put("mhtOrderName", orderName);

        /**
         * 设置商户订单类型
         */
        reqParams.put("mhtOrderType", "01");

        /**
         * 设置商户订单币种类型
         */
        reqParams.put("mhtCurrencyType", "156");

        /**
         * 设置商户订单金额
         */
        reqParams.put("mhtOrderAmt", orderAmt);


        /**
         * 设置商户订单详情
         */
        reqParams.put("mhtOrderDetail", "test");


        // Sent as a constant string; every value in reqParams is a String because createFormString
        // concatenates them directly.
        reqParams.put("mhtOrderTimeOut", "3600");
        /**
         * 设置商户订单交易时间(yyyyMMddHHmmss)
         */
        reqParams.put("mhtOrderStartTime", orderStartTime);


        /**
         * 设置通知地址
         */
        reqParams.put("notifyUrl", notifyUrl);

        // Fixed charset and device values, sent as they are for every order.
        reqParams.put("mhtCharset", "UTF-8");
        /**
         * 设置交易设备类型
         */
        reqParams.put("deviceType", "01");


        // Fixed value, sent the same way for every order.
        reqParams.put("mhtLimitPay", "0");

        /**
         * 设置商户签名算法类型
         * 该值与mhtSignature相对应，如果md5加密则上送MD5
         */
        reqParams.put("mhtSignType", "MD5");

        /**
         * 设置支付渠道类型:13-微信 支付宝-12
         */
        reqParams.put("payChannelType", payType);

        // payType is the channel chosen in the picker when the confirm button was pressed.
        Log.v("类型:", payType);
    }

    /*显示支付加载动画*/
    private void showLoading() {
        // The message is set again on each show because the dialog instance is shared with the
        // plugin, which may change what it displays.
        mLoadingDialog.setLoadingMsg("正在生成订单");
        mLoadingDialog.show();
    }

    /*取消加载动画*/
    private void disLoading() {
        // Guards against a call before config, when mLoadingDialog is still null.
        if (null != mLoadingDialog) {
            mLoadingDialog.dismiss();
        }
    }

    /*发送Unity消息*/
    public void SendUnityMassege(final JSONObject unity_jsonObject) {

        /*初始化网络请求*/
        new Thread(new Runnable() {
            // completeVerify does blocking HTTP, so it runs on a new thread; its response is
            // parsed and then dropped, and nothing is reported back to the caller.
            @Override
            public void run() {
                completeVerify(unity_jsonObject);
            }
        }).start();
    }

    /**
     * 支付结果回调
     */
    @Override
    public void onIpaynowTransResult(ResponseParams responseParams) {
        // respCode is compared with equals, so a null respCode throws here; the caller's callback
        // is then not reached.
        String respCode = responseParams.respCode;
        String errorCode = responseParams.errorCode;
        String respMsg = responseParams.respMsg;
        StringBuilder result = new StringBuilder();
        // "00" is reported as success only after verityOrder, on a worker thread, gets resultCode
        // 200 from the server; verification failures end in a toast, not in OnFail.
        if (respCode.equals("00")) {
            result.append("交易状态:").append("成功");

            new Thread(new Runnable() {
                //验证订单
                @Override
                public void run() {
                    verityOrder();
                }
            }).start();
        } else if (respCode.equals("02")) {
            result.append("交易状态:").append("取消");
            // "02", "01", "03" and any other code all go to OnFail. For example, respCode "01",
            // errorCode "E1" and respMsg "x" give "01,E1x". The result text is built but not
            // passed anywhere.
            sendPurchaseFailCallback(respCode + "," + errorCode + respMsg);
        } else if (respCode.equals("01")) {
            result.append("交易状态:").append("失败").append("\n").append("错误码:").append(errorCode).append("原因:" + respMsg);
            sendPurchaseFailCallback(respCode + "," + errorCode + respMsg);
        } else if (respCode.equals("03")) {
            result.append("交易状态:").append("未知").append("\n").append("原因:" + respMsg);
            sendPurchaseFailCallback(respCode + "," + errorCode + respMsg);
        } else {
            result.append("respCode=").append(respCode).append("\n").append("respMsg=").append(respMsg);
            sendPurchaseFailCallback(respCode + "," + errorCode + respMsg);
        }
    }

    /**
     * Signs reqParams in doInBackground and then, in onPostExecute on the UI thread, passes the
     * signed string to the plugin.
     */
    public class GetMessage extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // isSign=true sorts the keys, and no URL encoding is applied, so the raw values are
            // what get signed.
            String str = createFormString(reqParams, true, false);
            // The signature is md5 of the form string, then "&", then md5(appKey). For form
            // "a=1&b=2" that is md5("a=1&b=2&" + md5(appKey)), appended as the last field,
            // "&mhtSignature=...".
            str += "&" + "mhtSignature" + "=" + Md5Util.md5(str + "&" + Md5Util.md5(appKey));
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before pay because the same dialog is handed to the plugin as its custom
            // loading view just below.
            mLoadingDialog.dismiss();
            /** UTF-8编码 **/
            String mhtReserved = reqParams.get("mhtReserved");
            // Runs only if reqParams holds a non-empty mhtReserved. Its raw text is replaced with
            // its URL-encoded form after signing, so the signature still covers the raw value.
            if (!TextUtils.isEmpty(mhtReserved)) {
                /** 判断保留字段里面是否有不可见字符 **/
                if (result.contains(mhtReserved)) {
                    String urlEncoder = URLEncoder.encode(mhtReserved);
                    result = result.replace(mhtReserved, urlEncoder);
                }
            }
            // setCallResultReceiver(getObj()) sends the outcome of this pay call to
            // onIpaynowTransResult on the singleton.
            mIpaynowplugin
                    .setMiniProgramEnv(0)
                    /**
                     *设置自定义加载框
                     */
                    .setCustomLoading(mLoadingDialog)
                    /**
                     *设置支付结果回调
                     */
                    .setCallResultReceiver(getObj())
                    .pay(result);
        }

    }

    /**
     * 将请求参数转换为字符串
     *
     * @param reqParams
     * @param isSign    是否加签:true-是,false-否
     * @return
     */
    private static String createFormString(Map<String, String> reqParams, boolean isSign, boolean isNeedURLEncoder) {
        // Builds "k=v&k=v" from the map. Sorting only when isSign is set makes the order
        // deterministic: {b:2, a:1} gives "a=1&b=2". Without sorting the order is HashMap
        // iteration order. An empty map gives "".
        List<String> keys = new ArrayList<String>(reqParams.keySet());
        if (isSign) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String paramName = keys.get(i);
            String paramValue = reqParams.get(paramName);
            if (isNeedURLEncoder) {
                // Encoding is applied per value only, never to keys or separators.
                paramValue = UrlEncodeUtils.urlEncode(paramValue);
            }
            // The last pair gets no trailing "&", so the string can be extended directly with
            // "&mhtSignature=".
            if (i == keys.size() - 1) {
                //拼接时，不包括最后一个&字符
                sb.append(paramName).append("=").append(paramValue);
            } else {
                sb.append(paramName).append("=").append(paramValue).append("&");
            }
        }
        return sb.toString();
    }

    /*
     * 创建自定义的显示窗口
     * */
    public void initAd(Long orderID, String orderName, String orderAmt, String orderStartTime) {


        // Reset on every display so it matches the first row, which is shown checked below.
        type = "12";

        //没有视图则创建
        if (this.layout == null) {
            // The overlay layout and inflated view are created once and reused. Because the same
            // view is added again on each call, it must have been removed first, by the close
            // button or verityOrder, or addView fails since the child already has a parent.
            this.layout = new RelativeLayout(activity);
            ViewGroup.LayoutParams layoutParamsFull = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            activity.addContentView(layout, layoutParamsFull);
            adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The layout is found by name in the host package through getIdentifier, which returns
            // 0 when the name is missing.
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(activity.getResources().getIdentifier("ipay_ui_pay_hub_layout", "layout", activity.getPackageName()), null);
        }
        // Must come before the findViewById calls below, which search the activity's hierarchy and
        // find these widgets only once the view is attached.
        layout.addView(view, adParams);

        //获取商品信息控件
        int tv_price_aipay_id = activity.getResources().getIdentifier("tv_price_aipay", "id", activity.getPackageName());
        int tv_wares_name_aipay_id = activity.getResources().getIdentifier("tv_wares_name_aipay", "id", activity.getPackageName());
        int tv_wares_order_id_aipay_id = activity.getResources().getIdentifier("tv_wares_order_id_aipay", "id", activity.getPackageName());
        // All lookups go through the activity, so a widget with the same id elsewhere in the
        // activity's hierarchy could be found first.
        TextView tv_price_aipy = (TextView) activity.findViewById(tv_price_aipay_id);
        TextView tv_wares_name_aipy = (TextView) activity.findViewById(tv_wares_name_aipay_id);
        TextView tv_wares_order_id_aipay = (TextView) activity.findViewById(tv_wares_order_id_aipay_id);
        //显示详细信息
        String price = String.format("%.2f", Float.parseFloat(orderAmt) / 100.0f);
        tv_price_aipy.setText(price);
        tv_wares_name_aipy.setText(orderName);
        tv_wares_order_id_aipay.setText(orderID.toString());

        //获取支付渠道显示文本信息控件
        int tv_pay_type_name1_id = activity.getResources().getIdentifier("tv_pay_type_name1", "id", activity.getPackageName());
        int tv_pay_type_name2_id = activity.getResources().getIdentifier("tv_pay_type_name2", "id", activity.getPackageName());
        int tv_pay_type_name3_id = activity.getResources().getIdentifier("tv_pay_type_name3", "id", activity.getPackageName());
        //获取渠道选择栏Layout的ID
        int rl_list_view_item1_id = activity.getResources().getIdentifier("rl_list_view_item1", "id", activity.getPackageName());
        int rl_list_view_item2_id = activity.getResources().getIdentifier("rl_list_view_item2", "id", activity.getPackageName());
        int rl_list_view_item3_id = activity.getResources().getIdentifier("rl_list_view_item3", "id", activity.getPackageName());
        //获取渠道选框状态图片ID
        int iv_item_right1_id = activity.getResources().getIdentifier("iv_item_right1", "id", activity.getPackageName());
        int iv_item_right2_id = activity.getResources().getIdentifier("iv_item_right2", "id", activity.getPackageName());
        int iv_item_right3_id = activity.getResources().getIdentifier("iv_item_right3", "id", activity.getPackageName());

        //获取文本控件
        TextView tv_pay_type_name1 = (TextView) activity.findViewById(tv_pay_type_name1_id);
        TextView tv_pay_type_name2 = (TextView) activity.findViewById(tv_pay_type_name2_id);
        TextView tv_pay_type_name3 = (TextView) activity.findViewById(tv_pay_type_name3_id);
        //获取栏目Layout
        RelativeLayout rl_list_view_item1 = (RelativeLayout) activity.findViewById(rl_list_view_item1_id);
        RelativeLayout rl_list_view_item2 = (RelativeLayout) activity.findViewById(rl_list_view_item2_id);
        //获取状态图片控件
        final ImageView iv_item_right1 = (ImageView) activity.findViewById(iv_item_right1_id);
        final ImageView iv_item_right2 = (ImageView) activity.findViewById(iv_item_right2_id);


        //获取选中状态的id
        ipay_ui_checked_id = activity.getResources().getIdentifier("ipay_ui_checked", "drawable", activity.getPackageName());
        ipay_ui_unchecked_id = activity.getResources().getIdentifier("ipay_ui_unchecked", "drawable", activity.getPackageName());

        Log.v("steve", iv_item_right1_id + "");

        //处理图标状态
        {
            // The initial check marks match the "12" set at the top of this method.
            iv_item_right1.setImageResource(ipay_ui_checked_id);
            iv_item_right2.setImageResource(ipay_ui_unchecked_id);

            rl_list_view_item1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iv_item_right1.setImageResource(ipay_ui_checked_id);
                    iv_item_right2.setImageResource(ipay_ui_unchecked_id);

                    //切换到支付宝
                    type = "12";
                }
            });

            rl_list_view_item2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iv_item_right1.setImageResource(ipay_ui_unchecked_id);
                    iv_item_right2.setImageResource(ipay_ui_checked_id);

                    //切换到微信
                    type = "13";
                }
            });
        }

        //处理支付方式的文本
        tv_pay_type_name1.setText("支付宝");
        tv_pay_type_name2.setText("微信");

        //获取标题控件
        int v_title_bar_aipay_id = activity.getResources().getIdentifier("v_title_bar_aipay", "id", activity.getPackageName());
        int tv_bottom_submit_btn_id = activity.getResources().getIdentifier("tv_bottom_submit_btn", "id", activity.getPackageName());
        final RelativeLayout v_title_bar_aipay = (RelativeLayout) activity.findViewById(v_title_bar_aipay_id);
        TextView tv_bottom_submit_btn = (TextView) activity.findViewById(tv_bottom_submit_btn_id);
        //获取退出按钮
        ImageView activity_title_bar_left = (ImageView) v_title_bar_aipay.findViewById(v_title_bar_aipay.getResources().getIdentifier("activity_title_bar_left", "id", activity.getPackageName()));
        //绑定关闭按钮
        activity_title_bar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the picker and reports failure with purchaseId as the message, with no
                // server call.
                layout.removeView(view);
                sendPurchaseFailCallback(purchaseId);
            }
        });

        //更新确认支付按钮
        tv_bottom_submit_btn.setText("确认支付 ￥" + price);
        //为按钮绑定事件
        tv_bottom_submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("steve:支付", orderAmt);
                // Each press starts a new signed pay request with the same orderID and start time.
                // initAd installs fresh listeners on every display, replacing the previous ones.
                confirmPay(orderID, orderName, orderAmt, orderStartTime, type);
            }
        });

    }

    /**
     * Sends productID, channelD, appID, money and userID to the order endpoint. On HTTP 200 with
     * state 1 it stores data.orderID and opens the picker; every outcome is shown only through
     * toasts or logs, never through the callback.
     */
    public void requestOrderID(final String orderAmt, final String orderName) {

        //------------------------------------------------------------
        //创建一个JSON对象
        JSONObject json_orderStr = new JSONObject();
        Log.i("jj", "requestOrderID");

        try {
            json_orderStr.put("productID", purchaseId);
            json_orderStr.put("channelD", pelrorixChannelID);
            json_orderStr.put("appID", pelrorixAppID);
            json_orderStr.put("money", price);
            // Follows the same rule as getUserId: if no id is stored, a random one in
            // 100000000..899999999 is created, sent and saved.
            if (preferences.getInt("userID", 0) == 0) {
                Integer userID = (int) (1E8 + Math.random() * 8E8);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("userID", userID);
                json_orderStr.put("userID", userID.toString());
                editor.commit();
            } else {
                json_orderStr.put("userID", "" + preferences.getInt("userID", 0));
            }

        } catch (Exception e) {
            Log.e("encrypt error.", e.toString());
        }

        try {
            URL url = new URL(orderURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            //ser-Agent Fiddler
            conn.setRequestProperty("ser-Agent", "Fiddler");
            //不能忘了
            conn.setRequestProperty("Content-Type", "application/json");
            // Only the connect timeout is set; a timeout is caught below as SocketTimeoutException
            // and shown as a toast.
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                Log.v("steve1:", json_orderStr.toString());
                os.write(json_orderStr.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // getResponseCode sends the written body and blocks until the status line arrives; any
            // status other than 200 is dropped without notice.
            int code = conn.getResponseCode(); ///从流中读取响应信息

            if (code == HttpURLConnection.HTTP_OK) { //请求成功

                //创建读取流
                BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                try {
                    // Only the first line of the body is parsed, so the server's JSON must arrive
                    // on one line.
                    String responseStr = bf.readLine();
                    if (responseStr != null && "" != responseStr) {

                        //将结果转换为json对象
                        JSONObject jsonObject = new JSONObject(responseStr);
                        //获取状态
                        int state = jsonObject.getInt("state");
                        if (state == 1) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Kept in the shared field, where verityOrder reads it once the plugin
                            // reports "00".
                            orderID = data.getLong("orderID");

                            //记录订单开始时间
                            SimpleDateFormat simp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                            // The start time is 14 digits in yyyyMMddHHmmss form from the device
                            // clock; the same value reaches mhtOrderStartTime through initAd and
                            // confirmPay.
                            final String orderStartTime = simp.format(new Date());


                            // initAd touches views, so it must run on the UI thread and not on
                            // this worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initAd(orderID, orderName, orderAmt, orderStartTime);
                                }
                            });

                        } else {
                            // Any state other than 1 shows only a toast; the purchase callback is
                            // not called.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "订单生成失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //关闭流和连接
                bf.close();
                // Reached only on HTTP 200; a JSONException is caught inside, so the reader is
                // still closed and the connection disconnected.
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            // Toasts need the UI thread, so the timeout message is posted to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "服务器链接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            // Other I/O errors are only logged, and the caller gets no callback.
            e.printStackTrace();
        }
    }


    /**
     * Posts the stored orderID and user id to the verify endpoint. resultCode 200 closes the
     * picker and reports success; any other code toasts the server's "massege".
     */
    public void verityOrder() {
        //------------------------------------------------------------
        //创建一个JSON对象
        JSONObject json_orderStr = new JSONObject();
        try {
            json_orderStr.put("orderID", orderID);
            // When no user id is stored, the request is still sent, with orderID only.
            if (preferences.getInt("userID", 0) == 0) {
                Toast.makeText(activity, "用户名获取失败", Toast.LENGTH_SHORT).show();
            } else {
                json_orderStr.put("userID", preferences.getInt("userID", 0));
            }

        } catch (Exception e) {
            Log.e("encrypt error.", e.toString());
        }

        try {
            URL url = new URL(orderVerifyURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            //ser-Agent Fiddler
            conn.setRequestProperty("ser-Agent", "Fiddler");
            //不能忘了
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(json_orderStr.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            int code = conn.getResponseCode(); ///从流中读取响应信息

            if (code == HttpURLConnection.HTTP_OK) { //请求成功

                //创建读取流
                BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                try {
                    String responseStr = bf.readLine();
                    if (responseStr != null && "" != responseStr) {

                        //将结果转换为json对象
                        JSONObject jsonObject = new JSONObject(responseStr);
                        final int resultCode = jsonObject.getInt("resultCode");
                        final String massege = jsonObject.getString("massege");
                        if (resultCode == 200) {

                            // The success string uses the orderID returned by the server, not the
                            // shared field that was sent.
                            final long orderIDCallBack = jsonObject.getLong("orderID");
                            final String productID = jsonObject.getString("productID");


                            // The UI thread is needed because removing the view changes the
                            // hierarchy; the success callback therefore also runs on the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //关闭支付界面
                                    layout.removeView(view);

                                    JSONObject jsonObject = new JSONObject();
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonobject1 = new JSONObject();
                                    try {
                                        jsonobject1.put("orderID", orderIDCallBack);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    jsonArray.put(jsonobject1);
                                    try {
                                        jsonObject.put("orders", jsonArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // For example, purchaseId "p1" and orderID 42 give "p1,42".
                                    String unity_string = purchaseId + "," + orderIDCallBack;
                                    sendPurchaseSuccessCallback(unity_string);
                                }
                            });

                        } else {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, massege, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //关闭流和连接
                bf.close();
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "服务器链接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the given JSON to the completion endpoint. The response's resultCode and "massege" are
     * read only as a parse check; a missing key throws JSONException, which is logged.
     */
    public void completeVerify(JSONObject json_orderStr) {
        try {
            URL url = new URL(notifyServerURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            //ser-Agent Fiddler
            conn.setRequestProperty("ser-Agent", "Fiddler");
            //不能忘了
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(json_orderStr.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            int code = conn.getResponseCode(); ///从流中读取响应信息

            if (code == HttpURLConnection.HTTP_OK) { //请求成功

                //创建读取流
                BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                try {
                    String responseStr = bf.readLine();
                    if (responseStr != null && "" != responseStr) {

                        //将结果转换为json对象
                        JSONObject jsonObject = new JSONObject(responseStr);
                        jsonObject.getInt("resultCode");
                        jsonObject.getString("massege");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //关闭流和连接
                bf.close();
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "服务器链接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for this user's orders and reports each one in state 2 as a success, as
     * "productID,orderID".
     */
    public void getAllOrderID() {
        //------------------------------------------------------------
        //创建一个JSON对象
        JSONObject json_orderStr = new JSONObject();
        try {
            URL url = new URL(getAllServerURL);
            // Returns before any request when no user id has been stored; unlike requestOrderID,
            // this method never creates one.
            if (preferences.getInt("userID", 0) == 0) {
                return;
            } else {
                json_orderStr.put("userID", preferences.getInt("userID", 0));
            }


            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            //ser-Agent Fiddler
            conn.setRequestProperty("ser-Agent", "Fiddler");

            //不能忘了
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(json_orderStr.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            int code = conn.getResponseCode(); ///从流中读取响应信息

            if (code == HttpURLConnection.HTTP_OK) { //请求成功

                //创建读取流
                BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                try {
                    JSONObject reponseJsonObject_all = new JSONObject();
                    JSONArray reponseJsonArray_all = new JSONArray();
                    String responseStr = bf.readLine();
                    if (responseStr != null && "" != responseStr) {

                        //将结果转换为json对象
                        JSONObject jsonObject = new JSONObject(responseStr);
                        int resultCode = jsonObject.getInt("resultCode");
                        // The loop bound comes from "size", not from the array length; if size is
                        // larger than the data array, getJSONObject throws and the remaining
                        // orders are skipped.
                        int size = jsonObject.getInt("size");

                        if (resultCode == 200 && size > 0) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i = 0; i < size; i++) {
                                JSONObject orderObject = data.getJSONObject(i);
                                int state = orderObject.getInt("state");
                                // Only state 2 is reported, and each match calls OnSuccess on this
                                // worker thread, not on the UI thread.
                                if (state == 2) {
                                    String productID = orderObject.getString("productID");
                                    // This local orderID hides the field, so the shared order
                                    // state used by verityOrder is left unchanged.
                                    long orderID = orderObject.getLong("orderID");
                                    String unity_string = productID + "," + orderID;
                                    Log.i("jj", unity_string);
                                    sendPurchaseSuccessCallback(unity_string);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //关闭流和连接
                bf.close();
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "服务器链接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
