/*
 * Wraps URLEncoder, which writes a space as + rather than %20, and rethrows its checked exception
 * unchecked.
 */
package com.pelrorix.ipay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes a request value as UTF-8.
 */
public class UrlEncodeUtils {

    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
