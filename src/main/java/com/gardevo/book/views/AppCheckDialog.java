/*
 * Confirmation dialog built on AppDialog that adds a checkbox below the caption, message and two
 * buttons. setProperty stores the checkbox's string id before passing the other ids to the parent.
 * onCreate inflates the layout, binds each component to its TextView and labels the checkbox. A
 * button click passes that button's id to the listener and dismisses. IgnoreHint reports whether
 * the box is ticked.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardevo.book.R;

public class AppCheckDialog extends AppDialog {
	
	/**
	 * Read in onCreate, so setProperty must be called before the dialog is first shown.
	 */
	private int mHintStrId;

	private CheckBox mAgreeBtn;

	public AppCheckDialog(Context aContext, AppDialog.OnClickListener aListener) {
		super(aContext, aListener);
	}

	public void setProperty(int aCaptionId, int aMessageId,
			int aPostiveTextId, int aNegativeTextId,int aHintStrId) {
		mHintStrId = aHintStrId;
		super.setProperty(aCaptionId, aMessageId, aPostiveTextId, aNegativeTextId);
	}
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
	    super.onCreate(aSavedInstanceState);
	    setContentView(R.layout.app_check_dialog);
	    // Each component is obtained, then bound to its view in this layout. Both buttons route
	    // clicks to onClick.
	    mCaption = getComponent(mCaption);
	    mCaption.mView = (TextView) findViewById(R.id.check_dialog_caption);
	    mMessage = getComponent(mMessage);
	    mMessage.mView = (TextView) findViewById(R.id.check_dialog_message);
	    mPositive = getComponent(mPositive);
	    mPositive.mView = (TextView) findViewById(R.id.check_dialog_btn_positive);
	    mPositive.mView.setOnClickListener(this);
	    mNegative = getComponent(mNegative);
	    mNegative.mView = (TextView) findViewById(R.id.check_dialog_btn_negative);
	    mNegative.mView.setOnClickListener(this);
	    
	    mAgreeBtn = (CheckBox)findViewById(R.id.sync_to_setting);
	    mAgreeBtn.setText(mHintStrId);
	    updateUi();
	}
	

	@Override
	protected void updateUi() {
	    // Pushes each component's stored text into its view.
	    Component[] aComponents = new Component[] {mCaption, mMessage, mPositive,
	    		mNegative,
	            };
	    for (int nIdx = 0; nIdx < aComponents.length; nIdx++) {
	        Component pComponent = aComponents[nIdx];
	        pComponent.mView.setText(pComponent.mText);
	    }
	    super.setAttributes();
	    // The width returned by setAttributes is kept and used to lay out the buttons.
	    mWinWidth = super.setAttributes();
	    super.initButtons(mWinWidth);
	}

	/**
	 * Every click dismisses the dialog, even with no listener or an unmatched view id.
	 */
	public void onClick(View v) {
		if (mListener != null) {
			int nId = v.getId();
			switch (nId) {
			case R.id.check_dialog_btn_positive:
				mListener.onDialogClick(mPositiveId);
				break;
			case R.id.check_dialog_btn_negative:
				mListener.onDialogClick(mNegativeId);
				break;
			}
		}
		dismiss();
	}

	/**
	 * Valid only after onCreate; before that mAgreeBtn is null.
	 */
	public boolean IgnoreHint() {
		return mAgreeBtn.isChecked();
	}

}
