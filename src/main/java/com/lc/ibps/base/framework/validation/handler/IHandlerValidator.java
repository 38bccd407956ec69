/*
 * Check run before handler work; validate takes the key the check applies to and returns
 * HandlerValidationErrors.
 */
package com.lc.ibps.base.framework.validation.handler;

public interface IHandlerValidator<T> {

	HandlerValidationErrors validate(String key);
}
