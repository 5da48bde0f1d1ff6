/*
 * A Handler whose message dispatch catches exceptions and logs them together with the message's
 * what code.
 */
package android.liqucn.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 不会因处理消息时的异常而崩溃的Handler：异常只记录日志。
 */
public class SafeHandler extends Handler {

    /**
     * Bound to the looper of the creating thread.
     */
    public SafeHandler() {
        super();
    }

    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    /**
     * An exception thrown by the callback or handleMessage is logged and the message dropped, so
     * the looper goes on with the next one.
     */
    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            // Only Exception is caught. An Error still reaches the looper and ends its thread.
            LQLog.logE("handle message " + msg.what + " error", e);
        }
    }

}
