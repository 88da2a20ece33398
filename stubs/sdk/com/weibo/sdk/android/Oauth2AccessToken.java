/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken: an access token and the time it expires,
 * built from the "access_token" and "expires_in" (seconds) that authorize returns. No network.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private final String mToken;
    private final long mExpiresTime;

    public Oauth2AccessToken(String token, String expiresIn) {
        mToken = token;
        mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0
                && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }
}
