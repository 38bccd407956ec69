/*
 * Cross-process mutual exclusion over a Redisson lock named "unique:" + scene + ":" + key.
 * validate tries to take the lock and reports failure as an error, and unlock releases it later.
 * The lock is kept in a field, so unlock acts only on the instance that called validate, and only
 * from the thread that holds the lock.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/**
 * 
 * <pre> 
 * 描述：唯一执行校验，同一场景同一key只允许一个执行者持有锁
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {

	private String scene;
	private Long waitTime;
	private Long leaseTime;
	private RLock lock;

	public UniqueHandlerValidation(String scene, Long waitTime, Long leaseTime) {
		this.scene = scene;
		this.waitTime = waitTime;
		this.leaseTime = leaseTime;
	}

	/**
	 * 等待/持有时间为秒，null时不等待、持有至释放
	 */
	@Override
	public HandlerValidationErrors validate(String key) {
		// Same scene and key give the same Redis lock in every process using this Redis server;
		// scene read with key business.auto.async.task.read names
		// "unique:read:business.auto.async.task.read".
		lock = AppUtil.getBean(RedissonClient.class).getLock("unique:" + scene + ":" + key);
		try {
			// A free lock yields hasError false; one held elsewhere yields true after the wait. A
			// lease of -1 makes Redisson keep renewing the lock until unlock.
			return new HandlerValidationErrors(!lock.tryLock(waitTime == null ? 0 : waitTime, leaseTime == null ? -1 : leaseTime, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller's thread still sees it, and the check
			// counts as failed.
			Thread.currentThread().interrupt();
			return new HandlerValidationErrors(true);
		}
	}

	public void unlock() {
		// isHeldByCurrentThread keeps a validator whose tryLock failed from releasing another
		// holder's lock, and makes a second call do nothing.
		if(lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
