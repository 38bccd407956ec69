/*
 * Source of the access token that is set on the thread before tenant and task work.
 */
package com.lc.ibps.base.saas.token;

public interface ITenantTokenService {

	String getAccessToken();
}
