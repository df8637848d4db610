package com.pelrorix.sdk;

/**
 * The outcome of a purchase; AppPayUtils marks it "success" before it reports the order.
 */
public class PayResult {
    private String extension;

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
