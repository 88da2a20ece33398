package com.gardevo.book.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.features.RadioAdapter;

/**
 * Dialog with a caption and a list of options; a click checks the row and reports its index.
 */
public class AppRadioDialog extends AppDialog implements AdapterView.OnItemClickListener {

	public interface OnRadioSelectListener {
		void onRadioItemClick(int aIdx);
	}

	private OnRadioSelectListener mRadioListener;
	private RadioAdapter mAdapter;
	private ListView mListView;

	public AppRadioDialog(Context aContext, AppDialog.OnClickListener aListener) {
		super(aContext, aListener);
	}

	public void setProperty(int aTitleId) {
		mCaption = getComponent(mCaption);
		mCaption.mText = getContext().getString(aTitleId);
	}

	/**
	 * The adapter is used as it is; its data may be filled after this call.
	 */
	public void setRadioSelectListener(OnRadioSelectListener aListener, RadioAdapter aAdapter) {
		mRadioListener = aListener;
		mAdapter = aAdapter;
		if (mListView != null) {
			mListView.setAdapter(mAdapter);
		}
	}

	public void setSelection(int nIdx) {
		if (mAdapter != null) {
			mAdapter.setPickIdx(nIdx);
		}
		if (mListView != null) {
			mListView.setSelection(nIdx);
		}
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.app_radio_dialog);
		mCaption = getComponent(mCaption);
		mCaption.mView = (TextView) findViewById(R.id.radio_dialog_caption);
		mListView = (ListView) findViewById(R.id.radio_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void updateUi() {
		mCaption.mView.setText(mCaption.mText);
		mWinWidth = setAttributes();
	}

	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int nPosition, long nId) {
		mAdapter.setPickIdx(nPosition);
		if (mRadioListener != null) {
			mRadioListener.onRadioItemClick(nPosition);
		}
	}
}
