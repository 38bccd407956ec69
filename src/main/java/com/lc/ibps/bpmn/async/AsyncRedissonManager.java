/*
 * Named Redis structures on the shared RedissonClient: a rate limiter and a bounded blocking queue
 * for each name. The init methods only set configuration when none exists yet, so several
 * processes can call them at startup and the first setting stays. publishBounded and
 * consumeBounded then move items through the queue.
 */
package com.lc.ibps.bpmn.async;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBoundedBlockingQueue;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

/**
 * 
 * <pre> 
 * 描述：异步任务限流及有界队列
 */
@Component
public class AsyncRedissonManager {

	private RedissonClient redissonClient;

	public AsyncRedissonManager(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	public void initRateLimiter(String name, long rate, long rateIntervalSeconds) {
		// RateType.OVERALL shares the limit among all clients of this Redis, so rate 10 per 1
		// second allows 10 permits a second across every process. trySetRate leaves an existing
		// setting unchanged.
		getRateLimiter(name).trySetRate(RateType.OVERALL, rate, Duration.ofSeconds(rateIntervalSeconds));
	}

	public void initBoundedQueue(String name, int capacity) {
		// trySetCapacity keeps an existing capacity, so changing the configured value later does
		// not resize a queue that already exists.
		getBoundedQueue(name).trySetCapacity(capacity);
	}

	/**
	 * 限流器与同名队列分开存放
	 */
	public RRateLimiter getRateLimiter(String name) {
		// The suffix keeps the limiter's key apart from the queue stored under the same name.
		return redissonClient.getRateLimiter(name + ":rate-limiter");
	}

	public boolean publishBounded(String name, Object value, long timeout, TimeUnit unit) {
		try {
			// Waits up to timeout for space; false means the queue stayed full or the thread was
			// interrupted, in which case the flag is restored.
			return getBoundedQueue(name).offer(value, timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public Object consumeBounded(String name, long timeout, TimeUnit unit) throws InterruptedException {
		// Returns null when nothing arrives within the timeout; interruption is passed on to the
		// caller.
		return getBoundedQueue(name).poll(timeout, unit);
	}

	private RBoundedBlockingQueue<Object> getBoundedQueue(String name) {
		return redissonClient.getBoundedBlockingQueue(name);
	}
}
