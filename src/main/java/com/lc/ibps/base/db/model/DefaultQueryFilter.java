/*
 * Collects conditions, their bind values, sort entries and a page, then renders WHERE and ORDER BY
 * text for BpmExecErrRepository.query. The WHERE text holds only ? placeholders and params keeps
 * the matching values in the same order, so the two are always appended together. Paging is left
 * to the caller, which adds LIMIT and OFFSET after toSql.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * 
 * <pre> 
 * 描述：查询条件，转换为参数化的WHERE/ORDER BY/LIMIT
 */
public class DefaultQueryFilter {

	private StringBuilder where = new StringBuilder();
	/**
	 * Bind values in placeholder order; the repository appends limit and offset after them.
	 */
	private List<Object> params = new ArrayList<>();
	private List<FieldSort> fieldSortList = new ArrayList<>();
	private DefaultPage page;

	/**
	 * value为展示值，realValue为SQL比较的值
	 */
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op, FieldRelation relation) {
		// The relation is only written between conditions, so the first call's relation is
		// ignored; two calls give "A >= ? AND B < ?".
		if(where.length() > 0) {
			where.append(" ").append(relation.name()).append(" ");
		}
		where.append(field).append(" ").append(op.getOp()).append(" ?");
		params.add(realValue);
	}

	public void setFieldSortList(List<FieldSort> fieldSortList) {
		// Stores the caller's list itself, so later changes to that list show up in toSql.
		this.fieldSortList = fieldSortList;
	}

	public void setPage(DefaultPage page) {
		this.page = page;
	}

	public DefaultPage getPage() {
		return page;
	}

	public List<Object> getParams() {
		return params;
	}

	/**
	 * 条件与排序部分，不含分页
	 */
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		if(where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		// setEmptyValue("") drops the ORDER BY prefix when there are no sorts, so a filter with no
		// conditions and no sorts renders as "".
		StringJoiner orderBy = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
		for (FieldSort sort : fieldSortList) {
			// Example: field CREATE_TIME_ with ASC adds "CREATE_TIME_ ASC".
			orderBy.add(sort.getField() + " " + sort.getDirection().name());
		}
		return sql.append(orderBy).toString();
	}
}
