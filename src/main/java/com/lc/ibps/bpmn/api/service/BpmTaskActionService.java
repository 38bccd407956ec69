/*
 * Completes a task; params is the text loaded from BPM_EXEC_PARAMS for the record.
 */
package com.lc.ibps.bpmn.api.service;

public interface BpmTaskActionService {

	void complete(String taskId, String params);
}
