/*
 * Adapts the library's app list screen. After super.onCreate, which must already have set a layout
 * holding these ids, it sets the title text and shows a back button that acts like the system back
 * key.
 */
package com.lorrovan.mobi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrovan.mobi.R;

public class AppListActivity extends com.ralreria.android.ui.activity.AppListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView textView = (TextView) findViewById(R.id.title_text);
		textView.setText(R.string.app_list_title);

		Button leftButton = (Button) findViewById(R.id.title_left_button);
		leftButton.setText(R.string.btn_back);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}
