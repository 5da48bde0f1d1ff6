/*
 * List row showing an app's icon, name and size with a download button; clicking the button starts
 * a download of the bound app's URL. setData binds an App and must run before any click, since the
 * click handler reads the bound item. Icon display goes through the inherited setIcon, which uses
 * the image cache or falls back to the supplied default icon.
 */
package com.ralreria.android.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrovan.mobi.R;
import com.lorrovan.mobi.Util;
import com.ralreria.android.cache.ImageCache;
import com.ralreria.android.model.App;
import com.ralreria.android.ui.view.CycleProgressButton;

public class AppItemView extends BaseIconItemView {

    private ImageView mIconImageView;

    private TextView mTitleTextView;

    private TextView mSizeTextView;

    private TextView mOperateTextView;

    private CycleProgressButton mOperateButton;

    private App mItem;

    public AppItemView(Context context) {
        super(context);
        initAppItemView();
    }

    private void initAppItemView() {
        LayoutInflater.from(getContext()).inflate(R.layout.app_item, this);
        mIconImageView = (ImageView) findViewById(R.id.icon);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mSizeTextView = (TextView) findViewById(R.id.size);
        mOperateTextView = (TextView) findViewById(R.id.operation_text);
        mOperateButton = (CycleProgressButton) findViewById(R.id.operation_button);
        mOperateButton
                .setInnerDrawable(R.drawable.btn_cycle_progress_inner_selector);
        // Field initializers run before this constructor body continues after super, so the
        // listener is already non-null when it is attached here.
        mOperateButton.setOnClickListener(mOnDownloadClickListener);
    }

    public void setData(App app, Drawable defaultIcon,
            ImageCache.OnIconLoadCompleteListener iconListener) {
        this.mItem = app;
        setIcon(app.mIconUrl, mIconImageView, defaultIcon, iconListener);
        mTitleTextView.setText(app.mName);
        mSizeTextView.setText(app.mSize);
        // setData always sets the button to the download label and icon, whatever state the app is
        // in.
        mOperateTextView.setText(R.string.btn_download);
        mOperateButton.setIconResource(R.drawable.ic_btn_list_download);
    }

    protected OnClickListener mOnDownloadClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // mItem is null until setData runs, so a click before binding throws
            // NullPointerException.
            Util.startDownload(mItem.mDownloadUrl);
        }
    };
}
