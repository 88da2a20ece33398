/*
 * Shows a full-screen guide page whose start view posts one event when tapped. loadState chooses
 * that event from the incoming bundle, falling back to AppConfig.KShowMain. Back works normally
 * only when that event is KBackEvent.
 */
package com.gardevo.book.features;

import android.os.Bundle;
import android.view.View;

public class GuidePage extends AppPage {
    private View mStartApp;
    private int mNextEvtId;

    protected GuidePage() {
        super(0, false, false);
        setCacheable(false);
    }

    @Override
    protected void onCreate() {
        mStartApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postEvent(mNextEvtId, null);
            }
        });
        
        switchFullScreen(true);
    }
    
    @Override
    protected void loadState(Bundle aBundle) {
        // Reset on each load, so an event id from an earlier bundle never carries over.
        mNextEvtId = AppConfig.KShowMain;

        if (aBundle != null && aBundle.containsKey(Constants.KGuideEvent)) {
            mNextEvtId = aBundle.getInt(Constants.KGuideEvent);
        }
    }

    @Override
    protected boolean handleBack() {
        // Back works normally only when the next event is KBackEvent; any other value swallows back.
        if (KBackEvent == mNextEvtId) {
            return super.handleBack();
        }

        // do not do anything.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Leaves full-screen mode before the base class tears down the page.
        switchFullScreen(false);

        super.onDestroy();
    }
}
