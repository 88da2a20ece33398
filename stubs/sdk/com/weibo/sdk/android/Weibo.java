/*
 * Stand-in for the Weibo SDK's Weibo class: the OAuth sign-in. There is no web dialog and no
 * network: authorize() signs in one fixed local test account at once and gives the listener, on
 * the main thread, a new access token valid for 30 days.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Weibo {
    private static final long EXPIRES_IN = 30L * 24 * 3600; // seconds
    private static Weibo sInstance = null;

    private String mAppKey;
    private String mRedirectUrl;

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        sInstance.mAppKey = appKey;
        sInstance.mRedirectUrl = redirectUrl;
        return sInstance;
    }

    public void authorize(Context ctx, final WeiboAuthListener listener) {
        final boolean configured = mAppKey != null && mAppKey.length() > 0
                && mRedirectUrl != null && mRedirectUrl.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!configured) {
                    listener.onError(new WeiboDialogError("app key and redirect url are required"));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
                values.putString("expires_in", String.valueOf(EXPIRES_IN));
                listener.onComplete(values);
            }
        });
    }
}
