/*
 * Keeps BPM_TASK_REVOKABLE limited to tasks still in BPM_TASK on the thread's current data source;
 * running it again with no task changes deletes nothing.
 */
package com.lc.ibps.bpmn.domain;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 
 * <pre> 
 * 描述：可撤回任务领域，作用于当前数据源
 */
@Service
public class BpmTaskRevokable {

	private JdbcTemplate jdbcTemplate;

	public BpmTaskRevokable(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 删除任务已不存在的可撤回记录
	 */
	public void syncTaskRevokable() {
		jdbcTemplate.update("DELETE FROM BPM_TASK_REVOKABLE WHERE TASK_ID_ NOT IN (SELECT ID_ FROM BPM_TASK)");
	}
}
