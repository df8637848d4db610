// Stand-in for the IPayNow plug-in SDK (a billing service, not rebuilt here): the result of a payment.
package com.ipaynow.plugin.manager.route.dto;

public class ResponseParams {
    public String respCode;
    public String errorCode;
    public String respMsg;
}
