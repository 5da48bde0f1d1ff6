/*
 * The chooser gets an empty text message and no title.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the feedback service SDK, which is not served: it hands the user to the system's
 * chooser for a text message instead of the service's own feedback screen.
 */
public class FeedbackAgent {

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    public void startFeedbackActivity() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        mContext.startActivity(Intent.createChooser(send, null));
    }
}
