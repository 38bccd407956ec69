/*
 * Page position plus a flag; getNextPage is page + 1 whether or not hasNextPage is true, so
 * callers check the flag first. The no-argument form gives page 0 and no next page.
 */
package com.lc.ibps.base.framework.page;

/**
 * 
 * <pre> 
 * 描述：分页结果，新建时无下一页
 */
public class PageResult {

	private int page;
	private boolean hasNextPage;

	public PageResult() {
	}

	public PageResult(int page, boolean hasNextPage) {
		this.page = page;
		this.hasNextPage = hasNextPage;
	}

	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public int getNextPage() {
		return page + 1;
	}
}
