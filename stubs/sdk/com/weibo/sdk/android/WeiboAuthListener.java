/*
 * Stand-in for the Weibo SDK's WeiboAuthListener: the result of Weibo.authorize, called on the
 * main thread by the local Weibo stand-in. No network.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onError(WeiboDialogError e);

    void onWeiboException(WeiboException e);

    void onCancel();
}
