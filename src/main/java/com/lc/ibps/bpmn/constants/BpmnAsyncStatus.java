/*
 * Status of an execution record, stored in BPM_EXEC_ERR as the lower-case name.
 */
package com.lc.ibps.bpmn.constants;

/**
 * 
 * <pre> 
 * 描述：异步任务执行状态
 */
public enum BpmnAsyncStatus {
	PENDDING, RUNNING, SUCCESS, FAILURE;

	/**
	 * PENDDING is stored as "pendding", matching the SQL status values.
	 */
	public String getValue() {
		return name().toLowerCase();
	}

	public static BpmnAsyncStatus to(String value) {
		// Reverse of getValue; an unknown value throws IllegalArgumentException and null throws
		// NullPointerException.
		return valueOf(value.toUpperCase());
	}
}
