/*
 * Process instance service passed into BpmAsyncUtil.exec; it declares no methods.
 */
package com.lc.ibps.bpmn.api.service;

public interface BpmProcInstService {
}
