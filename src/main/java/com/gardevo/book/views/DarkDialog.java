/*
 * Shows a dark-styled dialog with a caption, a message and up to two buttons. onCreate loads the
 * dark_dialog layout and binds its views into the components inherited from AppDialog, then
 * onClick reports the pressed button's id to the listener and closes the dialog.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardevo.book.R;

public final class DarkDialog extends AppDialog {

	public DarkDialog(Context aContext, AppDialog.OnClickListener aListener) {
		super(aContext, aListener);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		boolean bEnable;
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.dark_dialog);

		mCaption = getComponent(mCaption);
		mCaption.mView = (TextView) findViewById(R.id.dark_dialog_caption);

		mMessage = getComponent(mMessage);
		mMessage.mView = (TextView) findViewById(R.id.dark_dialog_message);

		mPositive = getComponent(mPositive);
		mPositive.mView = (TextView) findViewById(R.id.dark_dialog_btn_positive);
		mPositive.mView.setOnClickListener(this);

		mNegative = getComponent(mNegative);
		mNegative.mView = (TextView) findViewById(R.id.dark_dialog_btn_negative);
		mNegative.mView.setOnClickListener(this);

		// The negative button stays visible only when it has non-empty text and a positive id, so
		// a caption with id 0 still leaves it GONE.
		bEnable = ((mNegative.mText != null) && (mNegative.mText.length() > 0))
		        && (mNegativeId > 0);
		mNegative.mView.setVisibility(bEnable ? View.VISIBLE : View.GONE);

		// Runs only after every view is bound, since the components' mView fields are set just
		// above.
		updateUi();
	}

	@Override
	public void onClick(View aView) {
		if (mListener != null) {
			switch (aView.getId()) {
			case R.id.dark_dialog_btn_positive:
				mListener.onDialogClick(mPositiveId);
				break;
			case R.id.dark_dialog_btn_negative:
				mListener.onDialogClick(mNegativeId);
				break;
			default:
				break;
			}
		}
		// Dismisses on every click, even when no listener is set or the id matches neither button.
		dismiss();

	}

}
