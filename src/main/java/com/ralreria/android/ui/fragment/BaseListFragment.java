/*
 * Base for fragments whose content is an EnhanceListView filled in pages. setupViews finds the
 * list and wires its load-more callback to setupData. getContentViews makes the list the view that
 * the base class shows or hides. Icon-load results pass through mBaseHandler, so the adapter is
 * refreshed only when the list is not scrolling.
 */
package com.ralreria.android.ui.fragment;

import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.SafeHandler;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.lorrovan.mobi.R;
import com.ralreria.android.cache.ImageCache;
import com.ralreria.android.ui.util.UIConstants;
import com.ralreria.android.ui.view.EnhanceListView;
import com.ralreria.android.ui.view.LoadingMoreView;

public abstract class BaseListFragment extends BaseFragment {
    private EnhanceListView mListView;

    // Refreshes the adapter once the list stops scrolling.
    protected SafeHandler mBaseHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UIConstants.MSG_ICON_READY:
                    // While scrolling, any pending copy is removed and one delayed message is
                    // posted. The refresh is retried after TIME_LIST_REFRESH_DELAY, and only one
                    // message stays queued.
                    if (mListView.isScroll()) {
                        removeMessages(UIConstants.MSG_ICON_READY);
                        sendEmptyMessageDelayed(UIConstants.MSG_ICON_READY, UIConstants.TIME_LIST_REFRESH_DELAY);
                    }
                    else {
                        // Checked for null because the abstract getAdapter makes no promise of a
                        // non-null result.
                        if (getAdapter() != null) {
                            getAdapter().notifyDataSetChanged();
                        }
                    }
                    break;
                // Same deferral as MSG_ICON_READY for a second message code.
                case UIConstants.MSG_DOWNLOAD_COMPLETE:
                    if (mListView.isScroll()) {
                        removeMessages(UIConstants.MSG_DOWNLOAD_COMPLETE);
                        sendEmptyMessageDelayed(UIConstants.MSG_DOWNLOAD_COMPLETE, UIConstants.TIME_LIST_REFRESH_DELAY);
                    }
                    else {
                        if (getAdapter() != null) {
                            getAdapter().notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    protected final ImageCache.OnIconLoadCompleteListener mIconLoadCompleteListener = new ImageCache.OnIconLoadCompleteListener() {
        @Override
        public void onLoadComplete(String url, boolean isSuccess, Drawable result) {
            if (isSuccess) {
                // Coalesces refreshes: ten icons that finish before the handler runs post one
                // message and cause one notifyDataSetChanged.
                if (!mBaseHandler.hasMessages(UIConstants.MSG_ICON_READY)) {
                    mBaseHandler.sendEmptyMessage(UIConstants.MSG_ICON_READY);
                }
            }
            else {
                // A failed load triggers no refresh; only its URL is logged.
                LQLog.logD("icon drawable load failure: " + url);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets some views for the current fragment.
     */
    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mListView = (EnhanceListView) rootView.findViewById(R.id.list);
        // A layout without R.id.list leaves mListView null and gets no load-more callback.
        if (mListView != null) {
            mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    setupData();
                }
            });
        }
    }

    /**
     * Gets the ArrayAdapter.
     */
    public abstract ArrayAdapter getAdapter();

    /**
     * Gets the listview.
     */
    public EnhanceListView getListView() {
        return mListView;
    }

    @Override
    public View[] getContentViews() {
        // The base class's loading, error and empty toggles show or hide this list as the content.
        return new View[] { mListView };
    }

    public boolean isListScroll() {
        return mListView.isScroll();
    }
}
