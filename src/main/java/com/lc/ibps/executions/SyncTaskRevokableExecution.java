/*
 * Runs the revokable-task sync once in the default context and then once for each approved tenant,
 * but only when a uniqueness check on a fixed key reports no error. Each tenant run forces that
 * tenant into TenantContext. When the tenant has its own data source alias, the run also switches
 * to it. Both are undone in a finally block, so one tenant's failure does not stop the loop or
 * leak its context.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmTaskRevokable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <pre> 
 * 描述：可撤回任务数据同步
 */
public class SyncTaskRevokableExecution implements Function<Void, Void> {
	// -----------------------------------------------------------------------------------
	// 0. Constant
	// -----------------------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskRevokableExecution.class);

	// -----------------------------------------------------------------------------------
	// 2. Logic
	// -----------------------------------------------------------------------------------
	@Override
	public Void apply(Void t) {
		// Declared outside the try so the finally block can hand it to processAfterInvoke. It is
		// still null there if creating the validator throws.
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			String key = "business.auto.sync.task.revokable";
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "sync", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
			// Any reported error ends the run before any sync, and the finally block still runs.
			if(null != errors && errors.hasError()) {
				return null;
			}
			
			// 1. 当前-业务数据处理
			BpmTaskRevokable bpmTaskRevokable = AppUtil.getBean(BpmTaskRevokable.class);
			
			// The default context syncs first. If this throws, the catch below skips the whole
			// tenant phase.
			bpmTaskRevokable.syncTaskRevokable();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sync task revokable successful by portal");
			}
			
			// 2. 多租户-业务数据处理
			if(TenantUtil.isTenantEnabled()) {
				ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
				// The token is put in the context before the tenant lookup on the next line.
				ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if (BeanUtils.isNotEmpty(allPassed)) {
					for (Map passed : allPassed) {
						// Each tenant has its own try block, so one failing tenant is only logged
						// and the loop goes on.
						importForTenant(passed);
					}
				}
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sync task revokable successful");
			}
		} catch (Exception e) {
			// Only the message is logged. The method returns null whether or not the sync worked.
			LOGGER.warn("Sync task revokable of {}", e.getMessage());
		} finally {
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
		return null;
	}
	
	/**
	 * 超级用户同步指定租户
	 * @param passed
	 */
	private void importForTenant(Map passed) {
		// A missing id or code becomes an empty string, so toString never sees null. A map without
		// "code" logs the tenant as an empty name.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		try {
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			// 租户上下文+存在自定义动态数据源的切换处理
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			// A blank alias keeps the current data source.
			if (StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			// 数据同步
			BpmTaskRevokable bpmTaskRevokable = AppUtil.getBean(BpmTaskRevokable.class);
			bpmTaskRevokable.syncTaskRevokable();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sync task revokable successful by tenant {}", code);
			}
		} catch (Exception ignore) {
			LOGGER.warn("Sync task revokable by tenant {} of {}", code, ignore.getMessage());
		} finally {
			// 清除租户上下文+还原数据源
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			// Cleared after the data source reset above, which reads its alias from TenantContext
			// while the forced tenant is still set. This runs even when the sync failed.
			TenantContext.clearForceTenantObject();
		}
	}

}
