/*
 * Builds the RequestInfo descriptors for the rule server's API calls and for images. The
 * rule-version, client-update and rule-file requests turn caching off and set no-cache expiry, so
 * each call goes past the cache.
 */
package com.lorrovan.mobi.api;

import android.liqucn.util.StringUtil;

import com.lorrovan.mobi.LorroVanConstants;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.ResType;

public final class ApiRequest {
    
    public static RequestInfo getAppListRequest(String moreUrl) {
        // A non-empty moreUrl is requested unchanged; null or empty falls back to the fixed list
        // url.
        if (StringUtil.isNotEmpty(moreUrl)) {
            return new RequestInfo(ResType.api, moreUrl);
        } else {
            String url = "http://rules.example/data-update.php?type=list";
            return new RequestInfo(ResType.api, url);
        }
    }

    public static RequestInfo getRuleVersionRequest() {
        return new RequestInfo(ResType.api, "http://rules.example/data-update.php?type=new_version_time")
            .setUseCache(false)
            .setExpires(RequestInfo.EXPIRES_NO_CACHE);
    }
    
    public static RequestInfo getClientUpdateRequest() {
        // The url carries this build's VERSIONCODE through %d and PACKAGE_NAME through %s.
        String url = String.format("http://rules.example/api.php?o=client_new_release&current_version=%d&current_package=%s",
                LorroVanConstants.VERSIONCODE, LorroVanConstants.PACKAGE_NAME);
        return new RequestInfo(ResType.api, url)
            .setUseCache(false)
            .setExpires(RequestInfo.EXPIRES_NO_CACHE);
    }
    
    public static RequestInfo getRuleFileRequest() {
        return new RequestInfo(ResType.api, "http://rules.example/data-update.php?type=data-update")
            .setUseCache(false)
            .setExpires(RequestInfo.EXPIRES_NO_CACHE);
    }
    
    public static RequestInfo getImageRequest(String url) {
        // Images use the image resource type and the public auth level, and keep the default cache
        // settings.
        return new RequestInfo(ResType.image, url).setAuthLevel(RequestInfo.AUTHLEVEL_PUBLIC);
    }

    
}
