/*
 * Stand-in for the platform's sign-in service (not part of this service): gives a new random
 * access token for each call.
 */
package com.lc.ibps.base.saas.token.impl;

import com.lc.ibps.base.saas.token.ITenantTokenService;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class TenantTokenServiceStandIn implements ITenantTokenService {

	@Override
	public String getAccessToken() {
		return UUID.randomUUID().toString();
	}
}
