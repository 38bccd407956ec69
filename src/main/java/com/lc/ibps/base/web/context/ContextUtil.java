/*
 * Per-thread holder of the current access token, set by BpmAsyncUtil and SyncTaskReadExecution
 * before they reach services.
 */
package com.lc.ibps.base.web.context;

public class ContextUtil {

	private static final ThreadLocal<String> ACCESS_TOKEN = new ThreadLocal<>();

	public static void setCurrentAccessToken(String accessToken) {
		ACCESS_TOKEN.set(accessToken);
	}
}
