/*
 * Paged reads and status writes on BPM_EXEC_ERR through the thread's current data source. query
 * joins the filter's WHERE and ORDER BY text with LIMIT and OFFSET, binding the filter values
 * first and the paging numbers last to match placeholder order.
 */
package com.lc.ibps.bpmn.repository;

import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 
 * <pre> 
 * 描述：异步执行记录（BPM_EXEC_ERR）
 */
@Repository
public class BpmExecErrRepository {

	private JdbcTemplate jdbcTemplate;

	public BpmExecErrRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 按条件分页查询，多取一条以判断是否有下一页
	 */
	public PageList<BpmExecErrPo> query(DefaultQueryFilter queryFilter) {
		// The filter must carry a page; without one getLimit throws NullPointerException.
		DefaultPage page = queryFilter.getPage();
		// Copied so the filter's own list does not gain the paging values.
		List<Object> params = new ArrayList<>(queryFilter.getParams());
		// One extra row shows whether a next page exists without a COUNT query.
		params.add(page.getLimit() + 1);
		// Page numbers start at 1: page 3 with limit 10 gives OFFSET 20.
		params.add((page.getPage() - 1) * page.getLimit());
		List<BpmExecErrPo> datas = jdbcTemplate.query("SELECT ID_ id, TASK_ID_ taskId, PROC_INST_ID_ proInstId, REPEAT_TIMES_ repeatTimes FROM BPM_EXEC_ERR"
				+ queryFilter.toSql() + " LIMIT ? OFFSET ?", BeanPropertyRowMapper.newInstance(BpmExecErrPo.class), params.toArray());
		// Example: limit 10 and 11 rows back means a next page; the 11th row is dropped below, and
		// PageResult for page 3 reports next page 4.
		boolean hasNextPage = datas.size() > page.getLimit();
		return new PageList<>(hasNextPage ? datas.subList(0, page.getLimit()) : datas, new PageResult(page.getPage(), hasNextPage));
	}

	public void updateStatus(String id, BpmnAsyncStatus status, String cause, int repeatTimes) {
		// Also stamps UPDATE_TIME_, which BpmExecErr.recoverExecStatus uses to find stale RUNNING
		// rows.
		jdbcTemplate.update("UPDATE BPM_EXEC_ERR SET STATUS_ = ?, CAUSE_ = ?, REPEAT_TIMES_ = ?, UPDATE_TIME_ = ? WHERE ID_ = ?", status.getValue(), cause, repeatTimes, new Date(), id);
	}

	public void delete(String id) {
		// The params row with the same id is deleted separately by BpmExecParamsRepository.
		jdbcTemplate.update("DELETE FROM BPM_EXEC_ERR WHERE ID_ = ?", id);
	}
}
