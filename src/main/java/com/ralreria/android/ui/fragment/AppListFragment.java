/*
 * Loads a paged list of apps and appends each page to the list shown. onCreate reads the arguments
 * and builds the adapter, and onCreateView sets up the views in the loading state.
 * onActivityCreated then requests the first page through the CacheManager; the list's load-more
 * callback and the error view's retry button call setupData again. mIsLoading and mReachEnd guard
 * setupData, and each response supplies the URL of the next page.
 */
package com.ralreria.android.ui.fragment;

import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorrovan.mobi.R;
import com.lorrovan.mobi.api.ApiRequest;
import com.lorrovan.mobi.api.ApiResponse;
import com.ralreria.android.MarketConstants;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.exception.CacheException;
import com.ralreria.android.model.AppListWrapper;
import com.ralreria.android.model.IItem;
import com.ralreria.android.ui.adapter.AppListAdapter;
import com.ralreria.android.ui.util.UIConstants;

import java.util.ArrayList;
import java.util.List;

public class AppListFragment extends BaseListFragment {
    private AppListAdapter mAdapter;
    private String mUrl;
    private int mType;
    protected String mMoreUrl;
    protected volatile boolean mIsLoading;
    protected volatile boolean mReachEnd;
    private int mId;

    protected List<IItem> mAppList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFromArguments(getArguments());
        // The first request uses the argument URL, which is left null for any type other than
        // TYPE_CATEGORY. Each successful response then replaces mMoreUrl with its next-page URL.
        mMoreUrl = mUrl;
        mAppList = new ArrayList<IItem>();
        mAdapter = new AppListAdapter(getActivity(), mAppList, mIconLoadCompleteListener);
    }

    private void loadFromArguments(Bundle arguments) {
        // -1 when the extra is missing; other types read nothing further.
        mType = arguments.getInt(MarketConstants.EXTRA_TYPE, -1);
        if (mType == UIConstants.TYPE_CATEGORY) {
            mUrl = arguments.getString(MarketConstants.EXTRA_URL);
            if (StringUtil.isEmpty(mUrl)) {
                getActivity().finish();
            }
        }
        else if (mType == UIConstants.TYPE_TAG_APP) {
            mId = arguments.getInt(MarketConstants.EXTRA_ID, -1);
            if (mId == -1) {
                getActivity().finish();
            }
        }
    }

    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, view);
        return view;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        getListView().setAdapter(mAdapter);
        // Starts in the full-screen loading state, with the list hidden until the first page
        // arrives.
        changeLoadingViewState(false);
    }

    @Override
    protected void setupData() {
        // Returns at once while a request is in flight or after the last page, so repeated
        // load-more callbacks send no duplicate requests.
        if (!mReachEnd && !mIsLoading) {
            mIsLoading = true;
            RequestInfo request = ApiRequest.getAppListRequest(mMoreUrl);
            if (request != null) {
                getListView().performLoading();
                getCacheManager().register(UIConstants.REQUEST_ID_LIST, request, this);
            }
            else {
                // Clears the flag when no request could be built, so a later call can try again.
                mIsLoading = false;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object response) {
        if (requestId == UIConstants.REQUEST_ID_LIST) {
            final AppListWrapper appListWrapper = ApiResponse.getAppList((String) response);
            // An unparseable response is handled like a failed request. It shows the full-screen
            // error when no app is shown yet, and the list's footer error otherwise.
            if (appListWrapper == null) {
                if (mAppList.size() == 0) {
                    changeErrorViewState(false);
                }
                else {
                    getListView().performLoadError();
                }
                mIsLoading = false;
            }
            else {
                // The first page shows the content even when it holds no apps; later pages change
                // the list only when they add items.
                if (mAppList.size() == 0) {
                    if (appListWrapper.mAppList != null) {
                        mAppList.addAll(appListWrapper.mAppList);
                        mAdapter.notifyDataSetChanged();
                    }
                    changeLoadingViewState(true);
                }
                else if (appListWrapper.mAppList != null && appListWrapper.mAppList.size() > 0) {
                    mAppList.addAll(appListWrapper.mAppList);
                    mAdapter.notifyDataSetChanged();
                }

                mIsLoading = false;
                mMoreUrl = appListWrapper.mMoreUrl;
                // An empty next-page URL ends paging. For example, a page with 20 apps and no next
                // URL shows those apps and sets mReachEnd, and every later setupData call then
                // sends nothing.
                if (StringUtil.isEmpty(mMoreUrl)) {
                    mReachEnd = true;
                    getListView().performLoadFinish();
                }
            }
        }
        else {
            super.onCacheSuccess(requestId, requestInfo, response);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        if (requestId == UIConstants.REQUEST_ID_LIST) {
            // The full-screen error offers the base class's retry button, which shows loading
            // again and calls setupData.
            if (mAppList.size() == 0) {
                changeErrorViewState(false);
            }
            else {
                getListView().performLoadError();
            }
            mIsLoading = false;
        }
        else {
            super.onCacheFailed(requestId, requestInfo, error);
        }
    }
}
