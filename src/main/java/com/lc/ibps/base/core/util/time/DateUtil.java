/*
 * Exposes commons-lang3 DateUtils helpers such as addMilliseconds, which return a new Date and
 * leave the argument unchanged.
 */
package com.lc.ibps.base.core.util.time;

import org.apache.commons.lang3.time.DateUtils;

public class DateUtil extends DateUtils {
}
