/*
 * Shows a list of exchange apps provided by ExchangeAppManager and opens a tapped app's link with
 * an ACTION_VIEW intent. onCreate wires the back view, the list and an empty SquareAppAdapter.
 * loadState then fills the adapter from the manager, so it must run after onCreate. The list is
 * reloaded only when the adapter is empty or the manager reports that a refresh is needed. Each
 * row is built by the adapter, which reuses recycled row views through a holder stored as the
 * view's tag.
 */
package com.gardevo.book.features;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.notification.ExAppItem;
import com.gardevo.book.notification.ExchangeAppManager;
import com.gardevo.book.views.MainSearchView;

import java.util.ArrayList;
import java.util.List;

public class AppSquarePage extends AppPage implements AdapterView.OnItemClickListener {
    private TextView mBackV;
    private ListView mListV;
    /**
     * Fetched once in loadState and kept; it also serves as the lock while the app list is copied
     * into the adapter.
     */
    private ExchangeAppManager mLocalExAppManager;
    private SquareAppAdapter mAppsAdapter;
    /**
     * Last list fetched from the manager; the adapter keeps its own copy of the items, so later
     * changes to this list are not shown.
     */
    private List<ExAppItem> mExAppList;
    private Context mContext;

    /**
     * Caches the three child views of one row so a recycled row skips repeated findViewById calls.
     */
    private class AppListViewHolder {
        ImageView mIconV;
        TextView mNameTV;
        TextView mDescTV;
    }
    
    public AppSquarePage() {
        super(R.layout.app_square);
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();

        mBackV = (TextView) findViewById(R.id.app_square_back);
        mBackV.setOnClickListener(this);

        mListV = (ListView) findViewById(R.id.app_list);

        // The adapter starts with no list, so getCount returns 0 and the first loadState always
        // loads data.
        mAppsAdapter = new SquareAppAdapter();

        mListV.setOnItemClickListener(this);

        // Kept for getView and loadState, which read mContext, so this assignment must happen
        // before either runs.
        mContext = getContext();

        initMenuItems();
    }

    @Override
    protected void loadState(Bundle aBundle) {
        super.loadState(aBundle);

        if (mLocalExAppManager == null) {
            mLocalExAppManager = ExchangeAppManager.getInstance(mContext);
        }

        // For example, with 5 items loaded and no refresh needed, the method returns early and
        // keeps the current list; with 0 items it always reloads.
        if (mAppsAdapter.getCount() > 0
            && !mLocalExAppManager.needingRefresh(0)) {
            return;
        }

        // Copying the list and attaching the adapter happen while holding the manager's monitor,
        // so code that locks the same instance cannot interleave with the copy.
        synchronized (mLocalExAppManager) {
            mExAppList = ExchangeAppManager.getInstance(mContext).getExApps();
            mAppsAdapter.setList(mExAppList);
            mListV.setAdapter(mAppsAdapter);
        }
    }

    @Override
    public void onClick(View aView) {
        if (aView == mBackV) {
            handleBack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position comes from the list and the adapter backs it, so it is within the adapter's
        // range.
        ExAppItem aApp = (ExAppItem) mAppsAdapter.getItem(position);
        String aUrl = "";

        if (aApp != null) {
            aUrl = aApp.getAppUrl();
        }

        if (!TextUtils.isEmpty(aUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(aUrl));
            // No activity may be able to handle the link; the tap then does nothing.
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    private class SquareAppAdapter extends BaseAdapter {
        private List<ExAppItem> inList;
        
        /**
         * Replaces the contents rather than the list object, creating it on first use; a null
         * aList throws from addAll.
         */
        public void setList(List<ExAppItem> aList) {
            if (inList == null) {
                inList = new ArrayList<ExAppItem>();
            }

            inList.clear();
            inList.addAll(aList);
        }
        
        @Override
        public int getCount() {
            return inList == null ? 0 : inList.size();
        }

        @Override
        public Object getItem(int position) {
            return inList == null ? null : inList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Position must be below getCount, otherwise get throws.
            ExAppItem aAppItem = inList.get(position);
            AppListViewHolder holder;
            // A null convertView means no row is available for reuse, so a new row is inflated and
            // its holder attached as the tag.
            if (convertView == null) {
                convertView = MainSearchView.inflate(getContext(), R.layout.app_square_item, null);
                
                holder = new AppListViewHolder();
                holder.mIconV = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.mNameTV = (TextView) convertView.findViewById(R.id.app_name);
                holder.mDescTV = (TextView) convertView.findViewById(R.id.app_desc);

                convertView.setTag(holder);
            } else {
                holder = (AppListViewHolder) convertView.getTag();
            }

            holder.mIconV.setImageBitmap(aAppItem.getBitmap(mContext));
            holder.mNameTV.setText(aAppItem.getName());
            holder.mDescTV.setText(aAppItem.getDesc());

            return convertView;
        }
    }
}
