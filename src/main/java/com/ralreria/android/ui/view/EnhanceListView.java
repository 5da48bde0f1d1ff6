/*
 * A ListView that adds a load-more footer and calls a load-more listener when scrolling comes to
 * rest near the end of the list. It registers itself as the real scroll listener and passes every
 * event on to the listener given to setOnScrollListener, so callers still receive scroll events.
 * The perform methods set the footer's state, which gates the automatic call; a click on the
 * footer after an error switches it back to loading and calls the listener again.
 */
package com.ralreria.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class EnhanceListView extends ListView implements AbsListView.OnScrollListener {
	private LoadingMoreView mLoadMoreView;
	private LoadingMoreView.OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;

	private boolean mIsScroll;

	public EnhanceListView(Context context) {
		this(context, null);
	}

	public EnhanceListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EnhanceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 默认加入LoadingMoreView
		initEnhanceListView(true);
	}

	/**
	 * Adding the footer here, in the constructor, places it before any adapter can be set.
	 */
	private void initEnhanceListView(boolean addLoadMoreView){
		if(addLoadMoreView){
			mLoadMoreView = new LoadingMoreView(getContext());
			mLoadMoreView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mLoadMoreView.isLoadError()){
						mLoadMoreView.performLoading();
						if(mOnLoadMoreListener != null){
							mOnLoadMoreListener.onLoadMore();
						}
					}
				}
			});
			EnhanceListView.this.addFooterView(mLoadMoreView);
		}
		// super is used because this class's own setOnScrollListener only stores the caller's
		// listener.
		super.setOnScrollListener(this);
	}
	
	public View getLoadMoreView(){
		return mLoadMoreView;
	}
	
	public void performLoading(){
		if(mLoadMoreView != null){
			mLoadMoreView.performLoading();
		}
	}
	
	public void performLoadError(){
		if(mLoadMoreView != null){
			mLoadMoreView.performLoadError();
		}
	}
	
	public void performLoadFinish(){
		if(mLoadMoreView != null){
			mLoadMoreView.performLoadFinish();
		}
	}
	
	public void performLoadFinish(boolean hideView){
		if(mLoadMoreView != null){
			mLoadMoreView.performLoadFinish(hideView);
		}
	}
	
	public void setOnLoadMoreListener(LoadingMoreView.OnLoadMoreListener listener) {
		this.mOnLoadMoreListener = listener;
	}

	/**
	 * Stores the listener instead of installing it, so this view keeps receiving scroll events and
	 * forwards them.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// True during touch scrolling and flings, false only at rest; isScroll reports it.
		if(scrollState != SCROLL_STATE_IDLE)
			mIsScroll=true;
		else
			mIsScroll=false;
		int firstPos = view.getFirstVisiblePosition();
		int count = view.getChildCount();
		// Requires an adapter. The adapter count includes the footer. Load-more fires once per
		// gesture, when the list comes to rest with the last visible position within 4 of the end,
		// and only while the footer is loading: after an error a click on it retries, after finish
		// there is nothing left. Example: 21 items, first 10, 8 children: 18 ≥ 17.
		if (scrollState == SCROLL_STATE_IDLE && (mLoadMoreView == null || mLoadMoreView.isLoading())
				&& ((firstPos + count) >= view.getAdapter().getCount() - 4)) {
			if (mOnLoadMoreListener != null) {
				mOnLoadMoreListener.onLoadMore();
			}
		}
		// The caller's listener is called after the load-more check.
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	public boolean isScroll(){
		return mIsScroll;
	}

}
