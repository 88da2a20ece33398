package com.gardevo.book.features;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * List adapter of an AppRadioDialog. Subclasses build the rows and show the row at mPickIdx as
 * checked; -1 checks none.
 */
public abstract class RadioAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected List<String> mList;
	protected int mPickIdx = -1;

	public RadioAdapter(Context aContext) {
		mInflater = LayoutInflater.from(aContext);
	}

	public void setList(List<String> aList) {
		mList = aList;
		notifyDataSetChanged();
	}

	public void setPickIdx(int nIdx) {
		mPickIdx = nIdx;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (null == mList) ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return (null == mList) ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
