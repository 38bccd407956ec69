/*
 * Takes one batch of execution-error records from the "waiting-queue" and hands it to
 * BpmAsyncUtil.exec for processing. Each apply call first asks a Redisson rate limiter of the same
 * name for a permit, waiting up to the configured acquire timeout. Only with a permit does it take
 * a bounded batch from the queue, waiting up to the bounded timeout. The constructor keeps the
 * repositories, services, delete flag and repeat limit, and every batch is passed to the executor
 * with them unchanged. Any failure is logged at warn level and swallowed, so apply always returns
 * null.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RRateLimiter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <pre> 
 * 描述：顺序任务执行 
 */
public class SyncTaskExecExecution implements Function<Void, Void> {
	// -----------------------------------------------------------------------------------
	// 0. Constant
	// -----------------------------------------------------------------------------------
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskExecExecution.class);
	
	// -----------------------------------------------------------------------------------
	// 1. Attribute
	// -----------------------------------------------------------------------------------
	private AsyncRedissonManager asyncRedissonManager;
	private AsyncConfig asyncConfig;
	private ITenantTokenService tokenService;
	private BpmExecErrRepository bpmExecErrRepository;
	private BpmExecParamsRepository bpmExecParamsRepository;
	private BpmProcInstService bpmProcInstService;
	private BpmTaskActionService bpmTaskActionService;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * delete and maxRepeatTimes are not read in this class; both are forwarded unchanged to
	 * BpmAsyncUtil.exec with each batch, which decides their effect.
	 */
	private boolean delete;
	private int maxRepeatTimes;

	// -----------------------------------------------------------------------------------
	// 2. Logic
	// -----------------------------------------------------------------------------------
	public SyncTaskExecExecution(AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, ITenantTokenService tokenService,
			BpmExecErrRepository bpmExecErrRepository, BpmExecParamsRepository bpmExecParamsRepository,
			BpmProcInstService bpmProcInstService, BpmTaskActionService bpmTaskActionService, BpmInstRepository bpmInstRepository,
			BpmTaskRepository bpmTaskRepository, boolean delete, int maxRepeatTimes) {
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.tokenService = tokenService;

		this.bpmExecErrRepository = bpmExecErrRepository;
		this.bpmExecParamsRepository = bpmExecParamsRepository;
		this.bpmProcInstService = bpmProcInstService;
		this.bpmTaskActionService = bpmTaskActionService;
		this.bpmInstRepository = bpmInstRepository;
		this.bpmTaskRepository = bpmTaskRepository;
		this.delete = delete;
		this.maxRepeatTimes = maxRepeatTimes;
	}

	@Override
	public Void apply(Void t) {
		RRateLimiter rateLimiter = null;
		try {
			// 1. 获取队列数据，注意内部存在阻塞，获取多个为了提升数据误同步率
			asyncRedissonManager = AppUtil.getBean(AsyncRedissonManager.class);
			
			// The limiter and the queue share the name "waiting-queue". One permit is taken per
			// pull, whatever the size of the batch that follows.
			rateLimiter = asyncRedissonManager.getRateLimiter("waiting-queue");
			// Blocks for at most getTryAcquireTimeoutSeconds seconds. A false result means no
			// permit arrived in that time, and this run only writes a debug line.
			boolean ticket = rateLimiter.tryAcquire(asyncConfig.getTryAcquireTimeoutSeconds(), TimeUnit.SECONDS);
			if(ticket) {
				@SuppressWarnings("unchecked")
				List<BpmExecErrPo> datas = (List<BpmExecErrPo>) asyncRedissonManager.consumeBounded("waiting-queue", asyncConfig.getBoundedTimeoutSeconds(), TimeUnit.SECONDS);
				
				// 2. PROC-业务数据处理
				int size = BeanUtils.isNotEmpty(datas) ? datas.size() : 0;
				// size is 0 for a null or empty batch, so the info and debug lines appear only
				// when records were actually taken from the queue.
				if(size > 0 && LOGGER.isInfoEnabled()) {
					LOGGER.info("{} - Async task exec datas of {}", Thread.currentThread().getName(), size);
				}
				// The batch is forwarded even when it is null or empty; how that case is handled
				// is left to BpmAsyncUtil.exec.
				BpmAsyncUtil.exec(tokenService, bpmExecErrRepository, bpmExecParamsRepository, bpmProcInstService, bpmTaskActionService, bpmInstRepository, bpmTaskRepository, datas, delete, maxRepeatTimes);
				if(size > 0 && LOGGER.isDebugEnabled()) {
					LOGGER.debug("{} - Async task exec successful by {}", Thread.currentThread().getName(), size);
				}
			} else {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("{} - Async task exec failure by no ticket", Thread.currentThread().getName());
				}
			}
		} catch (Exception e) {
			// Exceptions from the limiter, the queue or the executor all end here with only the
			// message logged. Nothing is rethrown to the caller.
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task exec of {}", Thread.currentThread().getName(), e.getMessage());
			}
		}
		return null;
	}
}
