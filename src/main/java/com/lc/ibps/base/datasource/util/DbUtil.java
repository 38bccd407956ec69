/*
 * Returns the calling thread's database type from DbContextHolder, "mariadb" unless a thread has
 * set another.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

public class DbUtil {

	public static String getCurDBtype() {
		return DbContextHolder.getDbType();
	}
}
