/*
 * Records one registration: the request, its notify ID, its listener and whether it should be
 * answered on the main looper. CacheManager writes the outcome into mResult just before dispatch.
 * Equality and hashing over the four final fields let a HashSet in CacheManager merge duplicate
 * registrations.
 */
package com.ralreria.android.cache;

import org.apache.http.util.LangUtils;

/**
 * 缓存通知类，每条请求均要对应唯一的一条通知类及其信息。正常情况下，你不应该直接使用该类。
 * 
 * @see CacheManager
 */
public final class CacheNote {

    final RequestInfo mInfo;

    final OnCacheListener mCacheListener;

    final int mNotifyID;

    /**
     * Set by CacheManager to the translated value or a CacheException right before the listener is
     * called; equals and hashCode ignore it.
     */
    Object mResult;

    /**
     * True when the registering thread had a looper; delivery then goes through the main-looper
     * handler.
     */
    final boolean mInUIThread;

    CacheNote(RequestInfo info, int notifyID, OnCacheListener listener, boolean inUIThread) {
        mInfo = info;
        mNotifyID = notifyID;
        mCacheListener = listener;
        mInUIThread = inUIThread;
    }

    /**
     * Anything that is not a CacheNote makes the cast throw, and that is caught as false. A null
     * argument passes the cast, then fails on request.mInfo, and is also caught as false.
     */
    @Override
    public boolean equals(Object object) {
        boolean ret = true;
        if (this != object) {
            try {
                CacheNote request = (CacheNote) object;
                if (!(LangUtils.equals(this.mInfo, request.mInfo))) {
                    ret = false;
                    return ret;
                }
                if (this.mNotifyID != request.mNotifyID) {
                    ret = false;
                    return ret;
                }
                if (this.mInUIThread != request.mInUIThread) {
                    ret = false;
                    return ret;
                }
                if (!(LangUtils.equals(this.mCacheListener, request.mCacheListener))) {
                    ret = false;
                    return ret;
                }
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, so equal notes hash alike and a HashSet keeps one.
        int ret = LangUtils.hashCode(LangUtils.HASH_SEED, mInfo);
        ret = LangUtils.hashCode(ret, mNotifyID);
        ret = LangUtils.hashCode(ret, mInUIThread);
        ret = LangUtils.hashCode(ret, mCacheListener);
        return ret;
    }

}
