/*
 * Stand-in for the Weibo SDK's WeiboException: the error a Weibo API request reports through
 * RequestListener.onError. Raised by the local API stand-ins; no network.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
