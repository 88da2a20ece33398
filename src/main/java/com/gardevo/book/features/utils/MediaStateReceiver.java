/*
 * Registers itself at construction for media mounted, unmounted, removed and bad-removal
 * broadcasts on the file scheme, and forwards each as one of the MediaStateObserver event codes.
 * Registration happens only when a context is given. doStop unregisters once and clears the
 * context, so a second call does nothing. Broadcasts that arrive while no observer is set are
 * dropped.
 */
package com.gardevo.book.features.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Desc: 媒体事件广播接收器.
 */
public class MediaStateReceiver extends BroadcastReceiver {
    /**
     * Event codes lie above MEDIA_EVENT_NONE so onReceive forwards only codes greater than it.
     */
    public interface MediaStateObserver {
        public static final int MEDIA_EVENT_NONE      = 0x0100;
        public static final int MEDIA_EVENT_MOUNTED   = 0x0101;
        public static final int MEDIA_EVENT_REMOVED   = 0x0102;
        public static final int MEDIA_EVENT_UNMOUNTED = 0x0103;

        public void onMediaEvent(int aEvent);
    }
    private Context mContext;
    private MediaStateObserver mObserver;
    
    public MediaStateReceiver(Context aContext, MediaStateObserver aObserver) {
        mContext  = aContext;
        mObserver = aObserver;
        if (mContext != null) {
            IntentFilter pFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
            pFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            pFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            pFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: data URI, so the filter needs this scheme to match
            // them.
            pFilter.addDataScheme("file");
            mContext.registerReceiver(this, pFilter);
        }
    }

    public void doStop() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }
    
    public void setObserver(MediaStateObserver aObserver) {
        mObserver = aObserver;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        if (aIntent != null && mObserver != null) {
            int nEventId = MediaStateObserver.MEDIA_EVENT_NONE;
            String strAction= aIntent.getAction();
            if (strAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                nEventId = MediaStateObserver.MEDIA_EVENT_MOUNTED;
            } else if (strAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                nEventId = MediaStateObserver.MEDIA_EVENT_UNMOUNTED;
            } else if (strAction.equals(Intent.ACTION_MEDIA_REMOVED) || strAction.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                nEventId = MediaStateObserver.MEDIA_EVENT_REMOVED;
            }
            if (nEventId > MediaStateObserver.MEDIA_EVENT_NONE) {
                mObserver.onMediaEvent(nEventId);
            }
        }
    }

}
