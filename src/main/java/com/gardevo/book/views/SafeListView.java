/*
 * A ListView whose touch handling swallows any exception thrown by the base class.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SafeListView extends ListView {

	public SafeListView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		boolean bHandled = false;
		try {
			bHandled = super.onTouchEvent(aEvent);
		} catch (Exception e) {
			// Ignore exception that takes place in super.onTouchEvent(...).
		}

		// When super throws, false is returned, so the event is reported as not handled.
		return bHandled;
	}
}
