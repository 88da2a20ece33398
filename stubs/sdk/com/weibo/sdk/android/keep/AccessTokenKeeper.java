/*
 * Stand-in for the Weibo SDK's keep.AccessTokenKeeper: keeps the Weibo access token and its expiry
 * time in SharedPreferences "weibo_access_token" so a later start can share without a new
 * sign-in. No network.
 */
package com.weibo.sdk.android.keep;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
    private static final String PREFS = "weibo_access_token";

    public static void keepAccessToken(Context ctx, Oauth2AccessToken token) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        edit.putString("token", token.getToken());
        edit.putLong("expires_time", token.getExpiresTime());
        edit.commit();
    }

    /** Returns null when no token is kept. */
    public static Oauth2AccessToken readAccessToken(Context ctx) {
        SharedPreferences perf = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = perf.getString("token", null);
        if (token == null) {
            return null;
        }
        long left = perf.getLong("expires_time", 0) - System.currentTimeMillis();
        return new Oauth2AccessToken(token, String.valueOf(left / 1000));
    }

    public static void clear(Context ctx) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.commit();
    }
}
