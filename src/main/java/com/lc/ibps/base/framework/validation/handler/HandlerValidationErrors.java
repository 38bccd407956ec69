package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <pre> 
 * 描述：校验错误信息
 */
public class HandlerValidationErrors {

	private List<String> errors = new ArrayList<>();

	public void addError(String error) {
		errors.add(error);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}
}
