/*
 * Exposes the commons-lang3 StringUtils static helpers, such as isBlank, equals and defaultString,
 * under this name.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil extends StringUtils {
}
