// Stand-in for the IPayNow plug-in SDK (a billing service, not rebuilt here): the receiver of a payment's result.
package com.ipaynow.plugin.manager.route.impl;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;

public interface ReceivePayResult {
    void onIpaynowTransResult(ResponseParams responseParams);
}
