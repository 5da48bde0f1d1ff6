/*
 * openShare writes the bitmap from setShareImage as JPEG to share.jpg in the cache and attaches
 * it; with no bitmap, or if writing fails, the chooser opens without it.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the share SDK's service (not served): instead of the SDK's share panel it hands
 * the image last set to the system's chooser (ACTION_SEND).
 */
public class UMSocialService {

    private final Config mConfig = new Config();

    private UMImage mImage;

    public Config getConfig() {
        return mConfig;
    }

    public void setShareImage(UMImage image) {
        mImage = image;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        if (mImage != null && mImage.mBitmap != null) {
            File file = new File(activity.getCacheDir(), "share.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                mImage.mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.startActivity(Intent.createChooser(send, mConfig.mHandler.mTitle));
    }

    /** The share targets; the last one set up gives the chooser its title. */
    public static class Config {

        UMWXHandler mHandler = new UMWXHandler();

        public UMWXHandler supportWXPlatform(Context context, String appId, String appUrl) {
            return mHandler = new UMWXHandler();
        }

        public UMWXHandler supportWXCirclePlatform(Context context, String appId, String appUrl) {
            return mHandler = new UMWXHandler();
        }
    }
}
