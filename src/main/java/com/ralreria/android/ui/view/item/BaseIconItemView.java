/*
 * Base for list rows that show an icon through an image cache. setIcon tries a cached drawable
 * first, then a local icon file, then a URL lookup in the cache with a listener. It shows the
 * default icon while nothing is available. GetImageFileTask is a background thread that looks up
 * an App's cached icon file and stores it on the item for later setIcon calls.
 */
package com.ralreria.android.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralreria.android.cache.ImageCache;
import com.ralreria.android.model.App;
import com.ralreria.android.model.IItem;

import java.io.File;

public class BaseIconItemView extends RelativeLayout {

    public BaseIconItemView(Context context) {
        super(context);
    }

    public BaseIconItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseIconItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Handles App items only; any other IItem is left untouched. mIconFile is written only when
     * the file exists, so a missing file keeps any earlier value.
     */
    static class GetImageFileTask extends Thread {

        private IItem mItem;

        private Context mContext;

        GetImageFileTask(Context context, IItem item) {
            this.mContext = context;
            this.mItem = item;
        }

        @Override
        public void run() {
            if (mItem instanceof App) {
                App item = (App) mItem;
                File iconFile = ImageCache.getImageFile(mContext,
                        item.mIconUrl);
                if (iconFile != null && iconFile.exists()) {
                    item.mIconFile = iconFile;
                }
            }
        }
    }

    protected void setIcon(String url, ImageView iconImageView,
            Drawable defaultIcon, ImageCache.OnIconLoadCompleteListener iconListener) {
        setIcon(url, iconImageView, defaultIcon, null, iconListener);
    }

    /**
     * Returns true when the shown icon comes from the cache rather than from a local file. That
     * means a cached drawable with no usable file, or a drawable the URL lookup returned at once.
     * Showing the file or the default icon returns false.
     */
    protected boolean setIcon(String url, ImageView iconImageView,
            Drawable defaultIcon, File iconFile,
            ImageCache.OnIconLoadCompleteListener iconListener) {
        boolean hasNewLoaded = false;
        Drawable d = ImageCache.get(url);
        if (d == null) {
            if (iconFile != null && iconFile.exists()) {
                // With no cached drawable, an existing file is shown directly and the URL lookup
                // is skipped entirely.
                iconImageView.setImageURI(Uri.fromFile(iconFile));
            } else {
                // iconListener goes to the cache together with the URL; if this returns null, the
                // default icon is shown for now.
                d = ImageCache.get(getContext().getApplicationContext(), url,
                        iconListener, true);
                if (d == null) {
                    iconImageView.setImageDrawable(defaultIcon);
                } else {
                    iconImageView.setImageDrawable(d);
                    hasNewLoaded = true;
                }
            }
        } else {
            iconImageView.setImageDrawable(d);
            // A cached drawable is shown even when a file exists; the flag is set only when no
            // existing file backs it.
            if (iconFile == null || !iconFile.exists()) {
                hasNewLoaded = true;
            }
        }
        return hasNewLoaded;
    }
}
