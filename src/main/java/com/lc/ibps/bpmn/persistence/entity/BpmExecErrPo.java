/*
 * Row of BPM_EXEC_ERR, filled by BeanPropertyRowMapper from the aliases id, taskId, proInstId and
 * repeatTimes in BpmExecErrRepository.query. repeatTimes counts failed runs and is compared with
 * the limit in BpmAsyncUtil.exec.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.io.Serializable;

/**
 * 
 * <pre> 
 * 描述：异步执行记录（BPM_EXEC_ERR）
 */
public class BpmExecErrPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String taskId;
	/**
	 * Holds PROC_INST_ID_, which is looked up in BPM_INST before the task is completed.
	 */
	private String proInstId;
	private int repeatTimes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProInstId() {
		return proInstId;
	}

	public void setProInstId(String proInstId) {
		this.proInstId = proInstId;
	}

	public int getRepeatTimes() {
		return repeatTimes;
	}

	public void setRepeatTimes(int repeatTimes) {
		this.repeatTimes = repeatTimes;
	}
}
