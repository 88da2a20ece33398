/*
 * Stand-in for the QQ (Tencent Open) SDK's Tencent class: sign-in, the user's profile and sharing
 * to QZone for one fixed local test account, with no network and no QQ app. login() signs the
 * test account in at once and answers on the main thread; requestAsync() answers on a background
 * thread, like an SDK doing a web request. The avatar URL points at the stub book server
 * (host from the environment variable BOOK_SERVER_HOST, else 127.0.0.1).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.open.HttpStatusException;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ignores the activity and scope given to login and the HTTP method given to requestAsync. The SDK
 * uses these to start the authorization screen, to choose which permissions the user grants, and
 * to choose how the request is sent.
 */
public class Tencent {
    private static final String TEST_NICKNAME = "Test Reader";
    private static final long EXPIRES_IN = 90L * 24 * 3600; // seconds
    private static final AtomicLong sShareId = new AtomicLong(System.currentTimeMillis());

    private final String mAppId;
    private String mOpenId = null;
    private String mAccessToken = null;
    private long mExpiresAt = 0;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /** Returns null without an app id, as there is nothing to sign in to. */
    public static Tencent createInstance(String appId, Context ctx) {
        if (appId == null || appId.length() == 0) {
            return null;
        }
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    synchronized (Tencent.this) {
                        mOpenId = UUID.nameUUIDFromBytes((mAppId + "/" + TEST_NICKNAME).getBytes())
                                .toString().replace("-", "").toUpperCase();
                        mAccessToken = UUID.randomUUID().toString().replace("-", "");
                        mExpiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
                        response.put("ret", "0");
                        response.put("openid", mOpenId);
                        response.put("access_token", mAccessToken);
                        response.put("expires_in", String.valueOf(EXPIRES_IN));
                    }
                } catch (JSONException e) {
                    UiError error = new UiError();
                    error.errorCode = -1;
                    error.errorMessage = e.getMessage();
                    listener.onError(error);
                    return;
                }
                listener.onComplete(response);
            }
        });
    }

    public synchronized boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
    }

    public synchronized String getOpenId() {
        return mOpenId;
    }

    public synchronized void logout(Context ctx) {
        mOpenId = null;
        mAccessToken = null;
        mExpiresAt = 0;
    }

    public void requestAsync(final String graphPath, final Bundle params, String httpMethod,
            final IRequestListener listener, final Object state) {
        new Thread("tencent-request") {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = request(graphPath, params);
                } catch (JSONException e) {
                    listener.onJSONException(e, state);
                    return;
                } catch (HttpStatusException e) {
                    listener.onHttpStatusException(e, state);
                    return;
                }
                listener.onComplete(response, state);
            }
        }.start();
    }

    private JSONObject request(String graphPath, Bundle params)
            throws JSONException, HttpStatusException {
        JSONObject response = new JSONObject();
        if ("user/get_simple_userinfo".equals(graphPath)) {
            if (!isSessionValid()) {
                return response.put("ret", "-1").put("msg", "not signed in");
            }
            return response.put("ret", "0").put("msg", "")
                    .put("nickname", TEST_NICKNAME).put("figureurl_2", avatarUrl());
        } else if ("share/add_share".equals(graphPath)) {
            if (!isSessionValid()) {
                return response.put("ret", "-1").put("msg", "not signed in");
            }
            if (params == null || params.getString("title") == null
                    || params.getString("url") == null) {
                return response.put("ret", "-2").put("msg", "title and url are required");
            }
            return response.put("ret", "0").put("msg", "")
                    .put("share_id", String.valueOf(sShareId.incrementAndGet()));
        }
        // Unknown graph paths fail here with a 404 HttpStatusException. The SDK would instead send
        // any path to the open API server over HTTP and pass on that server's answer.
        throw new HttpStatusException("http status code error:404 " + graphPath);
    }

    private static String avatarUrl() {
        String host = System.getenv("BOOK_SERVER_HOST");
        return "http://" + (host == null || host.length() == 0 ? "127.0.0.1" : host)
                + "/covers/1001.png";
    }
}
