/*
 * Schedules background jobs for task synchronisation and for retrying asynchronous task
 * executions, each switched on by an environment property and off by default. autoExecTask looks
 * up the shared repositories and services once, prepares the Redis-backed rate limiter and bounded
 * queue named "waiting-queue", and then starts the read, exec, interrupted and delayed schedulers
 * that share them. The static helpers build a filter for pending execution records, read every
 * page of it, group the records into batches by process instance or by related-task group, and
 * publish each batch onto that bounded queue.
 */
package com.lc.ibps.utils;

import cn.hutool.core.date.DateUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.executions.SyncTaskExecExecution;
import com.lc.ibps.executions.SyncTaskExecStatusExecution;
import com.lc.ibps.executions.SyncTaskPenddingExecution;
import com.lc.ibps.executions.SyncTaskReadDiffExecution;
import com.lc.ibps.executions.SyncTaskReadExecution;
import com.lc.ibps.executions.SyncTaskRevokableExecution;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class BpmTaskSyncUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskSyncUtil.class);

    /**
     * 自动执行待审任务同步
     * <pre>
     *  默认关闭
     *  默认间隔5分钟
     * </pre>
     * @param env
     */
    public static void autoSyncTaskPending(Environment env) {
        // The default of false means this scheduler only starts when the property is set to true;
        // the interval is read only in that case.
        boolean isOpen = EnvUtil.getProperty(env,"auto.sync.task.pending.open",Boolean.class,false);
        if(isOpen) {
            // 默认5分钟
            long period=EnvUtil.getProperty(env,"auto.sync.task.pending.interval",Long.class,5L);
            //开启间隔执行待审任务
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-pending",1,period, TimeUnit.MINUTES,new SyncTaskPenddingExecution());
        }
    }

    /**
     * 自动执行可撤回任务同步
     * <pre>
     *  默认关闭
     *  默认间隔5分钟
     * </pre>
     * @param env
     */
    public static void autoSyncTaskRevokable(Environment env) {
        // Same switch pattern as the pending sync: off unless the property is true, then one
        // scheduler with a five-minute default interval.
        boolean isOpen = EnvUtil.getProperty(env,"auto.sync.task.revokable.open",Boolean.class,false);
        if(isOpen) {
            //默认5分钟
            long period=EnvUtil.getProperty(env,"auto.sync.task.revokable.interval",Long.class,5L);
            //开启间隔执行可回撤任务
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-revokable",1,period, TimeUnit.MINUTES, new SyncTaskRevokableExecution());
        }
    }

    /**
     * 自动执行异步任务
     * <pre>
     *  默认关闭
     * </pre>
     * @param env
     */
    public static void autoExecTask(Environment env) {
        // One switch covers all four async schedulers below; when it is off, none of the beans are
        // looked up and the queue is never initialised.
        boolean isOpen = EnvUtil.getProperty(env,"auto.async.task.open",Boolean.class,false);
        if(isOpen) {
            // The beans are fetched from the application context once here and the same instances
            // are handed to every scheduler's execution object, so those executions share them.
            AsyncRedissonManager asyncRedissonManager= AppUtil.getBean(AsyncRedissonManager.class);
            AsyncConfig asyncConfig= AppUtil.getBean(AsyncConfig.class);
            ITenantTokenService tokenService = AppUtil.getBean(ITenantTokenService.class);
            BpmExecErrRepository bpmExecErrRepository=AppUtil.getBean(BpmExecErrRepository.class);
            BpmExecParamsRepository bpmExecParamsRepository=AppUtil.getBean(BpmExecParamsRepository.class);
            BpmProcInstService bpmProcInstService=AppUtil.getBean(BpmProcInstService.class);
            BpmTaskActionService bpmTaskActionService=AppUtil.getBean(BpmTaskActionService.class);

            // Read through AppUtil rather than the passed Environment, with a default of true, and
            // handed unchanged to the exec execution as its delete flag.
            boolean delete= AppUtil.getProperty("com.lc.ibps.async.business.delete",Boolean.class,true);
            //初始化限流及有界队列
            asyncRedissonManager.initRateLimiter("waiting-queue",asyncConfig.getRate(),asyncConfig.getRateIntervalSeconds());
            asyncRedissonManager.initBoundedQueue("waiting-queue",asyncConfig.getBoundedCapacity());

            //开启间隔读取异步执行失败计数等待重试的任务列表
            long readPeriod=EnvUtil.getProperty(env,"auto.async.task.read.interval",Long.class,5L);
            // readSize is the page size for the repository query; 100 records per page by default,
            // with an offset of 0 ms.
            int readSize=EnvUtil.getProperty(env,"auto.async.task.read.size",Integer.class,100);
            int readOffsetMs=EnvUtil.getProperty(env,"auto.async.task.read.offset-ms",Integer.class,0);
            // This job runs in seconds, so the default read interval is 5 seconds, not the 5
            // minutes used by the pending and revokable syncs.
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(
                    1,
                    "auto-sync-task-read",
                    60,
                    readPeriod,
                    TimeUnit.SECONDS,
                    new SyncTaskReadExecution(readSize,bpmExecErrRepository,asyncRedissonManager,asyncConfig,tokenService,readOffsetMs));

            //开启间隔执行任务
            long execPeriod=EnvUtil.getProperty(env,"auto.async.task.exec.interval",Long.class,5L);
            // execCoreSize, 20 by default, is passed in the first argument position, where every
            // other scheduler here passes 1; maxRepeatTimes defaults to 3.
            int execCoreSize=EnvUtil.getProperty(env,"auto.async.task.exec.core-size",Integer.class,20);
            int maxRepeatTimes=EnvUtil.getProperty(env,"auto.async.task.exec.max-repeat-times",Integer.class,3);
            BpmInstRepository bpmInstRepository=AppUtil.getBean(BpmInstRepository.class);
            BpmTaskRepository bpmTaskRepository=AppUtil.getBean(BpmTaskRepository.class);
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(execCoreSize,"auto-sync-task-exec",60,execPeriod, TimeUnit.SECONDS,
                    new SyncTaskExecExecution(asyncRedissonManager,
                            asyncConfig,
                            tokenService,
                            bpmExecErrRepository,
                            bpmExecParamsRepository,
                            bpmProcInstService,
                            bpmTaskActionService,
                            bpmInstRepository,
                            bpmTaskRepository,
                            delete,
                            maxRepeatTimes));

            //开启间隔更新执行中但是没有任何操作的任务
            BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
            // The 30-minute interval is used both as the schedule period and as a constructor
            // argument of the status execution.
            long interruptedPeriod=EnvUtil.getProperty(env,"auto.async.task.interrupted.interval",Long.class,30L);
            // Both the recover status and the recover cause default to the FAILURE value when
            // their properties are absent.
            String recoverStatus=EnvUtil.getProperty(env,"auto.async.task.interrupted.recover-status",String.class,BpmnAsyncStatus.FAILURE.getValue());
            String recoverCause=EnvUtil.getProperty(env,"auto.async.task.interrupted.recover-cause",String.class,BpmnAsyncStatus.FAILURE.getValue());
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-interrupted",1,interruptedPeriod, TimeUnit.MINUTES,
                    new SyncTaskExecStatusExecution(interruptedPeriod,bpmExecErr,recoverStatus,recoverCause));

            //开启间隔延时执行任务
            long delayedPeriod=EnvUtil.getProperty(env,"auto.async.task.delayed.interval",Long.class,30L);
            // The delayed job reads 100 records per page and uses a 1000 ms offset by default, and
            // it also receives its own 30-minute period.
            int delayedSize=EnvUtil.getProperty(env,"auto.async.task.delayed.size",Integer.class,100);
            int delayedOffsetMs=EnvUtil.getProperty(env,"auto.async.task.delayed.offset-ms",Integer.class,1000);
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(
                    1,
                    "auto-sync-task-delayed",
                    1,
                    delayedPeriod,
                    TimeUnit.MINUTES,
                    new SyncTaskReadDiffExecution(delayedSize,delayedPeriod,bpmExecErrRepository,asyncRedissonManager,asyncConfig,tokenService,delayedOffsetMs)
            );
        }
    }

    /**
     * Reads pages recursively: it adds the current page to allDatas, and while the PageResult
     * reports a next page it moves the shared queryFilter to that page and queries again. It stops
     * on an empty page, on a result that is not a PageList, or when there is no next page. For
     * example, 250 matching rows with readSize 100 give pages 1, 2 and 3; page 3 holds 50 rows and
     * ends the recursion. The caller's filter is left pointing at the last page read.
     */
    private static void whileRead(int readSize,BpmExecErrRepository bpmExecErrRepository,DefaultQueryFilter queryFilter,List<BpmExecErrPo> allDatas,  List<BpmExecErrPo> datas){
        if(BeanUtils.isNotEmpty(datas) && datas instanceof PageList){
            allDatas.addAll(datas);
            PageList<BpmExecErrPo> pageList = (PageList)datas;
            // A missing PageResult is replaced by a fresh one, so the next-page check does not
            // dereference null; that object's default decides whether reading continues.
            PageResult pageResult = pageList.getPageResult() != null ? pageList.getPageResult() : new PageResult();
            if(pageResult.isHasNextPage()){
                DefaultPage page = new DefaultPage(pageResult.getNextPage(),readSize);
                queryFilter.setPage(page);
                datas = bpmExecErrRepository.query(queryFilter);
                whileRead(readSize,bpmExecErrRepository,queryFilter,allDatas,datas);
            }
        }
    }

    /**
     * Builds the first-page filter for pending execution records created before current, sorted
     * oldest first, with readSize rows per page.
     */
    public static DefaultQueryFilter createDefaultQueryFilter(int readSize, BpmExecErrRepository bpmExecErrRepository,Date current){
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        queryFilter.addFilterWithRealValue("STATUS_",BpmnAsyncStatus.PENDDING.getValue(),BpmnAsyncStatus.PENDDING.getValue(), QueryOP.EQUAL, FieldRelation.AND);
        // QueryOP.LESS makes the bound strict, so a record created exactly at current is left for
        // a later run.
        queryFilter.addFilterWithRealValue("CREATE_TIME_",current,current,QueryOP.LESS, FieldRelation.AND);
        List<FieldSort> fieldSortList = Lists.newArrayList();
        fieldSortList.add(new DefaultFieldSort("CREATE_TIME_", Direction.ASC));
        queryFilter.setFieldSortList(fieldSortList);
        DefaultPage defaultPage = new DefaultPage(1,readSize);
        queryFilter.setPage(defaultPage);
        return queryFilter;
    }

    /**
     * Loads every matching record, runs the optional callback, groups the records into batches and
     * publishes each batch to "waiting-queue"; begin and end are used only in the log messages.
     */
    public static void readDatasPublishBounded(DefaultQueryFilter queryFilter, int readSize, BpmExecErrRepository bpmExecErrRepository, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, Function<Void,Void> exection,String logInfo,Date begin,Date end){
        List<BpmExecErrPo> allDatas = Lists.newArrayList();
        List<BpmExecErrPo> datas = bpmExecErrRepository.query(queryFilter);
        // 分页读取全部记录
        whileRead(readSize,bpmExecErrRepository,queryFilter,allDatas,datas);

        // The callback gets null and runs after all pages are read but before anything is
        // published, and it also runs when nothing was found.
        if(Objects.nonNull(exection)){
            exection.apply(null);
        }

        //进行发布
        if(BeanUtils.isNotEmpty(allDatas)){
            Map<String, List<BpmExecErrPo>> queueDatas = Maps.newLinkedHashMap();

            // The task ids are collected in read order; the size of this list is the record count
            // that appears in the log.
            List<String> taskIdList = Lists.newArrayList();
            for (BpmExecErrPo po : allDatas) {
                taskIdList.add(po.getTaskId());
            }
            String[] taskIds = taskIdList.toArray(new String[]{});
            // Each BpmUtil validator gets the "merge" batch type and fills its map with target
            // task id to member task ids; the sign and gateway checks also receive the sub-process
            // map.
            String batchTypeInner = "merge";
            StringJoiner errorJoiner = new StringJoiner(",");
            Map<String,List<String>> subProccessTaskSet = new LinkedHashMap<>(); // key -> target task id, value -> tasks
            BpmUtil.batchSubProccesValid(batchTypeInner,subProccessTaskSet,taskIds,errorJoiner);

            Map<String,List<String>> signTaskSet = new LinkedHashMap<>(); // key -> target task id, value -> tasks
            BpmUtil.batchSignValid(batchTypeInner,signTaskSet,taskIds,errorJoiner,subProccessTaskSet);

            Map<String,List<String>> parallelOrInclusiveGatewayTaskSet = new LinkedHashMap<>(); // key -> target task id, value -> tasks
            BpmUtil.batchParallelOrInclusiveGatewayValid(batchTypeInner,parallelOrInclusiveGatewayTaskSet,taskIds,errorJoiner,subProccessTaskSet);

            Map<String,List<String>> callActivityTaskSet = new LinkedHashMap<>(); // key -> target task id, value -> tasks
            BpmUtil.batchCallActivityValid(batchTypeInner,callActivityTaskSet,taskIds,errorJoiner);

            Iterator<BpmExecErrPo> it = allDatas.iterator();

            // First pass: a record whose task is in none of the four groups goes into the batch
            // for its process instance and is removed from allDatas, so only group members remain
            // for the later loops.
            while(it.hasNext()) {
                BpmExecErrPo po = it.next();
                String taskId = po.getTaskId();

                if (BpmUtil.isBatchSubProcces(subProccessTaskSet, taskId) || BpmUtil.isBatchSign(signTaskSet, taskId) ||
                        BpmUtil.isBatchParallelOrInclusiveGateway(parallelOrInclusiveGatewayTaskSet, taskId) || BpmUtil.isBatchCallActivity(callActivityTaskSet, taskId)) {
                    continue;
                }

                String procInstId = po.getProInstId();
                // getOrDefault does not store the new list, so it is put into the map only when it
                // is still empty, which is the first record for that instance. For example, two
                // records of instance A: the first creates and stores the list, and the second
                // finds the same list and appends to it.
                List<BpmExecErrPo> procInstTasks = queueDatas.getOrDefault(procInstId, Lists.newArrayList());
                if (BeanUtils.isEmpty(procInstTasks)) {
                    queueDatas.put(procInstId, procInstTasks);
                }
                procInstTasks.add(po);
                it.remove();
            }

            // Each sub-process group becomes its own batch, keyed by its target task id in the
            // same map as the process-instance batches, so put replaces any batch already under an
            // equal key.
            Set<Map.Entry<String, List<String>>> subProccessEntries = subProccessTaskSet.entrySet();
            Iterator<Map.Entry<String, List<String>>> subProccessIt = subProccessEntries.iterator();
            while (subProccessIt.hasNext()) {
                Map.Entry<String, List<String>> entry = subProccessIt.next();
                String key = entry.getKey();
                List<String> values = entry.getValue();
                List<BpmExecErrPo> subProccessTasks = Lists.newArrayList();
                queueDatas.put(key, subProccessTasks);

                // Matching records are removed as they are claimed, so a task listed in several
                // groups ends up only in the first group handled; the order is sub-process, sign,
                // gateway, then call activity.
                Iterator<BpmExecErrPo> subProccessIte = allDatas.iterator();
                while (subProccessIte.hasNext()) {
                    BpmExecErrPo po = subProccessIte.next();
                    String taskId = po.getTaskId();
                    if (values.contains(taskId)) {
                        subProccessTasks.add(po);
                        subProccessIte.remove();
                    }
                }
            }

            // Sign groups are handled the same way, but only from the records that no sub-process
            // group has claimed.
            Set<Map.Entry<String, List<String>>> signEntries = signTaskSet.entrySet();
            Iterator<Map.Entry<String, List<String>>> signIt = signEntries.iterator();
            while (signIt.hasNext()) {
                Map.Entry<String, List<String>> entry = signIt.next();
                String key = entry.getKey();
                List<String> values = entry.getValue();
                List<BpmExecErrPo> signTasks = Lists.newArrayList();
                queueDatas.put(key, signTasks);

                Iterator<BpmExecErrPo> signIte = allDatas.iterator();
                while (signIte.hasNext()) {
                    BpmExecErrPo po = signIte.next();
                    String taskId = po.getTaskId();
                    if (values.contains(taskId)) {
                        signTasks.add(po);
                        signIte.remove();
                    }
                }
            }

            // Parallel and inclusive gateway groups take their members from whatever the earlier
            // group loops have left.
            Set<Map.Entry<String, List<String>>> gatewayEntries = parallelOrInclusiveGatewayTaskSet.entrySet();
            Iterator<Map.Entry<String, List<String>>> gatewayIt = gatewayEntries.iterator();
            while (gatewayIt.hasNext()) {
                Map.Entry<String, List<String>> entry = gatewayIt.next();
                String key = entry.getKey();
                List<String> values = entry.getValue();
                List<BpmExecErrPo> gatewayTasks = Lists.newArrayList();
                queueDatas.put(key, gatewayTasks);

                Iterator<BpmExecErrPo> gatewayIte = allDatas.iterator();
                while (gatewayIte.hasNext()) {
                    BpmExecErrPo po = gatewayIte.next();
                    String taskId = po.getTaskId();
                    if (values.contains(taskId)) {
                        gatewayTasks.add(po);
                        gatewayIte.remove();
                    }
                }
            }

            // Call-activity groups run last, and a batch is created for each key even when no
            // remaining record matches its task ids.
            Set<Map.Entry<String, List<String>>> callActEntries = callActivityTaskSet.entrySet();
            Iterator<Map.Entry<String, List<String>>> callActIt = callActEntries.iterator();
            while (callActIt.hasNext()) {
                Map.Entry<String, List<String>> entry = callActIt.next();
                String key = entry.getKey();
                List<String> values = entry.getValue();
                List<BpmExecErrPo> callActTasks = Lists.newArrayList();
                queueDatas.put(key, callActTasks);

                Iterator<BpmExecErrPo> callActIte = allDatas.iterator();
                while (callActIte.hasNext()) {
                    BpmExecErrPo po = callActIte.next();
                    String taskId = po.getTaskId();
                    if (values.contains(taskId)) {
                        callActTasks.add(po);
                        callActIte.remove();
                    }
                }
            }

            // 发布队列
            Collection<List<BpmExecErrPo>> values = queueDatas.values();
            for (List<BpmExecErrPo> value : values) {
                // Each batch is published as one item with the configured bounded timeout in
                // seconds, so the records of one process instance or group stay together in the
                // queue.
                asyncRedissonManager.publishBounded("waiting-queue",value, asyncConfig.getBoundedTimeoutSeconds(), TimeUnit.SECONDS);
            }
            //日志记录
            if(LOGGER.isInfoEnabled()){
                if(BeanUtils.isEmpty(begin)){
                    // The first count is the number of batches and the second is the number of
                    // records; for example, "3/10" means 10 records were published in 3 batches.
                    // With no begin date, only the end bound is logged.
                    LOGGER.info("{} - Async task {} successful by {}/{}, before {}",Thread.currentThread().getName(),logInfo,values.size() ,taskIdList.size(),DateUtil.format(end,"yyyy-MM-dd HH:mm:ss"));
                }else{
                    LOGGER.info("{} - Async task {} successful by {}/{}, between {} to {}",Thread.currentThread().getName(),logInfo,values.size(),taskIdList.size(),DateUtil.format(begin,"yyyy-MM-dd HH:mm:ss"),DateUtil.format(end,"yyyy-MM-dd HH:mm:ss"));
                }
            }
        }else{
            //日志记录
            if(LOGGER.isDebugEnabled()){
                if(BeanUtils.isEmpty(begin)){
                    // When no records are found, the run is logged only at debug level, as 0/0.
                    LOGGER.debug("{} - Async task {} successful by 0/0, before {}",Thread.currentThread().getName(),logInfo,DateUtil.format(end,"yyyy-MM-dd HH:mm:ss"));
                }else{
                    LOGGER.debug("{} - Async task {} successful by 0/0, between {} to {}",Thread.currentThread().getName(),logInfo,DateUtil.format(begin,"yyyy-MM-dd HH:mm:ss"),DateUtil.format(end,"yyyy-MM-dd HH:mm:ss"));
                }
            }
        }
    }

}
