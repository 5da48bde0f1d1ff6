/*
 * Shows the donation text under a title with a back button. onCreate must set the layout before
 * setupViews, because its lookups need those views. The override calls super first so that the
 * title fields exist before it uses them.
 */
package com.lorrovan.mobi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrovan.mobi.R;

public class DonateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_donate);

		setupViews();
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		TextView contentTextView = (TextView) findViewById(R.id.content_text);
		contentTextView.setText(getString(R.string.donate_desc));
		
		mTitleTextView.setText(R.string.donate_title);

		mTitleLeftButton.setText(R.string.btn_back);
		
		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleLeftButton.setVisibility(View.VISIBLE);
	}
}
