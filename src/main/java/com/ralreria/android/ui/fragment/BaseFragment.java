package com.ralreria.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

import com.lorrovan.mobi.R;
import com.ralreria.android.cache.CacheManager;
import com.ralreria.android.cache.OnCacheListener;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.exception.CacheException;

/**
 * Base for fragments that load through CacheManager and switch between loading, error, empty and
 * content views.
 */
public abstract class BaseFragment extends Fragment implements OnCacheListener {
    private LocalBroadcastManager mLocalBroadcastManager;
    private CacheManager mCacheManager;

    private View mLoadingView;
    private View mErrorView;
    private ViewStub mEmptyViewStub;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both need getActivity(), so they exist only once this has run; subclasses must call
        // super.onCreate before using them.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mCacheManager = CacheManager.getInstance(getActivity());
    }

    /**
     * Sets some views for the current fragment.
     */
    protected void setupViews(LayoutInflater inflater, View rootView) {
        mLoadingView = rootView.findViewById(R.id.fullscreen_loading_root);
        mErrorView = rootView.findViewById(R.id.fullscreen_error_root);

        // Layouts without the error view get no retry handler; when it exists, it must contain
        // btn_retry.
        if (mErrorView != null) {
            mErrorView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress is shown before reloading so the error view does not stay up during
                    // the new request.
                    changeLoadingViewState(false);
                    setupData();
                }
            });
        }
    }

    /**
     * Fetches data and updates the display.
     */
    protected void setupData() {
    }

    /**
     * Subclass should return the views which need to be changed visibility when
     * call changeLoadingViewState.
     */
    public View[] getContentViews() {
        return null;
    }

    /**
     * Gets the empty view, inflating it from its ViewStub on first use. If it
     * can't be obtained, returns null.
     */
    public View getEmptyView() {
        if (mEmptyView == null && mEmptyViewStub != null) {
            mEmptyView = mEmptyViewStub.inflate();
        }
        return mEmptyView;
    }

    /**
     * Sets the given visibility on each non-null view.
     */
    public void changeViewState(int visibility, View... views) {
        // A null array, as the default getContentViews returns, and null entries are skipped, so
        // views a layout lacks need no checks.
        if (views != null) {
            for (View v : views) {
                if (v != null) {
                    v.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * If hideLoading is true, hides the progress, error and empty views and
     * shows the content views. If not, shows the progress view and hides the
     * others.
     */
    public void changeLoadingViewState(boolean hideLoading) {
        if (hideLoading) {
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mErrorView);
            // mEmptyView stays null until getEmptyView inflates it; changeViewState then skips it.
            changeViewState(View.GONE, mEmptyView);
            // What counts as content is defined by the subclass; with the default null nothing is
            // made visible.
            changeViewState(View.VISIBLE, getContentViews());
        }
        else {
            changeViewState(View.VISIBLE, mLoadingView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * If hideError is true, hides the error, progress and empty views and
     * shows the content views. If not, shows the error view and hides the
     * others.
     */
    public void changeErrorViewState(boolean hideError) {
        if (hideError) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.VISIBLE, getContentViews());
        }
        else {
            changeViewState(View.VISIBLE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * Same as changeEmptyViewState(hideEmptyView, false).
     */
    public void changeEmptyViewState(boolean hideEmptyView) {
        changeEmptyViewState(hideEmptyView, false);
    }

    /**
     * If hideEmptyView is true, hides the error and empty views and shows
     * either the content views (hideLoadingView true) or the progress view.
     * If not, shows the empty view and hides the others.
     */
    public void changeEmptyViewState(boolean hideEmptyView, boolean hideLoadingView) {
        if (hideEmptyView) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            if (hideLoadingView) {
                changeViewState(View.GONE, mLoadingView);
                changeViewState(View.VISIBLE, getContentViews());
            }
            else {
                changeViewState(View.VISIBLE, mLoadingView);
                changeViewState(View.GONE, getContentViews());
            }
        }
        else {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.VISIBLE, mEmptyView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * Return a LocalBroadcastManager instance for registering and unregistering
     * intent broadcast receiver.
     * 
     * @return LocalBroadcastManager instance.
     */
    public LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    /**
     * Returns an instance of CacheManager for registering and unregistering
     * cache manager.
     * 
     * @return CacheManager instance.
     */
    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * Default no-op; subclasses handle their own request ids and pass the rest here.
     */
    @Override
    public void onCacheSuccess(int requestId, RequestInfo request, Object data) {
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo request, CacheException exception) {
    }

    @Override
    public void onDestroy() {
        // mCacheManager is set in onCreate, so this relies on super.onCreate having run.
        mCacheManager.unregister(this);
        super.onDestroy();
    }

    /**
     * Clears backstack entries.
     */
    protected void clearBackStack(FragmentManager fm) {
        // popBackStackImmediate pops synchronously, so the count drops each pass and the loop
        // ends.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }
}
