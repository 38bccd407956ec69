/*
 * Emptiness test shared by the task code, treating null, zero-length text, empty collections and
 * maps, and zero-length arrays alike.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 
 * <pre> 
 * 描述：空值判断
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map、空数组均为空
	 */
	public static boolean isEmpty(Object o) {
		if(o == null) {
			return true;
		}
		// Only length counts, so " " is not empty.
		if(o instanceof CharSequence s) {
			return s.length() == 0;
		}
		if(o instanceof Collection<?> c) {
			return c.isEmpty();
		}
		if(o instanceof Map<?, ?> m) {
			return m.isEmpty();
		}
		// Array.getLength also handles primitive arrays such as int[0]; any other object, e.g. an
		// Integer 0, is not empty.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
