/*
 * Tenant settings read through AppUtil, plus the lookup of a tenant's own data source alias.
 * Tenancy is off and the provider id is "" unless configured.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;

/**
 * 
 * <pre> 
 * 描述：租户配置
 */
public class TenantUtil {

	public static boolean isTenantEnabled() {
		return AppUtil.getProperty("com.lc.ibps.tenant.enabled", Boolean.class, false);
	}

	public static String getProviderId() {
		return AppUtil.getProperty("com.lc.ibps.tenant.provider-id", String.class, "");
	}

	public static class TenantSchemaUtil {

		/**
		 * 租户的数据源别名，提供者及未配置别名的租户为空
		 */
		public static String getRealDsAlias(String id, String providerId) {
			// The provider itself is never looked up, so it always maps to the main data source.
			Map<String, Object> tenant = StringUtil.equals(id, providerId) ? null : TenantQueryUtil.get(id);
			// An unknown tenant and a null DS_ALIAS_ both give "", which callers read as staying
			// on the main data source. Row maps from queryForList ignore key case, so the column
			// name matches however the database reports it.
			return null == tenant ? "" : StringUtil.defaultString((String) tenant.get("DS_ALIAS_"));
		}
	}
}
