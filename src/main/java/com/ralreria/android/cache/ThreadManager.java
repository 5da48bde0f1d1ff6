/*
 * Runs cache download tasks on a shared pool whose queue orders waiting tasks by resource type:
 * api first, then raw, image and unknown. PriorityBlockingQueue has no capacity limit, so the
 * executor queues tasks beyond the five core threads instead of starting more.
 */
package com.ralreria.android.cache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

	/**
	 * Executes a task on a thread, probably pooled.
	 */
	static void exec(CacheFutureTask task) {
		sExecutor.execute(task);
	}

	// Priority of each resource type; lower values run first
	static final HashMap<ResType, Integer> sTypeMap = new HashMap<ResType, Integer>();
	static {
		sTypeMap.put(ResType.api, 0);
		sTypeMap.put(ResType.raw, 1);
		sTypeMap.put(ResType.image, 2);
		sTypeMap.put(ResType.unknow, 3);
		// A null type ranks with api, and the entry keeps the unboxing in compare from getting
		// null.
		sTypeMap.put(null, 0);
	}

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXI_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 10;

	private static final Comparator<Runnable> sComparator = new RunnableComparator();
	/**
	 * KEEP_ALIVE also serves as the queue's initial capacity of 10, which only sizes its first
	 * backing array.
	 */
	private static final BlockingQueue<Runnable> sWorkQueue = new PriorityBlockingQueue<Runnable>(
			KEEP_ALIVE, sComparator);
	private static final ThreadFactory sThreadFactory = new DefaultThreadFactory();
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXI_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sWorkQueue, sThreadFactory);

	static class DefaultThreadFactory implements ThreadFactory {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Threads are numbered from 1 in creation order.
			return new Thread(r, "CacheTask #" + mCount.getAndIncrement());
		}
	}

	static class RunnableComparator implements Comparator<Runnable> {

		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			int result = 0;
			// Runnables other than CacheFutureTask compare equal to everything. For example, an
			// image task (2) against an api task (0) gives 2, so the api task is taken first.
			// Tasks of the same type are not guaranteed to run in submission order.
			if (lhs instanceof CacheFutureTask && rhs instanceof CacheFutureTask) {
				DownloadTask task1 = ((CacheFutureTask) lhs).getTask();
				DownloadTask task2 = ((CacheFutureTask) rhs).getTask();
				result = sTypeMap.get(task1.mTaskInfo.mType)
						- sTypeMap.get(task2.mTaskInfo.mType);
			}
			return result;
		}

	}
}
