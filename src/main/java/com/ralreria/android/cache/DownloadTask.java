/*
 * Runs the download for one request on the pool. CacheManager creates the task, start queues it
 * once, and run reports success or failure back to the manager unless the future was cancelled.
 * mFuture is shared between start, cancel and run, and run reads it only after start has set it.
 */
package com.ralreria.android.cache;

import android.content.Context;
import android.liqucn.util.NetworkUtil;

import com.ralreria.android.cache.exception.CacheException;

import java.io.File;

/**
 * 一条请求的下载任务，在{@link ThreadManager}的线程池中运行，结果交回{@link CacheManager}
 */
public class DownloadTask implements Runnable {

	final RequestInfo mTaskInfo;

	private final Context mContext;

	private final CacheManager mManager;

	private CacheFutureTask mFuture;

	DownloadTask(Context context, CacheManager manager, RequestInfo info) {
		mContext = context;
		mManager = manager;
		mTaskInfo = info;
	}

	/**
	 * Queues the task the first time only; later calls, made for each note that joins the same
	 * request, do nothing.
	 */
	synchronized void start() {
		if (mFuture == null) {
			mFuture = new CacheFutureTask(this, null);
			ThreadManager.exec(mFuture);
		}
	}

	/**
	 * A task not yet running is dropped from the pool; a running one reports nothing.
	 */
	synchronized void cancel() {
		if (mFuture != null) {
			mFuture.cancel(true);
		}
	}

	@Override
	public void run() {
		// With no network, error code -3 is reported without trying the download.
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			mManager.onDownloadFailed(mTaskInfo, new CacheException(-3, "network is not available", null));
			return;
		}
		String url = Helpers.decodeUrl(mContext, mManager, mTaskInfo);
		File file = new Downloader(mContext).downloadFile(mTaskInfo, url);
		// Checked after the download, so a task cancelled while running still finishes its
		// download but reports nothing.
		if (mFuture.isCancelled()) {
			return;
		}
		// A missing or empty file counts as a failure.
		if (file != null && file.exists() && file.length() > 0) {
			mManager.onDownloadSuccess(mTaskInfo, file);
		} else {
			mManager.onDownloadFailed(mTaskInfo);
		}
	}
}
