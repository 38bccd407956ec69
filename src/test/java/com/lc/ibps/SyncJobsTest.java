/*
 * Tests the synchronous sync jobs, each run once on the test thread. They cover pending and
 * revokable sync over both databases, a run that finds the unique lock already taken, and recovery
 * after a tenant fails. Job scheduling at startup is checked through live thread names.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.executions.SyncTaskPenddingExecution;
import com.lc.ibps.executions.SyncTaskRevokableExecution;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class SyncJobsTest extends JobTestSupport {

	@Test
	void startSchedulesOnlyTheJobsSwitchedOn() {
		// The startup properties switch on only the revokable job, so its scheduler thread must
		// exist and the pending and read ones must not.
		List<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).toList();
		assertTrue(threads.contains("auto-sync-task-revokable-1"));
		assertTrue(threads.stream().noneMatch(name -> name.startsWith("auto-sync-task-pending") || name.startsWith("auto-sync-task-read")));
	}

	@Test
	void pendingSyncOfMainAndTenant() {
		for (JdbcTemplate db : List.of(main, tenant)) {
			db.update("INSERT INTO BPM_TASK (ID_, PROC_INST_ID_, NAME_) VALUES ('task1', 'inst1', 'approve')");
			// Each database gets a live task and a pending row pointing at a missing task.
			db.update("INSERT INTO BPM_TASK_PENDDING (TASK_ID_) VALUES ('gone')");
		}
		new SyncTaskPenddingExecution().apply(null);
		for (JdbcTemplate db : List.of(main, tenant)) {
			// After one run, each database's pending table mirrors BPM_TASK: the stale row is gone
			// and task1 is added with its instance and name.
			assertEquals(List.of("task1:inst1:approve"), db.queryForList("SELECT CONCAT_WS(':', TASK_ID_, PROC_INST_ID_, NAME_) FROM BPM_TASK_PENDDING", String.class));
		}
	}

	@Test
	void revokableSyncOfMainAndTenant() {
		for (JdbcTemplate db : List.of(main, tenant)) {
			db.update("INSERT INTO BPM_TASK (ID_) VALUES ('task1')");
			// A revokable row is kept only while its task exists, in both databases.
			db.update("INSERT INTO BPM_TASK_REVOKABLE VALUES ('kept', 'task1'), ('dropped', 'gone')");
		}
		new SyncTaskRevokableExecution().apply(null);
		for (JdbcTemplate db : List.of(main, tenant)) {
			assertEquals(List.of("kept"), db.queryForList("SELECT ID_ FROM BPM_TASK_REVOKABLE", String.class));
		}
	}

	@Test
	void runWhileAnotherHoldsTheLockChangesNothing() throws Exception {
		main.update("INSERT INTO BPM_TASK_PENDDING (TASK_ID_) VALUES ('gone')");
		String key = "business.auto.sync.task.pending";
		// Another thread takes the same key first, so the job's own check fails and it returns
		// without touching data, leaving the stale row. The release goes through that same thread.
		IHandlerValidator<UniqueHandlerValidation> other = HandlerValidationUtil.createUniqueHandlerValidator2(key, "sync", null, null);
		ExecutorService otherNode = Executors.newSingleThreadExecutor();
		try {
			otherNode.submit(() -> other.validate(key)).get();
			new SyncTaskPenddingExecution().apply(null);
		} finally {
			otherNode.submit(() -> HandlerValidationUtil.processAfterInvoke(other)).get();
			otherNode.shutdown();
		}
		assertEquals(1, main.queryForObject("SELECT COUNT(*) FROM BPM_TASK_PENDDING", Integer.class));
	}

	@Test
	void failingTenantIsFollowedByTheNextOnTheMainDataSource() {
		// Tenant t0 has a code with no configured data source, so its sync fails. t1 is still
		// synced afterwards, and the thread ends with no data source set.
		main.update("INSERT INTO SAAS_TENANT VALUES ('t0', 'unknown', 'passed', 'unknown')");
		tenant.update("INSERT INTO BPM_TASK_PENDDING (TASK_ID_) VALUES ('gone')");
		new SyncTaskPenddingExecution().apply(null);
		assertEquals(0, tenant.queryForObject("SELECT COUNT(*) FROM BPM_TASK_PENDDING", Integer.class));
		assertNull(DbContextHolder.getDataSource());
	}
}
