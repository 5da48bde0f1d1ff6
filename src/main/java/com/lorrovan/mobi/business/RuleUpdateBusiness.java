/*
 * Downloads the rule file text. downRuleFile registers a request with the shared CacheManager and
 * tells the listener that loading started. The cache callbacks then either store the body for
 * getRule and report ACTION_DOWN loaded, or report ACTION_DOWN as an error.
 */
package com.lorrovan.mobi.business;

import android.liqucn.business.BaseBusiness;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.api.ApiRequest;
import com.ralreria.android.cache.CacheManager;
import com.ralreria.android.cache.OnCacheListener;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.exception.CacheException;

public class RuleUpdateBusiness extends BaseBusiness implements OnCacheListener {

	// 请求规则
	private final int REQUEST_ID_DOWN = 0x01;
	private String mRule;

	public final static String ACTION_DOWN = RuleVersionBusiness.class.getSimpleName() + ".DOWN";

	public void downRuleFile() {
		CacheManager cm = CacheManager.getInstance(LorroVanApplication.getApplication());
		cm.register(REQUEST_ID_DOWN, ApiRequest.getRuleFileRequest(), this);

		// The start notice is sent only when a listener is set. The callbacks below call the
		// listener without that check, so one must be set before the response arrives.
		if (getBusinessListener() != null) {
			getBusinessListener().onStartLoad(ACTION_DOWN);
		}
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object body) {
		if (requestId == REQUEST_ID_DOWN) {
			// The body is cast to String, so the request must deliver text. mRule stays null until
			// this runs.
			mRule = (String) body;
			getBusinessListener().onDataLoaded(ACTION_DOWN);
		}
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
		if (requestId == REQUEST_ID_DOWN) {
			getBusinessListener().onError(ACTION_DOWN, e.getErrorCode(), e.getMessage());
		}
	}

	public String getRule() {
		return mRule;
	}
}
