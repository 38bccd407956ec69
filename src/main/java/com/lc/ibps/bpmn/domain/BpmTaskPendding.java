/*
 * Reconciles BPM_TASK_PENDDING with BPM_TASK on the thread's current data source.
 */
package com.lc.ibps.bpmn.domain;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 
 * <pre> 
 * 描述：待办任务领域，作用于当前数据源
 */
@Service
public class BpmTaskPendding {

	private JdbcTemplate jdbcTemplate;

	public BpmTaskPendding(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 删除任务已不存在的待办，补充缺少的任务待办
	 */
	public void syncTaskPendding() {
		// The delete runs first, so rows for removed tasks are gone before the insert fills gaps.
		jdbcTemplate.update("DELETE FROM BPM_TASK_PENDDING WHERE TASK_ID_ NOT IN (SELECT ID_ FROM BPM_TASK)");
		// NOT EXISTS adds only tasks that have no row yet, so running the method again with no
		// task changes touches nothing.
		jdbcTemplate.update("INSERT INTO BPM_TASK_PENDDING (TASK_ID_, PROC_INST_ID_, NAME_) SELECT t.ID_, t.PROC_INST_ID_, t.NAME_ FROM BPM_TASK t"
				+ " WHERE NOT EXISTS (SELECT 1 FROM BPM_TASK_PENDDING p WHERE p.TASK_ID_ = t.ID_)");
	}
}
