/*
 * Binds a list of Novel entries to rows inflated from the novelitem layout, storing each row's
 * child views in a NovelItemViewHolder kept as the view tag so recycled rows skip the lookups.
 * setList copies entries into the adapter's own list, and getView reads them by position and fills
 * in name, author, category, source, status and update text. Each holder also keeps the Novel it
 * shows, which onItemClick reads back from the clicked row's tag and passes to the registered
 * AdapterGuarder after hiding the soft keyboard. Cover bitmaps come from the CoverProvider
 * singleton, keyed by novel id and cover path.
 */
package com.gardevo.book.views.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CoverProvider;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.views.MainMarketView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NovelAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	/**
	 * Receives row clicks; while it is null, onItemClick does nothing.
	 */
	private AdapterGuarder mGuarder;
	private List<Novel> mList;
	/**
	 * Held weakly so the adapter does not keep the Context alive; once it is cleared, getView
	 * returns convertView as passed in, which can be null.
	 */
	private WeakReference<Context> mContext;
	
	public void setGuarder(AdapterGuarder aGuarder){
		mGuarder = aGuarder;
	}

	/**
	 * The backing list is created only together with the context reference.
	 */
	public NovelAdapter(Context context) {
		if (null != context) {
			mContext = new WeakReference<Context>(context);
			mList = new ArrayList<Novel>();
		}
	}
	
	/**
	 * Entries are copied, so later changes to the caller's list do not reach the adapter, and null
	 * leaves it empty. Observers are not notified here, so the caller has to do that to refresh
	 * the view.
	 */
	public void setList(List<Novel> aListData){
		mList.clear();
		if (null != aListData) {
			mList.addAll(aListData);
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Context pContext = mContext.get();
        if (null != pContext) {
            NovelItemViewHolder aViewHolder;
            // A new row gets its holder attached as the tag; a recycled row already carries one
            // and reads it back.
            if (null == convertView) {
                convertView = MainMarketView.inflate(pContext, R.layout.novelitem, null);
                aViewHolder = new NovelItemViewHolder();

                aViewHolder.mNovelCoverView 		= (ImageView) convertView.findViewById(R.id.cover);
                aViewHolder.mNovelCoverNameView 	= (TextView) convertView.findViewById(R.id.cover_novel_name);
                aViewHolder.mNovelCoverAuthorView 	= (TextView) convertView.findViewById(R.id.cover_novel_author);
                aViewHolder.mNameView 				= (TextView) convertView.findViewById(R.id.novelname);
                aViewHolder.mAuthorView 			= (TextView) convertView.findViewById(R.id.author);
                aViewHolder.mTypeLabelV 			= (TextView) convertView.findViewById(R.id.type_label);
                aViewHolder.mTypeView 				= (TextView) convertView.findViewById(R.id.type);
                aViewHolder.mSourceView 			= (TextView) convertView.findViewById(R.id.source);
                aViewHolder.mUpdateStatusView 		= (TextView) convertView.findViewById(R.id.update_status);
                aViewHolder.mLastupdateView 		= (TextView) convertView.findViewById(R.id.lastupdate);
                
                convertView.setTag(aViewHolder);
            } else {
                aViewHolder = (NovelItemViewHolder) convertView.getTag();
            }

            Novel aNovel = mList.get(position);

            // The cover overlay texts are made visible on every bind because a recycled row may
            // have had them hidden at the end of a previous bind.
            aViewHolder.mNovelCoverNameView.setText(aNovel.mName);
            aViewHolder.mNovelCoverNameView.setVisibility(View.VISIBLE);
            aViewHolder.mNovelCoverAuthorView.setText(aNovel.mAuthor);
            aViewHolder.mNovelCoverAuthorView.setVisibility(View.VISIBLE);

            // The name is inserted by replacing the "V0" placeholder in the novel_name string.
            aViewHolder.mNameView.setText(pContext.getString(R.string.novel_name).replace("V0", aNovel.mName));
            aViewHolder.mAuthorView.setText(aNovel.mAuthor);
            // The category label and its value are shown or hidden together, and hidden for a null
            // or empty category.
            if (null != aNovel.mCategory && aNovel.mCategory.length() > 0) {
                aViewHolder.mTypeLabelV.setVisibility(View.VISIBLE);
                aViewHolder.mTypeView.setVisibility(View.VISIBLE);
                aViewHolder.mTypeView.setText(aNovel.mCategory);
            } else {
                aViewHolder.mTypeLabelV.setVisibility(View.GONE);
                aViewHolder.mTypeView.setVisibility(View.GONE);
            }
            aViewHolder.mSourceView.setText(aNovel.mPreferSourceName);
            // Status 1 shows update_finished; every other value shows lastupdate.
            if (1 == aNovel.mStatus) {
                aViewHolder.mUpdateStatusView.setText(R.string.update_finished);
            } else {
                aViewHolder.mUpdateStatusView.setText(R.string.lastupdate);
            }
            String strUpdateTime = aNovel.mLastUpdateTime;
            // nPos ends up as the index of the first space, and a value above zero keeps the text
            // before it. With "A B" the row starts with "A " before the chapter count; null, no
            // space, a leading space or the epoch-start marker below give just the count.
            int nPos = 0;
            if (null != strUpdateTime) {
                nPos = strUpdateTime.indexOf(" ");
            }
            if (null == strUpdateTime) {
            	nPos = 0;
            } else if (strUpdateTime.contains("1970-01-01")) {
				nPos = 0;
			} 
            // update_num is formatted with the total chapter count.
            String updateInfo = ((nPos > 0) ? strUpdateTime.substring(0, nPos) + " " : "") + mContext.get().getString(R.string.update_num, aNovel.mTotalChapterCount);
            aViewHolder.mLastupdateView.setText(updateInfo);
            // Kept so onItemClick can return the exact Novel bound to this row.
            aViewHolder.mNovel = aNovel;
            
            Bitmap pCover = CoverProvider.getInstance().getCover(aNovel.mId, aNovel.mCoverPath);
            aViewHolder.mNovelCoverView.setImageBitmap(pCover);
            
            CoverProvider.TStatus coverStatus = CoverProvider.getInstance().getCoverStatus(aNovel.mId);
            // The overlay stays visible unless the novel has a cover path and the provider reports
            // it as ECached.
            if(!TextUtils.isEmpty(aNovel.mCoverPath) && coverStatus == CoverProvider.TStatus.ECached) {
                aViewHolder.mNovelCoverNameView.setVisibility(View.INVISIBLE);
                aViewHolder.mNovelCoverAuthorView.setVisibility(View.INVISIBLE);
            }
        }
        
        return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (null != mGuarder) {
			Object pObject = view.getTag();
			// The tag check limits clicks to rows built by getView.
			if (null != pObject && pObject instanceof NovelItemViewHolder) {
				 // The keyboard is hidden before the callback runs.
				 hideSoftKeyBoard(view);
				NovelItemViewHolder aHolder = (NovelItemViewHolder)pObject;
				if (null != aHolder) {
					mGuarder.onNovelItemClick(aHolder.mNovel);
				}
			}
		}
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the base class.
		if (null != observer) {
			super.unregisterDataSetObserver(observer);	
		}
	}
	
	/**
	 * Uses the clicked view's window token, with HIDE_NOT_ALWAYS as the hide flag.
	 */
	private void hideSoftKeyBoard(View aView) {
		InputMethodManager imm = (InputMethodManager) mContext.get().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public interface AdapterGuarder{
		public void onNovelItemClick(Novel aNovel);
	}
	
	/**
	 * Decodes the whole array; an empty array returns null without decoding, and BitmapFactory
	 * also returns null for bytes it cannot decode.
	 */
	public static Bitmap Bytes2Bimap(byte[] b) {
	     if (b.length != 0) {
	         return BitmapFactory.decodeByteArray(b, 0, b.length);
	     }
	     else {
	         return null;
	     }
	}
	
	/**
	 * Non-static inner class holding one row's child views and the Novel bound to it.
	 */
	public class NovelItemViewHolder {
        ImageView mNovelCoverView;
        TextView mNovelCoverNameView; 
        TextView mNovelCoverAuthorView; 
        TextView mNameView;
        TextView mAuthorView;
        TextView mTypeLabelV;
        TextView mTypeView;
        TextView mSourceView;
        TextView mUpdateStatusView;
        TextView mLastupdateView;
        Novel mNovel;
    }
}
