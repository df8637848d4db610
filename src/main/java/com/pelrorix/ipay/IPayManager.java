/*
 * Lazily created single instance that forwards to the object from AppPayUtils.getObj(): init hands
 * over the fixed app ID, key and two numeric IDs along with the callback, while pay and getUserId
 * pass only their own arguments.
 */
package com.pelrorix.ipay;

import android.app.Activity;

public class IPayManager {
    private static IPayManager _instance;

    private String appId ="YOUR_APP_ID";
    private String appKey="YOUR_APP_KEY";
    private int pelrorixChannelID = 27;
    private int pelrorixAppID = 11;

    public static IPayManager getInstance(){
        if(_instance == null){
            _instance = new IPayManager();
        }
        return _instance;
    }

    public void init(Activity activity, IPayCallback callback){
        AppPayUtils.getObj().config(activity, appId,appKey,pelrorixChannelID,pelrorixAppID,  callback);
    }

    public void pay(String productID,String money,String productName){
        AppPayUtils.getObj().onPay(productID,money,productName);
    }

    public String getUserId(){
        return AppPayUtils.getObj().getUserId();
    }


}
