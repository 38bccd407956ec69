/*
 * Reads execution-error records up to a cutoff time and publishes them to the bounded queue
 * through BpmTaskSyncUtil. It works first on the default data source, then, when multi-tenancy is
 * on, on each tenant returned by TenantQueryUtil.findAllPassed. A unique handler validator on
 * "business.auto.async.task.read.diff" guards each run, and it is unlocked in finally on every
 * exit. apply computes one cutoff from the delay in minutes plus an offset in milliseconds, and
 * every source is read against it. Each tenant pass switches the tenant context and data source
 * before readDatas, then restores them afterwards.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.utils.BpmTaskSyncUtil;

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
 * 描述：任务执行轮询读取
 */
public class SyncTaskReadDiffExecution implements Function<Void, Void> {
	// -----------------------------------------------------------------------------------
	// 0. Constant
	// -----------------------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskReadDiffExecution.class);

	// -----------------------------------------------------------------------------------
	// 1. Attribute
	// -----------------------------------------------------------------------------------
	private int readSize;
	private long delayedPeriod;
	private BpmExecErrRepository bpmExecErrRepository;
	private AsyncRedissonManager asyncRedissonManager;
	private AsyncConfig asyncConfig;
	private ITenantTokenService tokenService;
	private int delayedOffsetMs;

	// -----------------------------------------------------------------------------------
	// 2. Logic
	// -----------------------------------------------------------------------------------
	public SyncTaskReadDiffExecution(int readSize, long delayedPeriod, BpmExecErrRepository bpmExecErrRepository, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, ITenantTokenService tokenService, int delayedOffsetMs) {
		// A non-positive readSize falls back to 100, so 0 or -5 both become 100.
		this.readSize = readSize <= 0 ? 100 : readSize;
		this.delayedPeriod = delayedPeriod;
		this.bpmExecErrRepository = bpmExecErrRepository;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.tokenService = tokenService;
		// Negative offsets are clamped to 0, so the offset can only move the cutoff later, never
		// earlier.
		this.delayedOffsetMs = delayedOffsetMs <= 0 ? 0 : delayedOffsetMs;
	}

	@Override
	public Void apply(Void t) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			String key = "business.auto.async.task.read.diff";
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "read.diff", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
			// Captured before the validation check; the cutoff is derived from this instant once
			// the check passes.
			Date current = new Date();
			if(null != errors && errors.hasError()) {
				return null;
			}
			
			// 1. 计算读取截止时间（延迟周期+偏移毫秒）
			current = DateUtil.addMinutes(current, -(int) delayedPeriod);
			current = DateUtil.addMilliseconds(current, delayedOffsetMs);
			// The same cutoff is later passed to every tenant, so all sources are read against one
			// instant.
			readDatas(current);
			
			// 3. 当前-业务数据处理
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read diff successful by portal", Thread.currentThread().getName());
			}
			
			// 4. 多租户-业务数据处理
			if(TenantUtil.isTenantEnabled()) {
				// Set once before the loop, so every tenant pass runs under the same access token.
				ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if (BeanUtils.isNotEmpty(allPassed)) {
					for (Map passed : allPassed) {
						// execForTenant catches its own exceptions, so one failing tenant does not
						// stop the others.
						execForTenant(current, passed);
					}
				}
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read diff successful", Thread.currentThread().getName());
			}
		} catch (Exception e) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task read diff of {}", Thread.currentThread().getName(), e.getMessage());
			}
		} finally {
			// 5. 解锁
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
		return null;
	}
	
	/**
	 * Runs against whatever data source and tenant are active when called, which is why
	 * execForTenant switches them first.
	 */
	private void readDatas(Date current) {
		// 1. 查询数据-差异本地和队列的数据
		DefaultQueryFilter queryFilter = BpmTaskSyncUtil.createDefaultQueryFilter(readSize, bpmExecErrRepository, current);
		// readSize sets both the query filter size and the publish call. The null arguments and
		// the string "read diff" are passed as they stand.
		BpmTaskSyncUtil.readDatasPublishBounded(queryFilter, readSize, bpmExecErrRepository, asyncRedissonManager, asyncConfig, null, "read diff", null, current);
	}
	
	/**
	 * 超级用户同步指定租户
	 * @param passed
	 */
	private void execForTenant(Date current, Map passed) {
		// A missing id or code becomes an empty string, so the alias lookup and the log lines get
		// a value instead of null.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		try {
			// The alias is resolved before the tenant is forced. A blank alias leaves the current
			// data source active.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			// 租户上下文+存在自定义动态数据源的切换处理
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			if (StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			// 数据同步
			readDatas(current);
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read diff successful by tenant {}", Thread.currentThread().getName(), code);
			}
		} catch (Exception ignore) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Async task read diff by tenant {} of {}", Thread.currentThread().getName(), code, ignore.getMessage());
			}
		} finally {
			// 清除租户上下文+还原数据源
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			// Runs after the data source reset, on success or failure, so the next tenant starts
			// without this tenant's forced context.
			TenantContext.clearForceTenantObject();
		}
	}
}
