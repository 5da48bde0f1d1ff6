/*
 * Wraps a DownloadTask as a FutureTask for an executor and keeps the task, so the task can be got
 * back from its future.
 */
package com.ralreria.android.cache;

import java.util.concurrent.FutureTask;

public class CacheFutureTask extends FutureTask<Object> {

	private final DownloadTask mTask;

	CacheFutureTask(DownloadTask task, Object result) {
		super(task, result);
		mTask = task;
	}

	DownloadTask getTask() {
		return mTask;
	}

}
