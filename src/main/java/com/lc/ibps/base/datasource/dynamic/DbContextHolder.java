/*
 * Two per-thread slots read by DynamicDataSource and DbUtil; being ThreadLocal, a switch made on a
 * scheduler thread affects only that thread's later connections.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * 
 * <pre> 
 * 描述：当前线程的数据源别名及数据库类型，别名为空时使用主数据源
 */
public class DbContextHolder {

	private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();
	/**
	 * Each thread starts with "mariadb" until setDataSource stores another type.
	 */
	private static final ThreadLocal<String> DB_TYPE = ThreadLocal.withInitial(() -> "mariadb");

	/**
	 * Both slots are set together; a null alias sends the thread back to the main data source
	 * while still replacing the type.
	 */
	public static void setDataSource(String alias, String dbType) {
		DATA_SOURCE.set(alias);
		DB_TYPE.set(dbType);
	}

	public static String getDataSource() {
		return DATA_SOURCE.get();
	}

	public static String getDbType() {
		return DB_TYPE.get();
	}
}
