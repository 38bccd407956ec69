/*
 * Factory and cleanup for handler validators. A caller creates a validator, calls validate, does
 * its work, then passes the same instance to processAfterInvoke from the same thread, in a finally
 * block, to release what validate acquired.
 */
package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * 
 * <pre> 
 * 描述：处理器校验工具
 */
public class HandlerValidationUtil {

	/**
	 * Builds a new validator on each call; it keeps its own lock reference, so one instance
	 * belongs to one run. The lock name comes from scene and the key later given to validate.
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String key, String scene, Long waitTime, Long leaseTime) {
		return new UniqueHandlerValidation(scene, waitTime, leaseTime);
	}

	/**
	 * 执行后释放本线程持有的锁
	 */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		// A null validator or any other type does nothing, since instanceof is false for null.
		if(validator instanceof UniqueHandlerValidation unique) {
			unique.unlock();
		}
	}
}
