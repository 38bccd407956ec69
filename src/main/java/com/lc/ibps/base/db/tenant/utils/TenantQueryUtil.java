/*
 * Tenant lookups that always go to the main pool of DynamicDataSource, whatever alias the calling
 * thread has set, so they still work while a tenant data source is active. Each call builds a new
 * JdbcTemplate on that pool.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 
 * <pre> 
 * 描述：租户查询，总是读主数据源
 */
public class TenantQueryUtil {

	private static JdbcTemplate jdbcTemplate() {
		return new JdbcTemplate(AppUtil.getBean(DynamicDataSource.class).getMainDataSource());
	}

	/**
	 * 审核通过的租户id、code；单应用部署，不按应用名区分
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static List<Map> findAllPassed(String appName) {
		// The bound value "passed" selects approved tenants; the id and code aliases are the keys
		// execForTenant reads from each row. The raw cast yields the List<Map> return type.
		return (List) jdbcTemplate().queryForList("SELECT ID_ id, CODE_ code FROM SAAS_TENANT WHERE STATUS_ = ?", "passed");
	}

	public static Map<String, Object> get(String id) {
		List<Map<String, Object>> tenants = jdbcTemplate().queryForList("SELECT * FROM SAAS_TENANT WHERE ID_ = ?", id);
		// Null when no tenant has this id, otherwise the first row with every column.
		return tenants.isEmpty() ? null : tenants.get(0);
	}
}
