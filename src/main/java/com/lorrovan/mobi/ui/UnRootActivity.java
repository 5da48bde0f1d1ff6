/*
 * Shows a text explaining root with two buttons. Cancel finishes the activity, and the other opens
 * WebActivity on a fixed page, passed under MarketConstants.EXTRA_URL. The left title button acts
 * as back and the right one is hidden.
 */
package com.lorrovan.mobi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrovan.mobi.R;
import com.ralreria.android.MarketConstants;

public class UnRootActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unroot);
		setupViews();
	}

	@Override
	protected void setupViews() {
		super.setupViews();	
		((TextView) findViewById(R.id.content_text)).setText(getString(R.string.root_desc));
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.root_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WebActivity.class);
				// The page address is passed as an extra, and WebActivity looks it up by the same
				// key constant.
				intent.putExtra(MarketConstants.EXTRA_URL, "http://www.market.example/rj/c/394/");
				v.getContext().startActivity(intent);
			}
		});
		mTitleRightButton.setVisibility(View.GONE);
		mTitleLeftButton.setText("返回");
		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	
}
