// Stand-in for the IPayNow plug-in SDK, a billing service that is not rebuilt here: only the members the
// plug-in calls. pay() takes no money: it answers the result receiver "unpaid" (respCode "02"), unless a
// test's own call set another answer for the next pay.
package com.ipaynow.plugin.api;

import android.content.Context;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.ipaynow.plugin.view.IpaynowLoading;

public class IpaynowPlugin {
    private static final IpaynowPlugin instance = new IpaynowPlugin();

    /** The signed request string that pay was handed last. */
    public String payData;
    /** The answer for the next pay, set by a test's own call; none: "02" (unpaid). */
    public ResponseParams nextAnswer;

    private IpaynowLoading loading;
    private ReceivePayResult receiver;

    public static IpaynowPlugin getInstance() {
        return instance;
    }

    public IpaynowPlugin init(Context context) {
        loading = new IpaynowLoading(context);
        return this;
    }

    public void unCkeckEnvironment() {
    }

    public IpaynowLoading getDefaultLoading() {
        return loading;
    }

    public IpaynowPlugin setMiniProgramEnv(int env) {
        return this;
    }

    public IpaynowPlugin setCustomLoading(IpaynowLoading loading) {
        this.loading = loading;
        return this;
    }

    public IpaynowPlugin setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(String data) {
        payData = data;
        ResponseParams answer = nextAnswer;
        nextAnswer = null;
        if (answer == null) {
            answer = new ResponseParams();
            answer.respCode = "02";
            answer.errorCode = "";
            answer.respMsg = "unpaid";
        }
        receiver.onIpaynowTransResult(answer);
    }
}
