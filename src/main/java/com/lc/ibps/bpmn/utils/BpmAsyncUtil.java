/*
 * Drives a batch of BPM_EXEC_ERR records through the repositories and BpmTaskActionService on the
 * thread's current data source. Each record is handled in its own try block, so a failure is
 * written back to that record and the loop moves on to the next one. The access token is fetched
 * once and set on the thread before the first record, so the whole batch runs under it.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

import java.util.List;

/**
 * 
 * <pre> 
 * 描述：异步任务顺序执行
 */
public class BpmAsyncUtil {

	/**
	 * 按顺序执行每条记录：实例及任务仍存在时以保存的参数完成任务，之后删除（delete）或标记成功；
	 * 出错时重试次数+1，未达maxRepeatTimes回到待执行，否则失败
	 */
	public static void exec(ITenantTokenService tokenService, BpmExecErrRepository bpmExecErrRepository, BpmExecParamsRepository bpmExecParamsRepository,
			BpmProcInstService bpmProcInstService, BpmTaskActionService bpmTaskActionService, BpmInstRepository bpmInstRepository,
			BpmTaskRepository bpmTaskRepository, List<BpmExecErrPo> datas, boolean delete, int maxRepeatTimes) {
		// A null or empty batch returns before any token is fetched.
		if(BeanUtils.isEmpty(datas)) {
			return;
		}
		ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());
		for (BpmExecErrPo po : datas) {
			String id = po.getId();
			try {
				// RUNNING is written first with the unchanged count, stamping UPDATE_TIME_ so a
				// run that stops here can be recovered later.
				bpmExecErrRepository.updateStatus(id, BpmnAsyncStatus.RUNNING, null, po.getRepeatTimes());
				// Both rows must exist; if either is gone the task is not completed, yet the
				// record is still deleted or marked SUCCESS below, so it is not retried.
				if(null != bpmInstRepository.get(po.getProInstId()) && null != bpmTaskRepository.get(po.getTaskId())) {
					String params = bpmExecParamsRepository.get(id);
					if(null == params) {
						// Thrown so a record without parameters goes through the retry counting
						// instead of being completed without them.
						throw new IllegalStateException("No params of async task " + id);
					}
					bpmTaskActionService.complete(po.getTaskId(), params);
				}
				if(delete) {
					bpmExecErrRepository.delete(id);
					bpmExecParamsRepository.delete(id);
				} else {
					bpmExecErrRepository.updateStatus(id, BpmnAsyncStatus.SUCCESS, null, po.getRepeatTimes());
				}
			} catch (Exception e) {
				// Example: with maxRepeatTimes 3, a record at 1 moves to 2 and back to PENDDING,
				// and at 2 it moves to 3 and becomes FAILURE. A maxRepeatTimes of 0 or 1 fails on
				// the first error.
				int repeatTimes = po.getRepeatTimes() + 1;
				BpmnAsyncStatus status = repeatTimes >= maxRepeatTimes ? BpmnAsyncStatus.FAILURE : BpmnAsyncStatus.PENDDING;
				// A null message stores a null cause; an exception thrown by this update itself
				// leaves the loop.
				bpmExecErrRepository.updateStatus(id, status, e.getMessage(), repeatTimes);
			}
		}
	}
}
