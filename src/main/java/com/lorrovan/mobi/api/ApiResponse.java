/*
 * Turns JSON reply strings into RuleWrapper or AppListWrapper models through JsonUtil.
 */
package com.lorrovan.mobi.api;

import android.liqucn.util.JsonUtil;
import android.liqucn.util.LQLog;

import com.lorrovan.mobi.module.RuleWrapper;
import com.ralreria.android.model.AppListWrapper;

public class ApiResponse {

    /**
     * Never throws: any Throwable is caught, the raw JSON is logged along with the error, and null
     * is returned. Callers must check for null, and the same holds for getAppList.
     */
    public static RuleWrapper getRuleList(String jsonResult) {
        RuleWrapper data = null;
        try {
            data = JsonUtil.fromJson(jsonResult, RuleWrapper.class);
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + jsonResult);
            LQLog.logE(e.getMessage(), e);
        }
        return data;
    }

    public static AppListWrapper getAppList(String jsonResult) {
        AppListWrapper data = null;
        try {
            data = JsonUtil.fromJson(jsonResult, AppListWrapper.class);
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + jsonResult);
            LQLog.logE(e.getMessage(), e);
        }
        return data;
    }
    
}
