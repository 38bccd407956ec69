/*
 * Boots the Spring context for the task sync service and registers two infrastructure beans: a
 * Redisson client for one Redis server and a DynamicDataSource as the application's data source.
 * Once the context is up, main reads its Environment and hands it to three BpmTaskSyncUtil entry
 * points, always in the same order. AppUtil is a component, so its static context is already set
 * by the time these calls run.
 */
package com.lc.ibps;

import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.utils.BpmTaskSyncUtil;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * 
 * <pre> 
 * 描述：任务同步服务启动
 */
@SpringBootApplication
public class BpmTaskSyncApplication {

	public static void main(String[] args) {
		// run returns only after all singletons are created, so the calls below see a ready
		// context.
		ConfigurableApplicationContext context = SpringApplication.run(BpmTaskSyncApplication.class, args);
		Environment env = context.getEnvironment();
		BpmTaskSyncUtil.autoSyncTaskPending(env);
		BpmTaskSyncUtil.autoSyncTaskRevokable(env);
		BpmTaskSyncUtil.autoExecTask(env);
	}

	/**
	 * Redisson's shutdown runs when the context closes, releasing its Redis connections.
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${com.lc.ibps.redis.address}") String address) {
		Config config = new Config();
		// Single-server mode means every lock, rate limiter and queue of this service lives on the
		// one address given by com.lc.ibps.redis.address.
		config.useSingleServer().setAddress(address);
		return Redisson.create(config);
	}

	/**
	 * As the DataSource bean, it makes any JdbcTemplate built on it route each connection by the
	 * calling thread's alias in DbContextHolder.
	 */
	@Bean
	public DynamicDataSource dataSource(DataSourceProperties properties, Environment env) {
		// The wrapped main pool comes from the standard spring.datasource properties; the
		// Environment is kept so tenant pools can be built later.
		return new DynamicDataSource(properties.initializeDataSourceBuilder().build(), env);
	}
}
