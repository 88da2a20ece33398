/*
 * Wraps a PopupWindow that fills its parent and shows a hint view, either inflated from a layout
 * resource or given directly. Both constructors build the window through initWindow, and
 * showAtLocation calls prepare on every show to attach the content and touch settings. A touch
 * outside the content closes the window.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class HintWindow {

	private Context mCtx;
	private View mRoot;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;

	public HintWindow(Context ctx, int layoutResId) {
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
		// Inflated with no parent, so the layout's root is not attached to any view group.
		mRoot = mInflater.inflate(layoutResId, null);

		initWindow();
	}

	public HintWindow(Context ctx, View contentView) {
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
		mRoot = contentView;

		initWindow();
	}

	private void initWindow() {
		mWindow = new PopupWindow(mCtx);
		// ACTION_OUTSIDE only arrives because prepare makes the window outside-touchable;
		// returning false lets the window go on handling the event.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return false;
				}
				return false;
			}
		});

		mWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		mWindow.setHeight(WindowManager.LayoutParams.FILL_PARENT);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public boolean isShown() {
		return mWindow.isShowing();
	}

	private void prepare() {
		// Only the View constructor can leave this null, when it is passed a null view.
		if (mRoot == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		// Gives the popup a non-null background, which PopupWindow relies on to handle touches
		// outside its content.
		mWindow.setBackgroundDrawable(new BitmapDrawable());
		mWindow.setTouchable(true);
		mWindow.setContentView(mRoot);
		mWindow.setOutsideTouchable(true);
		mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
	}

	public void setAnimationStyle(int animationStyle) {
		mWindow.setAnimationStyle(animationStyle);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		prepare();
		// With a null parent, prepare still runs but nothing is shown and no error is raised.
		if (parent != null) {
			mWindow.showAtLocation(parent, gravity, x, y);
		}
	}
}
