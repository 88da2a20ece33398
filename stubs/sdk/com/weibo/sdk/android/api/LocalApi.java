/*
 * Part of the stand-in for the Weibo SDK's API classes (AccountAPI, UsersAPI, StatusesAPI): the
 * fixed local test account they serve and the request plumbing. A request runs on a background
 * thread, like a web request, and fails with a WeiboException unless the access token is valid.
 * No network. The avatar URL points at the stub book server (host from the environment
 * variable BOOK_SERVER_HOST, else 127.0.0.1).
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;

abstract class LocalApi {
    static final long TEST_UID = 1001000001L;
    static final String TEST_NAME = "Test Reader";

    private final Oauth2AccessToken mAccessToken;

    LocalApi(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    interface Call {
        String run() throws WeiboException, JSONException;
    }

    void request(final Call call, final RequestListener listener) {
        new Thread("weibo-request") {
            @Override
            public void run() {
                if (mAccessToken == null || !mAccessToken.isSessionValid()) {
                    listener.onError(new WeiboException("invalid access token"));
                    return;
                }
                String response;
                try {
                    response = call.run();
                } catch (WeiboException e) {
                    listener.onError(e);
                    return;
                } catch (JSONException e) {
                    listener.onError(new WeiboException(e.getMessage()));
                    return;
                }
                listener.onComplete(response);
            }
        }.start();
    }

    static String avatarUrl() {
        String host = System.getenv("BOOK_SERVER_HOST");
        return "http://" + (host == null || host.length() == 0 ? "127.0.0.1" : host)
                + "/covers/1001.png";
    }
}
