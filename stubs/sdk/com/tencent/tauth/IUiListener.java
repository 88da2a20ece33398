/*
 * Stand-in for the QQ (Tencent Open) SDK's IUiListener: the result of a sign-in, called on the
 * main thread by the local Tencent stand-in. No network.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError e);

    void onCancel();
}
