// Stand-in for the IPayNow plug-in SDK (a billing service, not rebuilt here): its loading dialog, a plain
// progress dialog with a message.
package com.ipaynow.plugin.view;

import android.app.ProgressDialog;
import android.content.Context;

public class IpaynowLoading {
    private final ProgressDialog dialog;

    public IpaynowLoading(Context context) {
        dialog = new ProgressDialog(context);
    }

    public void setLoadingMsg(String msg) {
        dialog.setMessage(msg);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
