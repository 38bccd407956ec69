/*
 * Tests the read jobs, which publish pending BPM_EXEC_ERR records from the main and tenant
 * databases to the waiting queue. Each message is a list of records grouped by process instance,
 * or by batch target when tasks belong to a batch. read builds a read job with a chosen page size,
 * and drainQueue returns the message contents in queue order.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.executions.SyncTaskReadDiffExecution;
import com.lc.ibps.executions.SyncTaskReadExecution;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AsyncReadJobsTest extends JobTestSupport {

	@Autowired
	private BpmExecErrRepository bpmExecErrRepository;
	@Autowired
	private ITenantTokenService tokenService;

	private SyncTaskReadExecution read(int readSize) {
		return new SyncTaskReadExecution(readSize, bpmExecErrRepository, asyncRedissonManager, asyncConfig, tokenService, 0);
	}

	@Test
	void readPublishesPendingRecordsPerInstanceThenOnlyNewOnes() throws Exception {
		insertExec(main, "e1", "task1", "inst1", "pendding", 3000);
		insertExec(main, "e2", "task2", "inst2", "pendding", 2000);
		insertExec(main, "e3", "task3", "inst1", "pendding", 1000);
		insertExec(main, "e4", "task4", "inst1", "running", 1000);
		insertExec(tenant, "e5", "task5", "inst5", "pendding", 1000);
		SyncTaskReadExecution read = read(100);
		read.apply(null);
		// e4 is running and left out. e1 and e3 share inst1 and go together, oldest first, and the
		// tenant record e5 follows the main ones.
		assertEquals(List.of(List.of("e1", "e3"), List.of("e2"), List.of("e5")), drainQueue());

		// The same instance runs again and publishes only e6. The pauses place e6's time strictly
		// between the two runs.
		Thread.sleep(5);
		insertExec(main, "e6", "task6", "inst1", "pendding", 0);
		Thread.sleep(5);
		read.apply(null);
		assertEquals(List.of(List.of("e6")), drainQueue());
	}

	@Test
	void batchTasksReachTheQueueTogetherUnderTheirTarget() throws Exception {
		// task1 and task2 are sign-batch tasks with one target, so e1 and e2 share a message even
		// though their instances differ; e3 is published on its own first.
		main.update("INSERT INTO BPM_TASK (ID_, BATCH_TYPE_, TARGET_TASK_ID_) VALUES ('task1', 'sign', 'target'), ('task2', 'sign', 'target'), ('task3', NULL, NULL)");
		insertExec(main, "e1", "task1", "inst1", "pendding", 3000);
		insertExec(main, "e2", "task2", "inst2", "pendding", 2000);
		insertExec(main, "e3", "task3", "inst1", "pendding", 1000);
		read(100).apply(null);
		assertEquals(List.of(List.of("e3"), List.of("e1", "e2")), drainQueue());
	}

	@Test
	void readGoesThroughEveryPage() throws Exception {
		for (int i = 1; i <= 5; i++) {
			insertExec(main, "e" + i, "task" + i, "inst1", "pendding", 6000 - i * 1000);
		}
		// A page size of 2 spreads the five records over three pages, and all of them still arrive
		// as one inst1 message.
		read(2).apply(null);
		assertEquals(List.of(List.of("e1", "e2", "e3", "e4", "e5")), drainQueue());
	}

	@Test
	void readDiffPublishesOnlyPendingRecordsOlderThanTheDelay() throws Exception {
		insertExec(main, "old", "task1", "inst1", "pendding", 40 * 60000);
		insertExec(main, "recent", "task2", "inst2", "pendding", 5 * 60000);
		insertExec(main, "running", "task3", "inst3", "running", 40 * 60000);
		insertExec(tenant, "tenantOld", "task4", "inst4", "pendding", 40 * 60000);
		// The second argument, 30, splits the 40-minute and 5-minute ages. Only old pending
		// records from each database are published; the running one is not.
		new SyncTaskReadDiffExecution(100, 30, bpmExecErrRepository, asyncRedissonManager, asyncConfig, tokenService, 1000).apply(null);
		assertEquals(List.of(List.of("old"), List.of("tenantOld")), drainQueue());
	}
}
