/*
 * Tests the async exec path on the running service. The read job moves pending BPM_EXEC_ERR
 * records into the Redisson "waiting-queue", and the exec job takes them under a rate limiter,
 * completes their tasks and then updates or deletes the records. The status job marks long-running
 * records as failed. Each test seeds rows through the inherited main and tenant JdbcTemplates.
 * readAndExec runs read before exec so the queue holds messages when exec starts.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.executions.SyncTaskExecExecution;
import com.lc.ibps.executions.SyncTaskExecStatusExecution;
import com.lc.ibps.executions.SyncTaskReadExecution;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AsyncExecJobsTest extends JobTestSupport {

	@Autowired
	private ITenantTokenService tokenService;
	@Autowired
	private BpmExecErrRepository bpmExecErrRepository;
	@Autowired
	private BpmExecParamsRepository bpmExecParamsRepository;
	@Autowired
	private BpmProcInstService bpmProcInstService;
	@Autowired
	private BpmTaskActionService bpmTaskActionService;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmExecErr bpmExecErr;

	@BeforeEach
	void rate() {
		// Puts back the configured rate, since a test may have lowered it.
		setRate(asyncConfig.getRate(), asyncConfig.getRateIntervalSeconds());
		main.update("INSERT INTO BPM_INST VALUES ('inst1')");
		main.update("INSERT INTO BPM_TASK (ID_, PROC_INST_ID_) VALUES ('task1', 'inst1'), ('task2', 'inst1')");
	}

	private void setRate(long rate, long intervalSeconds) {
		// The old limiter is deleted first so the new rate and interval replace whatever an
		// earlier test set.
		asyncRedissonManager.getRateLimiter("waiting-queue").delete();
		asyncRedissonManager.initRateLimiter("waiting-queue", rate, intervalSeconds);
	}

	/**
	 * Reads the pending records into the queue, then runs the exec job once.
	 */
	private void readAndExec(boolean delete, int maxRepeatTimes) {
		new SyncTaskReadExecution(100, bpmExecErrRepository, asyncRedissonManager, asyncConfig, tokenService, 0).apply(null);
		exec(delete, maxRepeatTimes);
	}

	/**
	 * delete chooses between removing finished records and keeping them as success; maxRepeatTimes
	 * caps the retries of a failing record.
	 */
	private void exec(boolean delete, int maxRepeatTimes) {
		new SyncTaskExecExecution(asyncRedissonManager, asyncConfig, tokenService, bpmExecErrRepository, bpmExecParamsRepository, bpmProcInstService,
				bpmTaskActionService, bpmInstRepository, bpmTaskRepository, delete, maxRepeatTimes).apply(null);
	}

	private List<String> records() {
		// CONCAT_WS skips NULL values, so a record without a cause shows as three fields, for
		// example "e1:success:0".
		return main.queryForList("SELECT CONCAT_WS(':', ID_, STATUS_, REPEAT_TIMES_, CAUSE_) FROM BPM_EXEC_ERR ORDER BY ID_", String.class);
	}

	@Test
	void execCompletesTasksAndDeletesRecords() {
		insertExec(main, "e1", "task1", "inst1", "pendding", 2000);
		insertExec(main, "e2", "task2", "inst1", "pendding", 1000);
		// e3 names a task that does not exist and has no params row, yet the assertions below
		// expect it to be gone as well.
		insertExec(main, "e3", "gone", "inst1", "pendding", 1000);
		main.update("INSERT INTO BPM_EXEC_PARAMS VALUES ('e1', '{}'), ('e2', '{}')");
		readAndExec(true, 3);
		// Completing task1 and task2 deletes their BPM_TASK rows, so the table ends empty.
		assertEquals(List.of(), main.queryForList("SELECT ID_ FROM BPM_TASK", String.class));
		assertEquals(List.of(), records());
		assertEquals(0, main.queryForObject("SELECT COUNT(*) FROM BPM_EXEC_PARAMS", Integer.class));
	}

	@Test
	void execKeepsRecordsAsSuccessWithoutDelete() {
		insertExec(main, "e1", "task1", "inst1", "pendding", 1000);
		main.update("INSERT INTO BPM_EXEC_PARAMS VALUES ('e1', '{}')");
		// With delete false the record stays as success with 0 repeats, and only task1, the
		// record's task, is completed.
		readAndExec(false, 3);
		assertEquals(List.of("e1:success:0"), records());
		assertEquals(List.of("task2"), main.queryForList("SELECT ID_ FROM BPM_TASK", String.class));
	}

	@Test
	void recordWithoutParamsIsRetriedUntilFailure() {
		insertExec(main, "e1", "task1", "inst1", "pendding", 1000);
		// With maxRepeatTimes 2 and no params, the first run leaves e1 pending with 1 repeat and a
		// cause; the second run reaches 2 and marks it failure.
		readAndExec(true, 2);
		assertEquals(List.of("e1:pendding:1:No params of async task e1"), records());
		readAndExec(true, 2);
		assertEquals(List.of("e1:failure:2:No params of async task e1"), records());
	}

	@Test
	void execTakesNothingWithoutATicket() throws Exception {
		// One permit per 3600 seconds: the first exec uses it, so e2, published by the second
		// read, stays in the queue and its record stays pending with 0 repeats.
		setRate(1, 3600);
		insertExec(main, "e1", "task1", "inst1", "pendding", 1000);
		main.update("INSERT INTO BPM_EXEC_PARAMS VALUES ('e1', '{}')");
		readAndExec(true, 3);
		insertExec(main, "e2", "task2", "inst1", "pendding", 1000);
		readAndExec(true, 3);
		assertEquals(List.of(List.of("e2")), drainQueue());
		assertEquals(List.of("e2:pendding:0"), records());
	}

	@Test
	void recoveryFailsOnlyLongRunningRecords() {
		insertExec(main, "old", "task1", "inst1", "running", 40 * 60000);
		insertExec(main, "recent", "task2", "inst1", "running", 5 * 60000);
		insertExec(main, "pending", "task3", "inst1", "pendding", 40 * 60000);
		insertExec(tenant, "tenantOld", "task4", "inst4", "running", 40 * 60000);
		// 30 sits between the 40- and 5-minute ages. Only the old running record becomes failure
		// with cause "interrupted"; an old pending record and a recent running one are left alone,
		// and the tenant database is handled too.
		new SyncTaskExecStatusExecution(30, bpmExecErr, "failure", "interrupted").apply(null);
		assertEquals(List.of("old:failure:0:interrupted", "pending:pendding:0", "recent:running:0"), records());
		assertEquals("failure", tenant.queryForObject("SELECT STATUS_ FROM BPM_EXEC_ERR", String.class));
	}
}
