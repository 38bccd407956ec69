/*
 * Stand-in for the workflow engine's process-structure checks (not part of this service). What
 * the engine knows of a task's node is read from BPM_TASK: BATCH_TYPE_ (subProcess, sign, gateway,
 * callActivity) and TARGET_TASK_ID_. Each batch check puts the given tasks of its type under
 * their target id; the error joiner is left alone (batch type "merge").
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BpmUtil {

	public static void batchSubProccesValid(String batchType, Map<String, List<String>> taskSet, String[] taskIds, StringJoiner errorJoiner) {
		batch("subProcess", taskSet, taskIds, Collections.emptyMap());
	}

	public static void batchSignValid(String batchType, Map<String, List<String>> taskSet, String[] taskIds, StringJoiner errorJoiner, Map<String, List<String>> subProccessTaskSet) {
		batch("sign", taskSet, taskIds, subProccessTaskSet);
	}

	public static void batchParallelOrInclusiveGatewayValid(String batchType, Map<String, List<String>> taskSet, String[] taskIds, StringJoiner errorJoiner, Map<String, List<String>> subProccessTaskSet) {
		batch("gateway", taskSet, taskIds, subProccessTaskSet);
	}

	public static void batchCallActivityValid(String batchType, Map<String, List<String>> taskSet, String[] taskIds, StringJoiner errorJoiner) {
		batch("callActivity", taskSet, taskIds, Collections.emptyMap());
	}

	public static boolean isBatchSubProcces(Map<String, List<String>> taskSet, String taskId) {
		return contains(taskSet, taskId);
	}

	public static boolean isBatchSign(Map<String, List<String>> taskSet, String taskId) {
		return contains(taskSet, taskId);
	}

	public static boolean isBatchParallelOrInclusiveGateway(Map<String, List<String>> taskSet, String taskId) {
		return contains(taskSet, taskId);
	}

	public static boolean isBatchCallActivity(Map<String, List<String>> taskSet, String taskId) {
		return contains(taskSet, taskId);
	}

	private static void batch(String type, Map<String, List<String>> taskSet, String[] taskIds, Map<String, List<String>> skipTaskSet) {
		BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
		for (String taskId : taskIds) {
			Map<String, Object> task = bpmTaskRepository.get(taskId);
			if(null != task && type.equals(task.get("BATCH_TYPE_")) && !contains(skipTaskSet, taskId)) {
				taskSet.computeIfAbsent((String) task.get("TARGET_TASK_ID_"), k -> new ArrayList<>()).add(taskId);
			}
		}
	}

	private static boolean contains(Map<String, List<String>> taskSet, String taskId) {
		return taskSet.values().stream().anyMatch(tasks -> tasks.contains(taskId));
	}
}
