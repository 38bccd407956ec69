/*
 * Stand-in for the workflow engine's task actions (not part of this service): completing a task
 * finishes it by deleting its BPM_TASK row in the data source in use.
 */
package com.lc.ibps.bpmn.api.service.impl;

import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class BpmEngineServiceStandIn implements BpmTaskActionService, BpmProcInstService {

	private JdbcTemplate jdbcTemplate;

	public BpmEngineServiceStandIn(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public void complete(String taskId, String params) {
		jdbcTemplate.update("DELETE FROM BPM_TASK WHERE ID_ = ?", taskId);
	}
}
