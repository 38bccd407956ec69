/*
 * Base for the job tests. It boots the service through its main method with tenants on, the
 * revokable job switched on and one tenant database. Before each test it empties the job tables in
 * both databases, registers that tenant again and recreates the waiting queue. insertExec seeds
 * records with a chosen age, and drainQueue reads back what the jobs published.
 */
package com.lc.ibps;

import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.UseMainMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The service as its main method starts it, with tenants on and one tenant database.
 */
@SpringBootTest(useMainMethod = UseMainMethod.ALWAYS, properties = {"com.lc.ibps.tenant.enabled=true", "auto.sync.task.revokable.open=true",
		"datasource.tenant1.url=jdbc:mariadb://localhost:3306/bpm_tenant", "datasource.tenant1.username=bpm", "datasource.tenant1.password=bpm"})
public abstract class JobTestSupport {

	@Autowired
	protected JdbcTemplate main;
	// Built directly on the same URL and credentials as datasource.tenant1, so tests can seed and
	// check the tenant database without a tenant context.
	protected JdbcTemplate tenant = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://localhost:3306/bpm_tenant", "bpm", "bpm"));
	@Autowired
	protected RedissonClient redissonClient;
	@Autowired
	protected AsyncRedissonManager asyncRedissonManager;
	@Autowired
	protected AsyncConfig asyncConfig;

	@BeforeEach
	void clean() {
		for (JdbcTemplate db : List.of(main, tenant)) {
			for (String table : List.of("BPM_EXEC_ERR", "BPM_EXEC_PARAMS", "BPM_INST", "BPM_TASK", "BPM_TASK_PENDDING", "BPM_TASK_REVOKABLE", "SAAS_TENANT")) {
				db.update("DELETE FROM " + table);
			}
		}
		// SAAS_TENANT was just emptied, so this puts back t1 as the single passed tenant the jobs
		// loop over.
		main.update("INSERT INTO SAAS_TENANT VALUES ('t1', 'tenant1', 'passed', 'tenant1')");
		// Deleting first drops messages left by an earlier test before the queue is set up again
		// with the configured capacity.
		redissonClient.getBoundedBlockingQueue("waiting-queue").delete();
		asyncRedissonManager.initBoundedQueue("waiting-queue", asyncConfig.getBoundedCapacity());
	}

	protected void insertExec(JdbcTemplate db, String id, String taskId, String procInstId, String status, long ageMs) {
		// Create and update time both go back by ageMs, so 40 * 60000 makes a record 40 minutes
		// old.
		Date time = new Date(System.currentTimeMillis() - ageMs);
		db.update("INSERT INTO BPM_EXEC_ERR (ID_, TASK_ID_, PROC_INST_ID_, STATUS_, CREATE_TIME_, UPDATE_TIME_) VALUES (?, ?, ?, ?, ?, ?)", id, taskId, procInstId, status, time, time);
	}

	/**
	 * Each message taken from the queue, as the ids of its records.
	 */
	@SuppressWarnings("unchecked")
	protected List<List<String>> drainQueue() throws InterruptedException {
		List<List<String>> messages = new ArrayList<>();
		Object message;
		// Each poll waits up to one second and the loop stops at the first empty poll, so every
		// drain takes at least one second.
		while (null != (message = asyncRedissonManager.consumeBounded("waiting-queue", 1, TimeUnit.SECONDS))) {
			messages.add(((List<BpmExecErrPo>) message).stream().map(BpmExecErrPo::getId).toList());
		}
		return messages;
	}
}
