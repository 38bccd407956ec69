/*
 * Page request; BpmExecErrRepository turns page 2 with limit 50 into OFFSET 50 and asks for 51
 * rows.
 */
package com.lc.ibps.base.db.mybatis.domain;

/**
 * 
 * <pre> 
 * 描述：分页，页码从1开始
 */
public class DefaultPage {

	private int page;
	private int limit;

	public DefaultPage(int page, int limit) {
		this.page = page;
		this.limit = limit;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}
}
