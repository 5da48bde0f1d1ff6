/*
 * Checks for a newer client build. doCheckClientUpdate registers a request with the shared
 * CacheManager, which calls back onCacheSuccess or onCacheFailed on this object. A good body is
 * parsed from a JSON array into mUpdate, the listener is told ACTION_UPDATE loaded, and getUpdate
 * then returns the result. Parse errors and request failures both reach the listener through
 * onError with ACTION_UPDATE.
 */
package com.lorrovan.mobi.business;

import android.liqucn.business.BaseBusiness;
import android.liqucn.util.LQLog;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.api.ApiRequest;
import com.lorrovan.mobi.module.Update;
import com.ralreria.android.cache.CacheManager;
import com.ralreria.android.cache.OnCacheListener;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.exception.CacheException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientUpdateBusiness extends BaseBusiness implements OnCacheListener {

	private Update mUpdate;

	private final int REQUEST_ID_UPDATE = 0x01;
	public static final String ACTION_UPDATE = ClientUpdateBusiness.class.getSimpleName() + ".UPDATE";

	public Update getUpdate() {
		return mUpdate;
	}

	public void doCheckClientUpdate() {
		// 发送获取更新请求
		CacheManager cm = CacheManager.getInstance(LorroVanApplication.getApplication());
		cm.register(REQUEST_ID_UPDATE, ApiRequest.getClientUpdateRequest(), this);
	}

	@Override
	public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object body) {
		final String response = body.toString();
		try {
			if (requestId == REQUEST_ID_UPDATE) {
				// mUpdate is replaced before parsing, so a parse that fails part way leaves a
				// partly filled Update here.
				mUpdate = new Update();
				JSONArray jsonArray = new JSONArray(response);
				// Every element overwrites the same three fields, so the last element wins. An
				// empty array still reports data loaded, with an Update left at its defaults.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// versionCode arrives as a string, so a non-numeric value throws here and ends
					// in the onError branch below.
					mUpdate.mVersionCode = Integer.parseInt(jsonObject.getString("versionCode"));
					mUpdate.mDownloadUrl = jsonObject.getString("downloadUri");
					mUpdate.mVersionName = jsonObject.getString("versionStr");
				}
				getBusinessListener().onDataLoaded(ACTION_UPDATE);
			}
		} catch (Exception e) {
			LQLog.logW("lorrovan", e.getMessage(), e);
			getBusinessListener().onError(ACTION_UPDATE, -1, "illegal response");
		}
	}

	@Override
	public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
		if (requestId == REQUEST_ID_UPDATE) {
			getBusinessListener().onError(ACTION_UPDATE, e.getErrorCode(), e.getMessage());
		}
	}
}
