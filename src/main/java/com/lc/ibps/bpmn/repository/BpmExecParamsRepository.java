/*
 * Reads and deletes the saved parameters of an execution record, keyed by the record's id.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 
 * <pre> 
 * 描述：异步执行参数（BPM_EXEC_PARAMS，ID_同执行记录）
 */
@Repository
public class BpmExecParamsRepository {

	private JdbcTemplate jdbcTemplate;

	public BpmExecParamsRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public String get(String id) {
		List<String> params = jdbcTemplate.queryForList("SELECT PARAMS_ FROM BPM_EXEC_PARAMS WHERE ID_ = ?", String.class, id);
		// Null when no row exists; BpmAsyncUtil.exec turns that into a failure of the record.
		return params.isEmpty() ? null : params.get(0);
	}

	public void delete(String id) {
		jdbcTemplate.update("DELETE FROM BPM_EXEC_PARAMS WHERE ID_ = ?", id);
	}
}
