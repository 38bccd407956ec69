/*
 * Settings for throttling and buffering async task work, injected from com.lc.ibps.async
 * properties. None has a default value, so each property must be configured or bean creation
 * fails. rate and rate-interval-seconds match the parameters of
 * AsyncRedissonManager.initRateLimiter, e.g. 10 and 1 mean 10 permits per second. bounded-capacity
 * matches initBoundedQueue, and the two timeouts are in seconds.
 */
package com.lc.ibps.bpmn.async;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 
 * <pre> 
 * 描述：异步任务限流及有界队列配置
 */
@Component
public class AsyncConfig {

	@Value("${com.lc.ibps.async.rate}")
	private long rate;
	@Value("${com.lc.ibps.async.rate-interval-seconds}")
	private long rateIntervalSeconds;
	@Value("${com.lc.ibps.async.bounded-capacity}")
	private int boundedCapacity;
	@Value("${com.lc.ibps.async.bounded-timeout-seconds}")
	private long boundedTimeoutSeconds;
	@Value("${com.lc.ibps.async.try-acquire-timeout-seconds}")
	private long tryAcquireTimeoutSeconds;

	public long getRate() {
		return rate;
	}

	public long getRateIntervalSeconds() {
		return rateIntervalSeconds;
	}

	public int getBoundedCapacity() {
		return boundedCapacity;
	}

	public long getBoundedTimeoutSeconds() {
		return boundedTimeoutSeconds;
	}

	public long getTryAcquireTimeoutSeconds() {
		return tryAcquireTimeoutSeconds;
	}
}
