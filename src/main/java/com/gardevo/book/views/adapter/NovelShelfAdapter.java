/*
 * Deprecated adapter that shows a Novel list as NovelItemView rows, each given the same
 * wrap-content layout params. It keeps the caller's list reference and does not copy it, so
 * changes to that list appear on the next refresh. The Context is held weakly, and getView returns
 * null once it is gone.
 */
package com.gardevo.book.views.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.gardevo.book.cache.Novel;
import com.gardevo.book.views.NovelItemView;

import java.lang.ref.WeakReference;
import java.util.List;

@Deprecated
public class NovelShelfAdapter extends BaseAdapter {

    private WeakReference<Context> mContext;
    private List<Novel> mNovelList;
    private ViewGroup.LayoutParams mLayoutParams;
    
    public NovelShelfAdapter(Context aContext, List<Novel> aNovelList) {
        mContext = new WeakReference<Context>(aContext);
        mNovelList = aNovelList;
        // Wrap-content in both directions, rewrapped as AbsListView.LayoutParams for list
        // children; one instance is shared by every row.
        ViewGroup.MarginLayoutParams pParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParams = new AbsListView.LayoutParams(pParams);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mNovelList == null ? 0 : mNovelList.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position gives null, and getView passes that on to
        // setNovel.
        if (null != mNovelList && position >= 0 && position < mNovelList.size()) {
            return mNovelList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context pContext = mContext.get();
        NovelItemView aNovelItemView = null;
        if (null != pContext) {
            if (null == convertView) {
                aNovelItemView = new NovelItemView(pContext);
                aNovelItemView.setLayoutParams(mLayoutParams);
            } else {
                aNovelItemView = (NovelItemView)convertView;
            }
            aNovelItemView.setNovel((Novel)getItem(position));
        }
        return aNovelItemView;
    }
}
