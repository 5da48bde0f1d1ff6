/*
 * Wraps a Umeng social share service for one activity. The constructor registers the WX and WX
 * circle platforms with a shared title, setShareImage attaches a decoded image file, and open
 * shows the share panel. generateScreenshot renders the view's root into a bitmap and scales it to
 * at most 320 px wide. It then draws a logo near the lower left and writes the result to a private
 * file, whose File can be passed to setShareImage.
 */
package com.ralreria.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lorrovan.mobi.R;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;

public class Shares {

    private final Activity mActivity;

    private final UMSocialService mController;

    public Shares(Activity activity) {
        this.mActivity = activity;
        mController = UMServiceFactory.getUMSocialService("com.umeng.share",
                RequestType.SOCIAL);
        String appId = "YOUR_WX_APP_ID";
        String appUrl = "http://share.example";
        // Both platform handlers receive the same app id and URL; only the title setter differs
        // between them.
        UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(
                mActivity, appId, appUrl);
        wxHandler.setWXTitle(mActivity.getString(R.string.share_choose_title));
        UMWXHandler wxCircleHandler = mController.getConfig()
                .supportWXCirclePlatform(mActivity, appId, appUrl);
        wxCircleHandler.setCircleTitle(mActivity
                .getString(R.string.share_choose_title));
    }

    public void setShareImage(File file) {
        // Decodes the whole file at its full size with no downsampling before wrapping it for
        // sharing.
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        mController.setShareImage(new UMImage(mActivity, bm));
    }

    public void open() {
        mController.openShare(mActivity, false);
    }

    public File generateScreenshot(View view) {
        File savePng = null;
        try {
            // Every call uses the same file in the app's private files directory, so each
            // screenshot overwrites the previous one.
            savePng = mActivity.getFileStreamPath("screenshot_tmp.png");
            // Captures the window's root view, not only the view passed in.
            view = view.getRootView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            if (bitmap != null) {
                try {
                    int maxWidth = 320;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Keeps the aspect ratio: a 720x1280 capture gives rate 2.25 and becomes
                    // 320x568, since 1280/2.25 = 568.9 truncates. Bitmaps 320 px wide or narrower
                    // keep their size.
                    if (width > maxWidth) {
                        float rate = width / ((float) maxWidth);
                        width = (int) (width / rate);
                        height = (int) (height / rate);
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                            true);
                    Bitmap flag = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.screenshot_logo);
                    Canvas canvas = new Canvas(bitmap);
                    // The logo's top-left corner sits 20 px from the left edge and 80 px above the
                    // bottom of the scaled bitmap.
                    canvas.drawBitmap(flag, 20, bitmap.getHeight() - 80, new Paint(Paint.ANTI_ALIAS_FLAG));
                    FileOutputStream out = new FileOutputStream(savePng);
                    // Encodes as JPEG at quality 50 into the file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            savePng = null;
        }
        return savePng;
    }
}
