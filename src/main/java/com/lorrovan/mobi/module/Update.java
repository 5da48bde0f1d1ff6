/*
 * Plain holder of a download URL and the version code and name that go with it.
 */
package com.lorrovan.mobi.module;

public class Update {

	public String mDownloadUrl;
	public int mVersionCode;
	public String mVersionName;
}
