/*
 * Static bridge to the Spring ApplicationContext for code that is not itself a bean, such as the
 * tenant utilities and the unique-lock validator. Spring calls setApplicationContext when it
 * creates this component, and every static method reads the stored context afterwards. Calling
 * them before that happens fails with a NullPointerException.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 
 * <pre> 
 * 描述：容器工具，取bean及配置
 */
@Component
public class AppUtil implements ApplicationContextAware {

	/**
	 * Static so plain static helpers can reach it; shared by all threads after startup.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	/**
	 * Returns defaultValue when the key is absent, otherwise converts the text to type, e.g.
	 * "true" to Boolean.TRUE.
	 */
	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return context.getEnvironment().getProperty(key, type, defaultValue);
	}

	/**
	 * Null when spring.application.name is not configured.
	 */
	public static String getApplicationName() {
		return context.getEnvironment().getProperty("spring.application.name");
	}
}
