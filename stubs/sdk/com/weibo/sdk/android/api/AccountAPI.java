/*
 * Stand-in for the Weibo SDK's api.AccountAPI: getUid answers {"uid": "..."} for the local test
 * account behind a valid access token (see LocalApi). No network.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAPI extends LocalApi {
    public AccountAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void getUid(RequestListener listener) {
        request(new Call() {
            @Override
            public String run() throws JSONException {
                return new JSONObject().put("uid", String.valueOf(TEST_UID)).toString();
            }
        }, listener);
    }
}
