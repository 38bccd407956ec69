/*
 * Outcome of IHandlerValidator.validate; for UniqueHandlerValidation, true means the lock was not
 * obtained.
 */
package com.lc.ibps.base.framework.validation.handler;

/**
 * 
 * <pre> 
 * 描述：校验结果
 */
public class HandlerValidationErrors {

	private boolean hasError;

	public HandlerValidationErrors(boolean hasError) {
		this.hasError = hasError;
	}

	public boolean hasError() {
		return hasError;
	}
}
