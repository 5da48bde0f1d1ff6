/*
 * Shows one web page in a WebView, with the shared title bar set up for going back.
 */
package com.lorrovan.mobi.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrovan.mobi.R;
import com.ralreria.android.MarketConstants;

/**
 * Shows the page named by the extra_url extra. The left title button goes back.
 */
public class WebActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// setupViews must run before loadUrl, because it finds mWebView.
		setupViews();
		mWebView.loadUrl(getIntent().getStringExtra(MarketConstants.EXTRA_URL));
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		mWebView = (WebView) findViewById(R.id.webview);
		// Links open in this view, not in a browser.
		mWebView.setWebViewClient(new WebViewClient());

		// The right title button from BaseActivity is hidden. The left one calls onBackPressed,
		// the same path as the device's Back key.
		mTitleRightButton.setVisibility(View.GONE);
		mTitleLeftButton.setText(R.string.btn_back);
		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
