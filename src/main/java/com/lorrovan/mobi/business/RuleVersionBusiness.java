/*
 * Works out rule versions. getLocalVersion reads the version from the downloaded rule file and
 * weighs it against a floor held in preferences. doGetServerVersion fetches the server's version
 * through the shared CacheManager, and onCacheSuccess stores it for getServerVersion before
 * reporting ACTION_GET loaded. Callers can compare the two numbers once the listener hears
 * ACTION_GET.
 */
package com.lorrovan.mobi.business;

import android.liqucn.business.BaseBusiness;
import android.liqucn.util.FileUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.NumberUtil;
import android.liqucn.util.PreferenceManager;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.LorroVanConstants;
import com.lorrovan.mobi.api.ApiRequest;
import com.lorrovan.mobi.api.ApiResponse;
import com.lorrovan.mobi.module.RuleWrapper;
import com.ralreria.android.cache.CacheManager;
import com.ralreria.android.cache.OnCacheListener;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.exception.CacheException;

import java.io.File;

public class RuleVersionBusiness extends BaseBusiness implements OnCacheListener {

	// 请求版本
	private final int REQUEST_ID_GET = 0x01;// 请求版本号
	private int mServerVersion;

	public final static String ACTION_GET = RuleVersionBusiness.class.getSimpleName() + ".GET";

	public int getLocalVersion() {
		// Stays 0 when the file is missing, unreadable or unparsable, so the preference value then
		// wins below.
		int ruleVersion = 0;
		File ruleFile = LorroVanApplication.getApplication().getFileStreamPath("rule");
		if (ruleFile.exists()) {
			try {
				String json = FileUtil.toString(ruleFile, LorroVanConstants.DEFAULT_CHARSET);
				RuleWrapper ruleWrapper = ApiResponse.getRuleList(json);
				if (ruleWrapper != null) {
					ruleVersion = ruleWrapper.mVersion;
				}
			} catch (Exception e) {
				LQLog.logW("lorrovan", e.getMessage(), e);
			}
		}

		// The "rule_version" preference supplies the floor, and the built-in value is used when
		// none was stored.
		int defaultVersion = PreferenceManager.getInstance(LorroVanApplication.getApplication())
				.getSharedInt("rule_version", 20131029);
		// A downloaded file that is no newer than the floor is deleted, so RuleLoadBusiness, which
		// reads the same path, falls back to the bundled asset. For example, file version 5 with a
		// stored floor of 10 deletes the file and returns 10. Equal versions also delete the file.
		if (ruleVersion <= defaultVersion) {
			// 删除之前下载的文件
			ruleFile.delete();
			ruleVersion = defaultVersion;
		}
		return ruleVersion;
	}

	public void doGetServerVersion() {
		CacheManager cm = CacheManager.getInstance(LorroVanApplication.getApplication());
		cm.register(REQUEST_ID_GET, ApiRequest.getRuleVersionRequest(), this);

		if (getBusinessListener() != null) {
			getBusinessListener().onStartLoad(ACTION_GET);
		}
	}

	public int getServerVersion() {
		return mServerVersion;
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object body) {
		if (requestId == REQUEST_ID_GET) {
			String version = (String) body;
			// mServerVersion holds 0 until a response arrives here.
			mServerVersion = NumberUtil.toInt(version);
			getBusinessListener().onDataLoaded(ACTION_GET);
		}
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
		if (requestId == REQUEST_ID_GET) {
			getBusinessListener().onError(ACTION_GET, e.getErrorCode(), e.getMessage());
		}
	}

}
