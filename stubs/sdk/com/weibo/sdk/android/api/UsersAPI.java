/*
 * Stand-in for the Weibo SDK's api.UsersAPI: show(uid) answers the profile (id, name,
 * avatar_large) of the local test account, and an error for any other uid (see LocalApi).
 * No network.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI extends LocalApi {
    public UsersAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void show(final long uid, RequestListener listener) {
        request(new Call() {
            @Override
            public String run() throws WeiboException, JSONException {
                if (uid != TEST_UID) {
                    throw new WeiboException("user does not exist: " + uid);
                }
                return new JSONObject().put("id", uid).put("name", TEST_NAME)
                        .put("avatar_large", avatarUrl()).toString();
            }
        }, listener);
    }
}
