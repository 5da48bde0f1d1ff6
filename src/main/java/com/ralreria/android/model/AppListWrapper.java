/*
 * Gson target for one page of app list JSON: the apps array plus the more_url string.
 */
package com.ralreria.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AppListWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("apps")
	public List<App> mAppList;
	
	@SerializedName("more_url")
	public String mMoreUrl;

}
