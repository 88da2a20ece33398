/*
 * Shows a short message, with an optional progress spinner, in a styled dialog that dismisses
 * itself after DIALOG_DELAY_MS unless it is held. setText, setHold and showProgress only store
 * values. onStart copies them into the views found in onCreate and schedules the timeout, and
 * onStop cancels it.
 */
package com.gardevo.book.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevo.book.R;

public class MsgDialog extends Dialog {

  public static final long DIALOG_DELAY_MS = 2000L;
  private Handler mHandler;
  private Runnable mRunnable;
  private String mText;
  private boolean mHold;
  private TextView mView;

  private ProgressBar mProgressBar;
  private boolean mShowProgress;

  public MsgDialog(Context aContext) {
    super(aContext, R.style.MsgDialog);
  }

  /**
   * 是否保持显示窗口
   * 
   * @param hold
   */
  public void setHold(boolean hold) {
    this.mHold = hold;
  }

  /**
   * 设置要显示的文字
   * 
   * @param strText
   */
  public void setText(String strText) {
    // Null is stored as an empty string, and onStart hides the text view for an empty string.
    mText = (strText == null || strText.length() <= 0) ? "" : strText;
  }

  public void showProgress(boolean show) {
    mShowProgress = show;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Dialog#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    setContentView(R.layout.msg_dialog);
    mView = (TextView) findViewById(R.id.msg_dialog_text);
    mProgressBar = (ProgressBar) findViewById(R.id.msg_dialog_progress);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Volume keys are swallowed while the dialog has focus, on both press and release.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Dialog#onStart()
   */
  @Override
  protected void onStart() {
    super.onStart();

    initValue();

    // A fresh handler and runnable are made on each start, so a dialog shown again gets a new
    // timeout read from the current hold flag.
    mHandler = new Handler();
    mRunnable = new Runnable() {

      public void run() {
        doStop(true);
      }
    };

    if (!mHold) {
      mHandler.postDelayed(mRunnable, DIALOG_DELAY_MS);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    doStop(false);
  }

  /**
   * Cancels any pending timeout and drops the handler. Only the timeout path (bTimeout true)
   * dismisses; onStop just cleans up, since the dialog is already stopping.
   */
  private void doStop(boolean bTimeout) {
    if (mHandler != null) {
      if (mRunnable != null) {
        mHandler.removeCallbacks(mRunnable);
        mRunnable = null;
      }
      mHandler = null;
    }
    if (bTimeout) {
      dismiss();
    }
  }

  private void initValue() {
    mView.setText(mText);
    mView.setVisibility(TextUtils.isEmpty(mText) ? View.GONE : View.VISIBLE);
    mProgressBar.setVisibility(mShowProgress ? View.VISIBLE : View.GONE);
  }
}
