/*
 * Top level of a rule document: a version, a count and the list of Rule objects, mapped from the
 * JSON keys version, count and data.
 */
package com.lorrovan.mobi.module;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RuleWrapper implements Serializable {
		
	private static final long serialVersionUID = -3283046054420457253L;

	/**
	 * version
	 */
	@SerializedName("version")
	public int mVersion;
	
	/**
	 * 总数
	 */
	@SerializedName("count")
	public int mTotalCount;
	
	/**
	 * 数据
	 */
	@SerializedName("data")
	public List<Rule> mRuleList;
}
