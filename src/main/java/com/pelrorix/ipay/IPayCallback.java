/*
 * Reports a payment's outcome: the order on success, a message on failure.
 */
package com.pelrorix.ipay;

public interface IPayCallback {
    void OnSuccess(String order);
    void OnFail(String msg);
}
