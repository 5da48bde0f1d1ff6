/*
 * One rule pairing a url with a redirect value, read from the JSON keys url and redirect.
 */
package com.lorrovan.mobi.module;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Rule implements Serializable {

	private static final long serialVersionUID = 6622146890278106621L;
	
	@SerializedName("url")
	public String mUrl; 
	
	@SerializedName("redirect")
	public String mRedirect;
}
