/*
 * Stand-in for the Weibo SDK's api.StatusesAPI: update() "posts" a status for the local test
 * account and answers it as JSON (id, text, geo, user), or an error for empty text (see LocalApi).
 * Nothing is sent anywhere; no network.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI extends LocalApi {
    private static final AtomicLong sStatusId = new AtomicLong(System.currentTimeMillis());

    public StatusesAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void update(final String content, final String lat, final String lon,
            RequestListener listener) {
        request(new Call() {
            @Override
            public String run() throws WeiboException, JSONException {
                if (content == null || content.length() == 0) {
                    throw new WeiboException("content is empty");
                }
                JSONObject status = new JSONObject();
                status.put("id", sStatusId.incrementAndGet());
                status.put("text", content);
                status.put("geo", new JSONObject().put("type", "Point")
                        .put("coordinates", new JSONArray().put(lat).put(lon)));
                status.put("user", new JSONObject().put("id", TEST_UID).put("name", TEST_NAME));
                return status.toString();
            }
        }, listener);
    }
}
