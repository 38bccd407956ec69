/*
 * A DataSource whose getConnection picks a pool on each call from the calling thread's alias in
 * DbContextHolder. The main pool is fixed at construction. Other pools are created lazily from
 * Environment properties the first time an alias is used, then reused for every later call with
 * that alias. Routing happens per connection, so the alias must be set before a JdbcTemplate
 * obtains its connection.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * 
 * <pre> 
 * 描述：动态数据源，按当前线程的别名切换
 */
public class DynamicDataSource extends AbstractDataSource {

	private DataSource mainDataSource;
	private Environment env;
	/**
	 * Cache of alias pools; ConcurrentHashMap lets scheduler threads share it.
	 */
	private Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

	public DynamicDataSource(DataSource mainDataSource, Environment env) {
		this.mainDataSource = mainDataSource;
		this.env = env;
	}

	public DataSource getMainDataSource() {
		return mainDataSource;
	}

	/**
	 * 无别名为主数据源，否则首次使用时按datasource.<alias>.url|username|password创建
	 */
	private DataSource determineDataSource() {
		String alias = DbContextHolder.getDataSource();
		if(StringUtil.isBlank(alias)) {
			return mainDataSource;
		}
		// computeIfAbsent creates the pool at most once per alias, and if createDataSource throws,
		// nothing is stored and the next call tries again. For alias t1 the first call reads
		// datasource.t1.url, datasource.t1.username and datasource.t1.password.
		return dataSources.computeIfAbsent(alias, this::createDataSource);
	}

	private DataSource createDataSource(String alias) {
		String prefix = "datasource." + alias + ".";
		String url = env.getProperty(prefix + "url");
		// A missing or blank URL fails at once with the alias in the message, rather than building
		// a pool with no URL.
		if(StringUtil.isBlank(url)) {
			throw new IllegalStateException("No data source of alias " + alias);
		}
		// Username and password stay null when their properties are absent.
		return DataSourceBuilder.create().url(url).username(env.getProperty(prefix + "username")).password(env.getProperty(prefix + "password")).build();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return determineDataSource().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Explicit credentials still go to whichever pool the alias selects.
		return determineDataSource().getConnection(username, password);
	}
}
