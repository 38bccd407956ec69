/*
 * Looks up a process instance row on the thread's current data source.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BpmInstRepository {

	private JdbcTemplate jdbcTemplate;

	public BpmInstRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public Map<String, Object> get(String id) {
		List<Map<String, Object>> insts = jdbcTemplate.queryForList("SELECT * FROM BPM_INST WHERE ID_ = ?", id);
		// Null means the instance is gone; BpmAsyncUtil.exec then skips completing the task.
		return insts.isEmpty() ? null : insts.get(0);
	}
}
