/*
 * Resets the execution status of async task records that count as interrupted. It works first on
 * the default data source, then, when multi-tenancy is on, on each tenant returned by
 * TenantQueryUtil.findAllPassed. apply computes one cutoff, interruptedPeriod minutes before now.
 * It passes that same cutoff, the target status and the cause to BpmExecErr.recoverExecStatus for
 * every target. Each tenant pass forces that tenant into TenantContext and switches to the
 * tenant's data source alias when one exists. Both are undone in finally. Errors are caught
 * separately for each tenant, so one failing tenant does not stop the others.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <pre> 
 * 描述：顺序任务状态异常修复
 */
public class SyncTaskExecStatusExecution implements Function<Void, Void> {
	// -----------------------------------------------------------------------------------
	// 0. Constant
	// -----------------------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskExecStatusExecution.class);
	
	// -----------------------------------------------------------------------------------
	// 1. Attribute
	// -----------------------------------------------------------------------------------
	private long interruptedPeriod;
	/**
	 * One shared domain object; its recoverExecStatus is called once for the default source and
	 * once per tenant.
	 */
	private BpmExecErr bpmExecErr;
	/**
	 * Kept as text and converted with BpmnAsyncStatus.to at each recovery call.
	 */
	private String recoverStatus;
	private String recoverCause;

	// -----------------------------------------------------------------------------------
	// 2. Logic
	// -----------------------------------------------------------------------------------
	public SyncTaskExecStatusExecution(long interruptedPeriod, BpmExecErr bpmExecErr, String recoverStatus, String recoverCause) {
		this.interruptedPeriod = interruptedPeriod;
		this.bpmExecErr = bpmExecErr;
		this.recoverStatus = recoverStatus;
		this.recoverCause = recoverCause;
	}

	@Override
	public Void apply(Void t) {
		try {
			// 1. 计算中断判定的截止时间
			Date last = new Date();
			// interruptedPeriod is in minutes and is narrowed to int before negation. With 30, the
			// cutoff is now minus 30 minutes, and that single instant is reused for every tenant.
			last = DateUtil.addMinutes(last, -(int) interruptedPeriod);
			
			// 2. 当前-业务数据处理
			bpmExecErr.recoverExecStatus(last, BpmnAsyncStatus.to(recoverStatus), recoverCause);
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task recover status successful by portal", Thread.currentThread().getName());
			}
			
			// 3. 多租户-业务数据处理
			if(TenantUtil.isTenantEnabled()) {
				// Only reached after the default-source recovery succeeds; an exception there
				// skips the tenant loop entirely.
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if (BeanUtils.isNotEmpty(allPassed)) {
					for (Map passed : allPassed) {
						recoverExecStatusForTenant(passed, last);
					}
				}
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task recover status successful", Thread.currentThread().getName());
			}
		} catch (Exception e) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task recover status of {}", Thread.currentThread().getName(), e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * 超级用户同步指定租户
	 * @param passed
	 */
	private void recoverExecStatusForTenant(Map passed, Date last) {
		// A missing id or code becomes an empty string, so the tenant lookup and the log lines get
		// a value instead of null.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		try {
			// 租户上下文+存在自定义动态数据源的切换处理
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			// The tenant is forced into the context before its alias is resolved. A blank alias
			// leaves the current data source in place.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			if (StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			// 数据同步
			bpmExecErr.recoverExecStatus(last, BpmnAsyncStatus.to(recoverStatus), recoverCause);
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task recover status successful by tenant {}", Thread.currentThread().getName(), code);
			}
		} catch (Exception ignore) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Async task recover status by tenant {} of {}", Thread.currentThread().getName(), code, ignore.getMessage());
			}
		} finally {
			// 清除租户上下文+还原数据源
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			// Runs after the data source reset, whether or not recovery succeeded, so the next
			// tenant in the loop starts without this tenant's forced context.
			TenantContext.clearForceTenantObject();
		}
	}
}
