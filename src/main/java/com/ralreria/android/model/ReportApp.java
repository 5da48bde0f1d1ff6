/*
 * A plain holder for one app on the report list: a numeric id, the display name, the package name,
 * an optional icon drawable, the version text and a report flag. It has only getters and setters
 * and does no checks, so any field can be null or left at its default until it is set.
 */
package com.ralreria.android.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app on the report screen. The icon is not stored by ReportDBHelper, so rows read
 * back from it have none.
 */
public class ReportApp {

	private long id;
	private String app_name;
	private String packagename;
	private Drawable app_icon;
	private String app_version;
	/**
	 * Defaults to false until setReport is called.
	 */
	private boolean report;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public Drawable getApp_icon() {
		return app_icon;
	}

	public void setApp_icon(Drawable app_icon) {
		this.app_icon = app_icon;
	}

	public String getApp_version() {
		return app_version;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public boolean isReport() {
		return report;
	}

	public void setReport(boolean report) {
		this.report = report;
	}
}
