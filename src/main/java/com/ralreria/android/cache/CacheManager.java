/*
 * Keeps one shared instance that answers resource requests either from a cache file or from a
 * download, and hands results to listeners. Registrations and unregistrations go onto a priority
 * queue, and one background worker thread drains it. For a network request, the worker either
 * answers straight from an existing cache file or adds the listener's note to the set for that
 * RequestInfo and joins or starts the one DownloadTask for it. When the download reports back
 * through onDownloadSuccess or onDownloadFailed, every waiting note in that set is answered and
 * the entries are dropped. Each result passes through the IDataTranslator, then goes to the main
 * looper or runs inline.
 */
package com.ralreria.android.cache;

import android.content.Context;
import android.liqucn.util.FileUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.ralreria.android.cache.exception.CacheException;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Cache manager. Serves cached files when available, otherwise schedules downloads,
 * and dispatches the results to the registered {@link OnCacheListener}s.
 * 
 * @see CacheNote
 * @see ThreadManager
 */
public class CacheManager {
    
    /**
     * 默认的请求通知ID,主要给{@link CacheManager#unregister(OnCacheListener)}使用
     */
    private final static int  REQUEST_ID_IMPOSSIBLE  = -55536;
    /**
     * Lower-cased schemes that go through the cache or download path; a URL with any other scheme
     * is answered at once with its parsed Uri.
     */
    private final static HashSet<String> sNetworkScheme = new HashSet<String>();

    /**
     * Maps each ResType to a priority index that sComparator reads; the queue hands out smaller
     * indexes first.
     */
    private static HashMap<ResType, Integer> sTypeMap = ThreadManager.sTypeMap;

    /**
     * Runs callbacks on the main looper, for notes registered with mInUIThread set.
     */
    final class CallbackHandler extends Handler {

        /**
         * Runs on the main thread and only forwards to the same dispatch that the inline path
         * uses.
         */
        @Override
        public void handleMessage(Message msg) {
            handleCallBackMsg(msg);
        }

        /**
         * Bound to the main looper, whichever looper thread builds it in register().
         */
        private CallbackHandler() {
            super(Looper.getMainLooper());
        }
        
    }

    /**
     * Values of Message.what that handleCallBackMsg maps to onCacheFailed and onCacheSuccess.
     */
    private static final int MSG_CACHE_FAILED           = 1;
    private static final int MSG_CACHE_FETCHED          = 2;

    private final Context mContext;
    private IDataTranslator mDataTranslator;
    private IUrlTranslator mUrlTranslator;
    /**
     * The single worker, started lazily by doHandleTask and never cleared, so it runs for the life
     * of the process.
     */
    private Thread mMainThread;
    /**
     * Static and shared; while it is null, _makeCallBack delivers inline on whatever thread
     * produced the result.
     */
    private static CallbackHandler sCallbackHandler = null;
    static {
        sNetworkScheme.add("http");
        sNetworkScheme.add("ftp");
        sNetworkScheme.add("https");
    }

    /**
     * Orders tasks by the type index of their request: register tasks use the note's info,
     * unregister tasks use taskInfo, and a listener-wide unregister with no info ranks as 0. For
     * example, with indexes 1 and 3 it returns 1 - 3 = -2, so the index-1 task is polled first;
     * tasks with equal indexes come out in no set order.
     */
    private static final Comparator<Task> sComparator = new Comparator<Task>() {
        @Override
        public int compare(Task lhs, Task rhs) {
            RequestInfo lInfo = lhs.addDownloadTask ? lhs.note.mInfo : lhs.taskInfo;
            RequestInfo rInfo = rhs.addDownloadTask ? rhs.note.mInfo : rhs.taskInfo;
            int lTypeIdx = lInfo == null ? 0 : sTypeMap.get(lInfo.mType);
            int rTypeIdx = rInfo == null ? 0 : sTypeMap.get(rInfo.mType);
            return lTypeIdx - rTypeIdx;
        }

    };

    /**
     * One queued unit of work. When addDownloadTask is true only note is used, as a registration;
     * when it is false the other fields describe an unregistration.
     */
    class Task {
        CacheNote note;

        OnCacheListener cacheHandler;

        int notifyID;

        boolean interupt;

        RequestInfo taskInfo;

        final CacheManager cacheManager = CacheManager.this;

        final boolean addDownloadTask;

        private Task(boolean addDownloadTask) {
            this.addDownloadTask = addDownloadTask;
        }

        /**
         * Two tasks match when their notify IDs and request infos are equal.
         */
        @Override
        public boolean equals(Object o) {
            Task task = (Task) o;
            return notifyID == task.notifyID && taskInfo.equals(task.taskInfo);
        }
    }

    class MainThread extends Thread {
        @Override
        public void run() {
            // Keeps queue handling and cache lookups from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {

                // Only the thread stored in mMainThread may run this loop; a second MainThread
                // would fail here on its first pass.
                synchronized (CacheManager.this) {
                    if (mMainThread != this) {
                        throw new IllegalStateException("multiple MainThreads" + " in CacheManager");
                    }
                }
                // The worker polls every 100 ms instead of blocking, and it swallows interrupts,
                // so it never leaves the loop.
                if (mTaskQueue.isEmpty()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else {
                    Task task = mTaskQueue.poll();
                    if (task.addDownloadTask) {
                        RequestInfo info = task.note.mInfo;
                        // When mUseCache is false, the lookup is skipped and every request
                        // downloads.
                        if (info.mUseCache) {
                            File file = CacheFiles.getCacheFile(mContext, CacheManager.this, info);
                            // A cache hit is answered directly on this worker thread without
                            // touching mTasks or mCacheNotes, so no download is shared or started.
                            if (file != null && file.exists()) {//有缓存可以使用
                                if (info.mParams == null) {
                                    LQLog.logD("LiquCache",
                                            "find the cache file. url: " + info.mUri + ", params: []");
                                } else {
                                    LQLog.logD("LiquCache", "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
                                }
                                makeCallBack(task.note, Uri.fromFile(file));
                            } else {//没有缓存
                                makeDownloadTask(task.note);
                            }
                        } else {//有些资源不需要缓存
                            makeDownloadTask(task.note);
                        }
                    } else {
                        // A null taskInfo marks the listener-wide unregister, which scans every
                        // pending request.
                        if (task.taskInfo == null) {
                            _unregister(task.notifyID, task.cacheHandler, task.interupt);
                        } else {
                            _unregister(task.notifyID, task.taskInfo, task.cacheHandler, task.interupt);
                        }
                    }
                }

            }
        }

    }

    /**
     * Holds pending register and unregister tasks, and is drained only by MainThread.
     */
    private final PriorityBlockingQueue<Task> mTaskQueue;

    /**
     * At most one DownloadTask per RequestInfo, so equal requests share one download.
     */
    private final ConcurrentHashMap<RequestInfo, DownloadTask> mTasks;

    /**
     * Notes waiting on each RequestInfo; the whole set is answered and removed when its download
     * finishes.
     */
    private final ConcurrentHashMap<RequestInfo, HashSet<CacheNote>> mCacheNotes;

    private void addRegisterTask(CacheNote note) {
        Task task = new Task(true);
        task.note = note;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * The lock on this makes sure only one worker is ever created, even when several threads
     * enqueue at once.
     */
    private void doHandleTask() {
        synchronized (this) {
            if (mMainThread == null) {
                mMainThread = new MainThread();
                mMainThread.start();
            }
        }
    }
    
    /**
     * 注册数据监听器
     * @param id 通知Id
     * @param info {@link RequestInfo}
     * @param handler 缓存监听器，{@link OnCacheListener} 
     */
    public void register(final int id, final RequestInfo info, OnCacheListener handler) {
        // An empty URL or scheme is only logged, and the listener is never called.
        if (TextUtils.isEmpty(info.mUri)) {
            LQLog.logE("The download url is empty.");
            return;
        }
        final Uri fileUri = Uri.parse(info.mUri);
        String scheme = fileUri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            LQLog.logE("The download url scheme is empty.");
            return;
        }
        // True for any thread with a looper, not only the main one; a HandlerThread that registers
        // is still answered on the main thread.
        boolean inUIThread = Looper.myLooper() != null;
        // The handler is created once, by the first looper thread that registers, on the main
        // looper. Posted results all run on the main thread.
        synchronized (CacheManager.class) {
            if (sCallbackHandler == null && inUIThread) {
                sCallbackHandler = new CallbackHandler();
            }
        }

        CacheNote note = new CacheNote(info, id, handler, inUIThread);
        if (sNetworkScheme.contains(scheme.toLowerCase())) {
            addRegisterTask(note);
        } else {
            makeCallBack(note, fileUri);
        }
        if (info.mParams == null) {
            LQLog.logD("LiquCache", "http request. url: " + info.mUri + ", params: []");
        } else {
            LQLog.logD("LiquCache", "http request. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
        }
    }
    
    /**
     * 注册数据监听器。该方法可以同步值得注意的是该方法不能在主线程中调用
     * @param id 通知ID
     * @param info {@link RequestInfo}
     * @param handler 缓存监听器，{@link OnCacheListener} 
     */
    public void registerSync(final int id, final RequestInfo info, OnCacheListener handler) {
        // Downloads and delivers on the calling thread. The note's mInUIThread is false, so the
        // listener runs before this method returns.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can not be invoked registerSync in the Main Thread.");
        }
        if (TextUtils.isEmpty(info.mUri)) {
            throw new IllegalArgumentException("The download url is empty.");
        }
        final Uri fileUri = Uri.parse(info.mUri);
        String scheme = fileUri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            throw new IllegalArgumentException("The download url scheme is empty.");
        }
        CacheNote note = new CacheNote(info, id, handler, false);
        if (sNetworkScheme.contains(scheme.toLowerCase())) {
            if (info.mParams == null) {
                LQLog.logD("LiquCache", "http sync request. url: " + info.mUri + ", params: []");
            } else {
                LQLog.logD("LiquCache", "http sync request. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
            }
            File cacheFile = CacheFiles.getCacheFile(mContext, this, info);
            if (cacheFile != null && cacheFile.exists()) {
                LQLog.logD("LiquCache", "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
                makeCallBacks(info, cacheFile, note);
            } else {
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    //http请求
                    String decodeUrl = Helpers.decodeUrl(mContext, this, info);
                    Downloader dl = new Downloader(mContext);
                    File file = dl.downloadFile(info, decodeUrl);
                    // A missing or zero-length file counts as failure and reaches the listener as
                    // the -2 "unable parse response" error.
                    if (file != null && file.exists() && file.length() > 0) {
                        makeCallBacks(info, file, note);
                    } else {
                        makeCallBacks(info, null, note);
                    }
                } else {
                    // Like the other results here, this failure goes to this caller's note only.
                    CacheException throwable = new CacheException(-3, "network is not available", null);
                    _makeCallBacks(info, note, throwable);
                }
            }

        } else {
            makeCallBack(note, fileUri);
        }
    }

    /**
     * 直接回调
     */
    private void makeCallBack(CacheNote note, Uri resultUri) {
        // A result needs both a translator and a Uri. Without a translator, the result stays null
        // and _makeCallBack reports it as the -2 failure.
        Object result = null;
        if (mDataTranslator != null && resultUri != null) {//数据有直接转换的监听器
            result = mDataTranslator.translator(mContext, note.mInfo, resultUri);
        }
        _makeCallBack(note, result);
    }

    /**
     * For api resources, the translated String must pass Helpers.checkResponse before the file is
     * cached; on a CacheException the exception becomes the result and nothing is inserted. Other
     * types are inserted whenever translation yields a non-null value, and a null value is never
     * cached.
     */
    private void makeCallBacks(RequestInfo info, File file, CacheNote note) {
        if (info == null) {
            return;
        }
        Object result = null;
        if (file != null) {
            result = mDataTranslator.translator(mContext, info, Uri.fromFile(file));
        }
        if (result != null) {//判断下结果，结果有报错信息的话返回CacheException
            if (info.mType == ResType.api) {
                try {
                    Helpers.checkResponse((String) result);
                    CacheFiles.insertCache(mContext, info, file);
                } catch (CacheException e) {
                    result = e;
                    LQLog.logW("LiquCache", e.toString(), e);
                }
            } else {//其他资源类型直接进行缓存插入
                CacheFiles.insertCache(mContext, info, file);
            }
        }
        _makeCallBacks(info, note, result);
    }

    /**
     * With a note, only that caller is answered, which is the sync path. Without one, this is a
     * download outcome: the waiting set and the task are removed first, then each note from the
     * removed set is answered. Doing this under the same lock as makeDownloadTask means a later
     * equal request starts a fresh download instead of joining a finished one.
     */
    private void _makeCallBacks(RequestInfo info, CacheNote note, Object result) {
        synchronized (this) {
            if (note != null) {
                _makeCallBack(note, result);
            } else {
                HashSet<CacheNote> notes = mCacheNotes.get(info);
                if (notes != null) {
                    _unregister(info, false);
                    mTasks.remove(info);
                    for (CacheNote h : notes) {
                        _makeCallBack(h, result);
                    }
                } else {
                    _unregister(info, false);
                    mTasks.remove(info);
                }
            }
        }

    }

    /**
     * A note without a listener is dropped silently. The outcome is stored in note.mResult and the
     * message carries the note, so the handler reads the result from there.
     */
    private void _makeCallBack(CacheNote note, Object result) {
        if (note.mCacheListener == null) {
            return;
        }
        int message = MSG_CACHE_FETCHED;
        if (result == null) {
            note.mResult = new CacheException(-2, "unable parse response", null);
            message = MSG_CACHE_FAILED;
        } else if (result instanceof CacheException) {
            note.mResult = result;
            message = MSG_CACHE_FAILED;
        } else {
            note.mResult = result;
        }
        Message msg = Message.obtain(sCallbackHandler, message, note);
        // The message is built even when sCallbackHandler is null; it is only sent when the note
        // asked for the UI thread and a handler exists, and otherwise it is handled here and
        // recycled.
        if (note.mInUIThread && sCallbackHandler != null) {
            msg.sendToTarget();
        } else {
            handleCallBackMsg(msg);
            msg.recycle();
        }
    }

    private void handleCallBackMsg(Message msg) {
        CacheNote note = (CacheNote) msg.obj;
        // Any other what value is ignored.
        switch (msg.what) {
            case MSG_CACHE_FETCHED:
                if (note.mInfo.mType == ResType.api) {
                    LQLog.logD("LiquCache", note.mInfo.mUri + " content: " + note.mResult);
                }
                note.mCacheListener.onCacheSuccess(note.mNotifyID, note.mInfo, note.mResult);
                break;
            case MSG_CACHE_FAILED:
                note.mCacheListener.onCacheFailed(note.mNotifyID, note.mInfo, (CacheException) note.mResult);
                break;
        }
    }
    
    /**
     * Cancels the download only when interupt is set. Otherwise the DownloadTask stays in mTasks,
     * and when it reports, _makeCallBacks finds no notes and just removes it.
     */
    private void _cleanTask(RequestInfo info, boolean interupt) {
        DownloadTask t = mTasks.get(info);
        if (t != null && interupt) {
            t.cancel();
            mTasks.remove(info);
        }
        mCacheNotes.remove(info);
    }
    
    /**
     * 取消缓存下载，这里有个直接终止下载的ｂｏｏｌｅａｎ类型判断值
     * @param id 通知ID
     * @param info 请求信息
     * @param handler 监听器
     * @param intupt 是否中断正在下载
     */
    public void unregister(int id, RequestInfo info, OnCacheListener handler, boolean intupt) {
        // Only queued; the worker applies it later, so a result that is already being delivered
        // can still reach the listener.
        Task task = new Task(false);
        task.notifyID = id;
        task.taskInfo = info;
        task.cacheHandler = handler;
        task.interupt = intupt;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * REQUEST_ID_IMPOSSIBLE acts as a wildcard, so every note of this listener is removed under
     * any notify ID.
     */
    public void unregister(OnCacheListener handler) {
        unregister(REQUEST_ID_IMPOSSIBLE, handler, false);
    }
    /**
     * 取消所有ID为ｉｄ，监听器为ｈａｎｄｌｅｒ的下载
     * @param id 通知ID
     * @param handler 卸载监听器
     * @param intupt 是否终止下载
     */
    public void unregister(int id, OnCacheListener handler, boolean intupt) {
        Task task = new Task(false);
        task.notifyID = id;
        task.cacheHandler = handler;
        task.interupt = intupt;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * Removes only notes whose notify ID and listener match. Other listeners on the same request
     * keep the download alive.
     */
    private void _unregister(int id, RequestInfo info, OnCacheListener handler, boolean intupt) {
        if (info == null || handler == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            HashSet<CacheNote> notes = mCacheNotes.get(info);
            if (notes != null && notes.size() > 0) {
                for (Iterator<CacheNote> iter = notes.iterator(); iter.hasNext();) {
                    CacheNote note = iter.next();
                    if (note.mNotifyID == id && note.mCacheListener.equals(handler)) {
                        iter.remove();
                    }
                }
            }
            // The task goes only once no listener waits on it.
            if (notes == null || notes.isEmpty()) {
                _cleanTask(info, intupt);
            }
        }
    }

    /**
     * Scans every pending request, removes each matching note and clears a request left with
     * none. ConcurrentHashMap iteration tolerates the removals _cleanTask makes during the scan.
     */
    private void _unregister(int id, OnCacheListener handler, boolean intupt) {
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            RequestInfo key = null;
            Set<Map.Entry<RequestInfo, HashSet<CacheNote>>> entrySet = mCacheNotes.entrySet();
            Iterator<Map.Entry<RequestInfo, HashSet<CacheNote>>> iter = entrySet.iterator();
            while (iter.hasNext()) {
                Map.Entry<RequestInfo, HashSet<CacheNote>> entry = iter.next();
                key = entry.getKey();
                HashSet<CacheNote> notes = mCacheNotes.get(key);
                if (notes != null && notes.size() > 0) {
                    for (Iterator<CacheNote> notesIter = notes.iterator(); notesIter.hasNext();) {
                        CacheNote note = notesIter.next();
                        if (note != null && note.mCacheListener != null) {
                            // For example, unregister(handler) passes -55536, so a note with ID 7
                            // and an equal listener is removed; with id 7, only notes with ID 7
                            // are removed.
                            if ((id == REQUEST_ID_IMPOSSIBLE || note.mNotifyID == id) && note.mCacheListener.equals(handler)) {
                                notesIter.remove();
                            }
                        }
                    }
                    // Only a set that this scan emptied is cleared; requests whose notes all
                    // belong to other listeners are left as they are.
                    if (notes.isEmpty()) {
                        _cleanTask(key, intupt);
                    }
                }
            }
        }
    }

    /**
     * Called with false from _makeCallBacks, so there it only drops the note set and the caller
     * removes the task.
     */
    private void _unregister(RequestInfo info, boolean intupt) {
        if (intupt) {
            DownloadTask task = mTasks.get(info);
            if (task != null) {
                task.cancel();
                mTasks.remove(info);
            }
        }
        mCacheNotes.remove(info);
    }

    /**
     * 请求下载动作，该方法只能在MainThread中调用。
     */
    void makeDownloadTask(CacheNote note) {
        RequestInfo info = note.mInfo;
        // The same lock as the delivery in _makeCallBacks, so a note is never added to a set
        // being answered or already dropped.
        synchronized (this) {
            HashSet<CacheNote> notes = mCacheNotes.get(info);
            if (notes == null) {
                notes = new HashSet<CacheNote>();
                mCacheNotes.put(info, notes);
            }
            notes.add(note);
            DownloadTask task = mTasks.get(info);
            if (task == null) {
                task = new DownloadTask(mContext, this, info);
                mTasks.put(info, task);
            }
            task.start();
        }
    }

    /**
     * The queue's initial capacity of 10 is only a starting size; PriorityBlockingQueue grows as
     * needed.
     */
    private CacheManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null,to get the CacheManager,Context is necessary");
        }
        mContext = context;
        mTaskQueue = new PriorityBlockingQueue<Task>(10, sComparator);
        mTasks = new ConcurrentHashMap<RequestInfo, DownloadTask>();
        mCacheNotes = new ConcurrentHashMap<RequestInfo, HashSet<CacheNote>>();
    }

    private static CacheManager INSTANCE;

    /**
     * 获取缓存管理器实例.
     * 
     * @param context
     * @return CacheManager
     */
    public static CacheManager getInstance(Context context) {
        // The first caller's application context is kept for good, so later contexts are ignored
        // and no Activity is held.
        synchronized (CacheManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new CacheManager(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * A failure with no exception goes through makeCallBacks with no file, so every waiting note
     * gets the -2 "unable parse response" error.
     */
    void onDownloadFailed(RequestInfo info) {
        makeCallBacks(info, null, null);
    }

    /**
     * The given exception is delivered unchanged to every note waiting on info.
     */
    void onDownloadFailed(RequestInfo info, CacheException throwable) {
        _makeCallBacks(info, null, throwable);
    }

    /**
     * Success still passes through translation and the api response check, so a bad body can turn
     * into a failure here.
     */
    void onDownloadSuccess(RequestInfo info, File file) {
        makeCallBacks(info, file, null);
    }

    /**
     * 清除指定条件下的http请求缓存
     * 
     * @param where
     *            the optional WHERE clause to apply when deleting.
     * @param whereArgs
     *            You may include ?s in the where clause, which will be replaced
     *            by the values from whereArgs. The values will be bound as
     *            Strings.
     */
    public void cleanCache(String where, String[] whereArgs) {
        // The database records are removed per the where clause, but the app cache directory and
        // the default download directory are deleted whole, whatever where selects.
        CacheFiles.removeCache(mContext, where, whereArgs);
        FileUtil.deleteFile(mContext.getCacheDir());
        FileUtil.deleteFile(new File(CacheConstants.DEFAULT_DL_SUBDIR));
    }

    /**
     * 清除所有过期的http请求缓存
     */
    void cleanExpiredCache() {
        CacheFiles.removeExpiredEntries(mContext);
    }

    /**
     * 设置数据转换监听器
     * 
     * @param dataTranslator
     */
    public void setDataTranslator(IDataTranslator dataTranslator) {
        // Needed for any successful result, since both callback paths translate through it.
        this.mDataTranslator = dataTranslator;
    }

    /**
     * 设置url转换监听器，对请求url进行拦截处理
     * 
     * @param urlTranslator
     */
    public void setUrlTranslator(IUrlTranslator urlTranslator) {
        this.mUrlTranslator = urlTranslator;
    }

    IUrlTranslator getUrlTranslator() {
        return this.mUrlTranslator;
    }

}
