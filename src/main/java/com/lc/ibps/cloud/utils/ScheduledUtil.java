/*
 * Builds a ScheduledThreadPoolExecutor and schedules one periodic task on it, returning the
 * executor so the caller can shut it down.
 */
package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * 
 * <pre> 
 * 描述：定时线程池
 */
public class ScheduledUtil {

	/**
	 * 创建coreSize个名为name-N的线程，按固定频率执行fn
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int coreSize, String name, long initialDelay, long period, TimeUnit unit, Function<Void, Void> fn) {
		// The counter belongs to this executor, so each pool numbers its threads name-1, name-2
		// and so on.
		AtomicInteger count = new AtomicInteger();
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(coreSize, r -> new Thread(r, name + "-" + count.incrementAndGet()));
		// Runs start every period after initialDelay; a run that overruns delays the next instead
		// of overlapping it. An exception escaping fn stops all later runs, so
		// SyncTaskReadExecution.apply catches everything.
		executor.scheduleAtFixedRate(() -> fn.apply(null), initialDelay, period, unit);
		return executor;
	}
}
