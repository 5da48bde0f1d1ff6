/*
 * Keeps only the bitmap; the context is ignored.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the share SDK (not served): the image to share.
 */
public class UMImage {

    public final Bitmap mBitmap;

    public UMImage(Context context, Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
