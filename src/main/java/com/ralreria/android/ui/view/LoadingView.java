/*
 * Vertical, centered loading indicator built in code: an animated image above a text label. The
 * attribute-set constructor loads the default text, the animation and a density-scaled gap before
 * building the children. The context-only constructor builds them with those fields still null and
 * zero. The animation is started after window attach and again whenever the window gains focus. A
 * caller may swap the drawable or recolor the text afterwards.
 */
package com.ralreria.android.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.liqucn.util.DeviceUtil;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrovan.mobi.R;

public class LoadingView extends LinearLayout {

    private ImageView mImageView;

    private TextView mTextView;

    private AnimationDrawable mLoadingAnimDrawable;

    private CharSequence mLoadingText;

    private int mDrawablePadding;

    public LoadingView(Context context) {
        // Skips the defaults, so the image is empty, the label has no text and there is no top
        // margin until setLoadingDrawable is called.
        super(context);
        initLoadingView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingText = getContext().getString(R.string.loading);
        mLoadingAnimDrawable = (AnimationDrawable) getContext().getResources()
                .getDrawable(R.anim.loading_small);
        // Scales 5 by the value getScreenDensity returns. A value of 2.0 gives a 10 px top margin;
        // 1.5 gives 7, because the cast truncates 7.5.
        mDrawablePadding = (int) (DeviceUtil.getScreenDensity(getContext()) * 5);
        initLoadingView();
    }

    private void initLoadingView() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        mImageView = new ImageView(getContext());
        mImageView.setImageDrawable(mLoadingAnimDrawable);
        addView(mImageView);
        mTextView = new TextView(getContext());
        mTextView.setText(mLoadingText);
        mTextView.setTextSize(16.0f);
        LinearLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = mDrawablePadding;
        mTextView.setLayoutParams(params);
        addView(mTextView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // The null check covers the context-only constructor, which leaves the drawable null.
            if (mLoadingAnimDrawable != null) {
                mLoadingAnimDrawable.start();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mLoadingAnimDrawable != null) {
                    mLoadingAnimDrawable.start();
                }
            }
        }, 200);
    }

    /**
     * Replaces the drawable on the existing image view. The new one is not started here but on the
     * next focus gain or attach.
     */
    public void setLoadingDrawable(AnimationDrawable drawable) {
        mLoadingAnimDrawable = drawable;
        mImageView.setImageDrawable(mLoadingAnimDrawable);
    }

    public void setLoadingTextColor(int color) {
        mTextView.setTextColor(color);
    }

}
