/*
 * Scheduled read step for async execution records. Each run first tries a Redis lock shared by
 * every process, so only the lock holder reads in a tick and the rest return at once. The holder
 * computes a cutoff of now minus readOffsetMs and reads on the main data source from the previous
 * cutoff up to this one. It then repeats the same window for each approved tenant after switching
 * the thread's data source alias. The begin field carries the cutoff between runs and moves
 * forward only when a run finishes without an escaping exception, so a failed run's window is read
 * again next time.
 */
package com.lc.ibps.executions;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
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
public class SyncTaskReadExecution implements Function<Void, Void> {
	// -----------------------------------------------------------------------------------
	// 0. Constant
	// -----------------------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskReadExecution.class);

	// -----------------------------------------------------------------------------------
	// 1. Attribute
	// -----------------------------------------------------------------------------------
	private int readSize;
	/**
	 * Passed through to BpmTaskSyncUtil for every read, main and tenant alike, as is
	 * asyncRedissonManager.
	 */
	private BpmExecErrRepository bpmExecErrRepository;
	private AsyncRedissonManager asyncRedissonManager;
	private AsyncConfig asyncConfig;
	/**
	 * Supplies the access token set on the thread before tenant lookups.
	 */
	private ITenantTokenService tokenService;
	/**
	 * Cutoff lag: with 5000, a run at time T reads only up to T minus 5 seconds.
	 */
	private int readOffsetMs;
	/**
	 * 上次读取的截止时间，首次读取前为空
	 */
	private Date begin;

	// -----------------------------------------------------------------------------------
	// 2. Logic
	// -----------------------------------------------------------------------------------
	public SyncTaskReadExecution(int readSize, BpmExecErrRepository bpmExecErrRepository, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, ITenantTokenService tokenService, int readOffsetMs) {
		// Zero or negative sizes fall back to 100.
		this.readSize = readSize <= 0 ? 100 : readSize;
		this.bpmExecErrRepository = bpmExecErrRepository;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.tokenService = tokenService;
		// Negative offsets are clamped to 0, so the cutoff never lies after now.
		this.readOffsetMs = readOffsetMs <= 0 ? 0 : readOffsetMs;
	}

	@Override
	public Void apply(Void t) {
		// Declared outside the try so finally can release it even when lock creation fails.
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			String key = "business.auto.async.task.read";
			// Scene read with this key names the one lock every process competes for on each tick.
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "read", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
			Date current = new Date();
			// Lock held elsewhere: skip this tick; finally still runs but releases nothing, since
			// this thread holds no lock.
			if(null != errors && errors.hasError()) {
				return null;
			}
			
			// 1. 计算读取截止时间（当前-偏移毫秒）
			current = DateUtil.addMilliseconds(current, -readOffsetMs);
			// The main data source is read first, on whatever alias the thread carries.
			readDatas(current);
			
			// 2. 当前-业务数据处理
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read successful by portal", Thread.currentThread().getName());
			}
			
			// 3. 多租户-业务数据处理
			if(TenantUtil.isTenantEnabled()) {
				// The token is set once before any tenant work on this thread.
				ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if (BeanUtils.isNotEmpty(allPassed)) {
					for (Map passed : allPassed) {
						// Every tenant gets the same cutoff as the main read, so all data sources
						// share one window per run.
						execForTenant(current, passed);
					}
				}
			}
			// 4. 全部读取后截止时间后移
			begin = current;
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read successful", Thread.currentThread().getName());
			}
		} catch (Exception e) {
			// Any failure before the end of the try leaves begin unchanged, so the next run starts
			// again from the old start.
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task read of {}", Thread.currentThread().getName(), e.getMessage());
			}
		} finally {
			// 5. 解锁
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
		// Always returns null; the scheduler ignores the value.
		return null;
	}
	
	/**
	 * 读取上次截止时间（含）至本次截止时间的待执行记录
	 */
	private void readDatas(Date current) {
		// A new filter is built on each call, so the begin condition is never carried over between
		// tenants.
		DefaultQueryFilter queryFilter = BpmTaskSyncUtil.createDefaultQueryFilter(readSize, bpmExecErrRepository, current);
		// On the first run begin is null, so there is no lower bound. Later, with previous cutoff
		// c1 and current cutoff c2, the filter adds CREATE_TIME_ >= c1 and c2 is passed along.
		if(null != begin) {
			queryFilter.addFilterWithRealValue("CREATE_TIME_", begin, begin, QueryOP.GREAT_EQUAL, FieldRelation.AND);
		}
		// The scene read and both window bounds go with the filter to BpmTaskSyncUtil, which does
		// the reading and publishing.
		BpmTaskSyncUtil.readDatasPublishBounded(queryFilter, readSize, bpmExecErrRepository, asyncRedissonManager, asyncConfig, null, "read", begin, current);
	}
	
	/**
	 * 超级用户同步指定租户
	 * @param passed
	 */
	private void execForTenant(Date current, Map passed) {
		// A missing id or code becomes an empty string rather than null.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		try {
			// A blank alias means the tenant uses the main data source and no switch is made.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			// 租户上下文+存在自定义动态数据源的切换处理
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			if (StringUtil.isNotBlank(dsAlias)) {
				// Only the alias changes; the thread's current database type is kept.
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			// 数据同步
			readDatas(current);
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read successful by tenant {}", Thread.currentThread().getName(), code);
			}
		} catch (Exception ignore) {
			// A failure for one tenant is logged here and the loop continues; it does not keep
			// begin from advancing.
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Async task read by tenant {} of {}", Thread.currentThread().getName(), code, ignore.getMessage());
			}
		} finally {
			// 清除租户上下文+还原数据源
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			// Cleared only after the restore, because the restore reads the captured alias.
			TenantContext.clearForceTenantObject();
		}
	}
}
