/*
 * Footer view for a paged list with three display states: an animated spinner while the next page
 * loads, a message once there is nothing more, and an error message. Construction inflates the
 * layout and enters the loading state at once. Callers then change state through the perform
 * methods and read it back with isLoading and isLoadError. The spinner animation starts a short
 * moment after the view is attached to a window.
 */
package com.ralreria.android.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.liqucn.util.LQLog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrovan.mobi.R;

public class LoadingMoreView extends FrameLayout {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final static int STATUS_LOADING = 1;

    private final static int STATUS_LOAD_FINISH = 2;

    private final static int STATUS_LOAD_ERROR = 3;

    private ImageView mLoadViewImage;

    private TextView mLoadViewText;

    private View mLoadHackView;

    private AnimationDrawable mLoadingAnimDrawable;

    /**
     * Current state as one of the STATUS_ constants; only the perform methods set it, and
     * isLoading and isLoadError read it.
     */
    private int mLoadStatus;

    public LoadingMoreView(Context context) {
        super(context);
        initLoadingMoreView();
    }

    public LoadingMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingMoreView();
    }

    private void initLoadingMoreView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_loading_more,
                this);
        mLoadHackView = findViewById(R.id.load_more_hack);
        mLoadViewText = (TextView) findViewById(R.id.load_txt);
        mLoadViewImage = (ImageView) findViewById(R.id.load_imageview);
        // The cast requires the inflated layout to give load_imageview an AnimationDrawable; any
        // other drawable throws ClassCastException here.
        mLoadingAnimDrawable = (AnimationDrawable) mLoadViewImage
                .getDrawable();
        performLoading();
    }

    public void performLoadFinish(boolean hide) {
        LQLog.logD("performLoadFinish");
        // The guard makes repeated finish calls do nothing. For example, performLoadFinish(false)
        // followed by performLoadFinish(true) leaves the hack view visible, because the second
        // call is skipped.
        if (mLoadStatus != STATUS_LOAD_FINISH) {
            mLoadStatus = STATUS_LOAD_FINISH;
            mLoadViewText.setText(R.string.load_more_no);
            mLoadViewText.setVisibility(VISIBLE);
            mLoadViewImage.setVisibility(GONE);
            // Hiding is one-way: no method here makes mLoadHackView visible again, not even
            // performLoading.
            if (hide) {
                mLoadHackView.setVisibility(GONE);
            }
        }
    }

    public void performLoadFinish() {
        performLoadFinish(false);
    }

    public void performLoadError() {
        LQLog.logD("performLoadError");
        mLoadStatus = STATUS_LOAD_ERROR;
        mLoadViewText.setText(R.string.load_more_error);
        mLoadViewText.setVisibility(VISIBLE);
        mLoadViewImage.setVisibility(GONE);
    }

    public void performLoading() {
        LQLog.logD("performLoading");
        mLoadStatus = STATUS_LOADING;
        mLoadViewImage.setVisibility(VISIBLE);
        mLoadViewText.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Animation start is delayed 200 ms after attach. Nothing here stops the drawable, so it
        // keeps running while the image is hidden in the finish or error state.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                mLoadingAnimDrawable.start();
            }
        }, 200);
    }

    public boolean isLoadError() {
        return mLoadStatus == STATUS_LOAD_ERROR;
    }

    public boolean isLoading() {
        return mLoadStatus == STATUS_LOADING;
    }

}
