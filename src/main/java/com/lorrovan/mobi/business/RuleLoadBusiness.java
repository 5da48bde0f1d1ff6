/*
 * Fills the caller's map with URL-to-redirect rules. It prefers a downloaded "rule" file in app
 * storage and falls back to the "rule" asset bundled with the app. Both sources are parsed by
 * ApiResponse.getRuleList, and any read or parse error is logged and treated as no result.
 */
package com.lorrovan.mobi.business;

import android.liqucn.util.FileUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.LorroVanConstants;
import com.lorrovan.mobi.api.ApiResponse;
import com.lorrovan.mobi.module.Rule;
import com.lorrovan.mobi.module.RuleWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class RuleLoadBusiness {

	public void loadRule(Map<String, String> disabledUrlMap) {
		RuleWrapper ruleWrapper = null;

		File ruleFile = LorroVanApplication.getApplication().getFileStreamPath("rule");
		if (ruleFile.exists()) {
			try {
				String str = FileUtil.toString(ruleFile, LorroVanConstants.DEFAULT_CHARSET);
				ruleWrapper = ApiResponse.getRuleList(str);
			} catch (Exception e) {
				LQLog.logW("lorrovan", e.getMessage(), e);
			}
		}

		// Only a null wrapper triggers the fallback. A file that parses but has a null rule list
		// skips the asset and reaches the error log below.
		if (ruleWrapper == null) {
			// 下载的规则不可用时读取内置规则
			InputStream is = null;
			try {
				is = LorroVanApplication.getApplication().getAssets().open("rule");
				String str = FileUtil.toString(is, LorroVanConstants.DEFAULT_CHARSET);
				ruleWrapper = ApiResponse.getRuleList(str);
			} catch (Exception e) {
				LQLog.logW("lorrovan", e.getMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (ruleWrapper != null && ruleWrapper.mRuleList != null) {
			for (Rule rule : ruleWrapper.mRuleList) {
				LQLog.logD("lorrovan", "load rule: " + rule.mUrl + "," + rule.mRedirect);
				// Entries are added to whatever the map already holds. A repeated URL keeps the
				// redirect of the later rule.
				disabledUrlMap.put(rule.mUrl, StringUtil.makeSafe(rule.mRedirect));
			}
		} else {
			LQLog.logE("lorrovan", "Read the rule file error!!!");
		}
	}
}
