package com.gardevo.book.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardevo.book.R;

/**
 * Caption, message and up to two buttons. The texts are kept in Components so they can be set
 * before the views exist; subclasses bind the views to their own layouts in onCreate.
 */
public class AppDialog extends Dialog implements View.OnClickListener {

	public interface OnClickListener {
		void onDialogClick(int nButtonId);
	}

	protected static class Component {
		String mText;
		TextView mView;
	}

	protected Component mCaption, mMessage, mPositive, mNegative;
	protected int mPositiveId, mNegativeId;
	protected OnClickListener mListener;
	protected int mWinWidth;

	public AppDialog(Context aContext, OnClickListener aListener) {
		super(aContext, R.style.Dialog);
		mListener = aListener;
	}

	/**
	 * A text id of 0 gives no text; a button without text is hidden by initButtons.
	 */
	public void setProperty(int aCaptionId, int aMessageId, int aPositiveTextId,
			int aNegativeTextId) {
		setProperty(getText(aCaptionId), getText(aMessageId), aPositiveTextId, aNegativeTextId);
	}

	public void setProperty(String aCaption, String aMessage, int aPositiveTextId,
			int aNegativeTextId) {
		mCaption = getComponent(mCaption);
		mCaption.mText = aCaption;
		mMessage = getComponent(mMessage);
		mMessage.mText = aMessage;
		mPositive = getComponent(mPositive);
		mPositive.mText = getText(aPositiveTextId);
		mNegative = getComponent(mNegative);
		mNegative.mText = getText(aNegativeTextId);
	}

	public void setButtonId(int aPositiveId, int aNegativeId) {
		mPositiveId = aPositiveId;
		mNegativeId = aNegativeId;
	}

	private String getText(int nResId) {
		return (nResId != 0) ? getContext().getString(nResId) : null;
	}

	protected Component getComponent(Component aComponent) {
		return (aComponent != null) ? aComponent : new Component();
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.app_dialog);
		mCaption = getComponent(mCaption);
		mCaption.mView = (TextView) findViewById(R.id.dialog_caption);
		mMessage = getComponent(mMessage);
		mMessage.mView = (TextView) findViewById(R.id.dialog_message);
		mPositive = getComponent(mPositive);
		mPositive.mView = (TextView) findViewById(R.id.dialog_btn_positive);
		mPositive.mView.setOnClickListener(this);
		mNegative = getComponent(mNegative);
		mNegative.mView = (TextView) findViewById(R.id.dialog_btn_negative);
		mNegative.mView.setOnClickListener(this);
	}

	/**
	 * Refreshes the views on every show, so a dialog shown again after setProperty shows the
	 * new texts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		updateUi();
	}

	protected void updateUi() {
		Component[] aComponents = new Component[] {mCaption, mMessage, mPositive, mNegative};
		for (Component pComponent : aComponents) {
			pComponent.mView.setText(pComponent.mText);
		}
		mWinWidth = setAttributes();
		initButtons(mWinWidth);
	}

	/**
	 * The window takes 0.9 of the screen width, centred; returns that width in pixels.
	 */
	protected int setAttributes() {
		Window pWindow = getWindow();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int nWidth = (int) (dm.widthPixels * 0.9);
		if (pWindow != null) {
			WindowManager.LayoutParams lp = pWindow.getAttributes();
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.width = nWidth;
			pWindow.setAttributes(lp);
		}
		return nWidth;
	}

	/**
	 * Each button takes two fifths of the window width. The negative button shows only with
	 * text and an id above 0.
	 */
	protected void initButtons(int nWinWidth) {
		int nBtnWidth = nWinWidth * 2 / 5;
		mPositive.mView.setWidth(nBtnWidth);
		mNegative.mView.setWidth(nBtnWidth);
		boolean bEnable = !TextUtils.isEmpty(mNegative.mText) && (mNegativeId > 0);
		mNegative.mView.setVisibility(bEnable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View aView) {
		if (mListener != null) {
			switch (aView.getId()) {
			case R.id.dialog_btn_positive:
				mListener.onDialogClick(mPositiveId);
				break;
			case R.id.dialog_btn_negative:
				mListener.onDialogClick(mNegativeId);
				break;
			default:
				break;
			}
		}
		dismiss();
	}
}
