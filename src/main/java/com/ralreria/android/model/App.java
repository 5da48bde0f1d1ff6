/*
 * Model of one app entry, filled by Gson from server JSON through the @SerializedName keys, with
 * extra fields for local state such as install status, icon file and system ApplicationInfo.
 * Transient fields are left out of Java serialization and, by Gson's default, out of JSON too.
 * Equality and hashing use only the package name, so two entries that differ in version or size
 * still count as one app in sets and maps. Nested DataPackage entries come from the data_packe
 * array.
 */
package com.ralreria.android.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.util.LangUtils;

public class App implements IItem {

	private static final long serialVersionUID = 1L;

	public transient ApplicationInfo mApplicationInfo;
	
	public String mSortKey;

	@SerializedName("id")
	public long mId;

	@SerializedName("name")
    public String mName;
	
	@SerializedName("package")
	public String mPackageName;

	/**
	 * Kept as a string here, while DataPackage.mSize is a long.
	 */
	@SerializedName("size")
	public String mSize;

	@SerializedName("versionCode")
	public int mVersionCode;
	
	@SerializedName("tags")
    public String mTag;
	
	@SerializedName("downloadUri")
    public String mDownloadUrl;
	
	@SerializedName("versionName")
    public String mVersionName;
	
	@SerializedName("icon")
	public String mIconUrl;
	
	public File mIconFile;
	
	public transient Drawable mIconDrawable;
	
	@SerializedName("rating")
	public float mRating;
	
	@SerializedName("Newpackage_Intro")
	public String mUpdateFeature;
	
	@SerializedName("PublishDate")
	public Date mDate;

	public String mFilePath;
	
	public boolean mIsInstalled;
	
	public boolean mIsSystemApp;
	
	@SerializedName("getpackage_name")
	public String mReferPackageName;
	
	@SerializedName("getname")
	public String mReferName;
	
	@SerializedName("data_packe")
	public List<DataPackage> mDataPackageList;
	
	public int mType = 0;
	
	/**
	 * Both start at -1 until assigned.
	 */
	public int mInstallLoc = -1;
	public int mInstallPref = -1;
	/**
	 * 判断对象是否结构相等
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof App)) return false;
        App rhs = (App) obj;
        // LangUtils.equals treats two null package names as equal.
        return LangUtils.equals(mPackageName, rhs.mPackageName);
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, keeping the two consistent.
		return LangUtils.hashCode(LangUtils.HASH_SEED, mPackageName);
	}
	
	public static class DataPackage implements Serializable {

		private static final long serialVersionUID = 1L;

		@SerializedName("Intro")
		public String mDescription;

		@SerializedName("TitleShort")
		public String mTitle;

		@SerializedName("package_path")
		public String mUnzipPath;

		@SerializedName("Download")
		public String mDownloadUrl;

		@SerializedName("SoftSize")
		public long mSize;

	}
}
