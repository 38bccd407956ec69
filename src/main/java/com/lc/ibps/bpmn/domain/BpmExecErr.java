/*
 * Status recovery for BPM_EXEC_ERR rows, run on whichever data source the calling thread has
 * selected.
 */
package com.lc.ibps.bpmn.domain;

import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;

import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 
 * <pre> 
 * 描述：异步执行记录领域，作用于当前数据源
 */
@Service
public class BpmExecErr {

	private JdbcTemplate jdbcTemplate;

	public BpmExecErr(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 更新时间早于last的执行中记录改为指定状态及原因
	 */
	public void recoverExecStatus(Date last, BpmnAsyncStatus status, String cause) {
		// Only rows still RUNNING and last touched before last change. BpmAsyncUtil.exec stamps
		// UPDATE_TIME_ when it marks a row RUNNING, so a row whose run never reached a final
		// status keeps an old time until this resets it, e.g. to PENDDING.
		jdbcTemplate.update("UPDATE BPM_EXEC_ERR SET STATUS_ = ?, CAUSE_ = ?, UPDATE_TIME_ = ? WHERE STATUS_ = ? AND UPDATE_TIME_ < ?",
				status.getValue(), cause, new Date(), BpmnAsyncStatus.RUNNING.getValue(), last);
	}
}
