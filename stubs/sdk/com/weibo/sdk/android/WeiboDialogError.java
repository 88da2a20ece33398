/*
 * Stand-in for the Weibo SDK's WeiboDialogError: the error of the sign-in (authorize) step.
 * The local Weibo stand-in sends it when it has no app key or redirect URL; no network.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public WeiboDialogError(String message) {
        super(message);
    }
}
