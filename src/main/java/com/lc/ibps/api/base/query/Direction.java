/*
 * Sort direction for FieldSort; its name() is written verbatim into ORDER BY by
 * DefaultQueryFilter.toSql.
 */
package com.lc.ibps.api.base.query;

public enum Direction {
	ASC
}
