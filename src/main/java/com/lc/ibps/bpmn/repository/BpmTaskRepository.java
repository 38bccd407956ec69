/*
 * Looks up a task row on the thread's current data source.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BpmTaskRepository {

	private JdbcTemplate jdbcTemplate;

	public BpmTaskRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public Map<String, Object> get(String id) {
		List<Map<String, Object>> tasks = jdbcTemplate.queryForList("SELECT * FROM BPM_TASK WHERE ID_ = ?", id);
		// Null means the task is gone; BpmAsyncUtil.exec then skips completion but still closes
		// the record.
		return tasks.isEmpty() ? null : tasks.get(0);
	}
}
