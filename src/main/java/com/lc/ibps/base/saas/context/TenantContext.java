/*
 * Per-thread forced tenant plus the data source alias that was active when it was forced.
 * execForTenant calls forceTenantObject before switching aliases, so the saved value is the one to
 * restore afterwards. clearForceTenantObject must follow on the same thread to empty both slots.
 */
package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

/**
 * 
 * <pre> 
 * 描述：强制租户上下文，记住强制前线程使用的数据源别名
 */
public class TenantContext {

	private static final ThreadLocal<Object> TENANT = new ThreadLocal<>();
	private static final ThreadLocal<String> TENANT_DS_ALIAS = new ThreadLocal<>();

	public static void forceTenantObject(Object tenant) {
		TENANT.set(tenant);
		// The alias is captured here, so any DbContextHolder switch must come after this call for
		// the restore to be correct.
		TENANT_DS_ALIAS.set(DbContextHolder.getDataSource());
	}

	/**
	 * 强制租户前线程使用的数据源别名
	 */
	public static String getTenantDsAlias() {
		return TENANT_DS_ALIAS.get();
	}

	public static void clearForceTenantObject() {
		TENANT.remove();
		// Removing both keeps values from carrying over into the next run on a reused scheduler
		// thread.
		TENANT_DS_ALIAS.remove();
	}
}
