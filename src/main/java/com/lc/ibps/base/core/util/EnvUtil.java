/*
 * Thin static wrapper over Environment.getProperty that returns defaultValue when the key is
 * missing.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

/**
 * 
 * <pre> 
 * 描述：环境配置读取
 */
public class EnvUtil {

	public static <T> T getProperty(Environment env, String key, Class<T> type, T defaultValue) {
		return env.getProperty(key, type, defaultValue);
	}
}
