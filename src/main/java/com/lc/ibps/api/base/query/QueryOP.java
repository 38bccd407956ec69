/*
 * Each constant carries the operator that DefaultQueryFilter places between the column and a ?
 * placeholder, e.g. GREAT_EQUAL gives "CREATE_TIME_ >= ?".
 */
package com.lc.ibps.api.base.query;

/**
 * 
 * <pre> 
 * 描述：查询比较符及其SQL写法
 */
public enum QueryOP {
	EQUAL("="), LESS("<"), GREAT_EQUAL(">=");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String getOp() {
		return op;
	}
}
