/*
 * Stand-in for the Weibo SDK's net.RequestListener: the result of a Weibo API request, called on
 * a background thread by the local API stand-ins. No network.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
    void onComplete(String response);

    void onError(WeiboException e);

    void onIOException(IOException e);
}
