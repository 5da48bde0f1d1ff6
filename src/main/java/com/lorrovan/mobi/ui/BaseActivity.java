/*
 * Base for the app's screens: it reports each resume and pause to MobclickAgent and gives empty
 * BusinessListener callbacks that subclasses override only as needed. setupViews looks up the
 * title bar views that every subclass shares.
 */
package com.lorrovan.mobi.ui;

import android.app.Activity;
import android.liqucn.business.BusinessListener;
import android.widget.Button;
import android.widget.TextView;

import com.lorrovan.mobi.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity implements BusinessListener  {

	/**
	 * 中间标题
	 */
	protected TextView mTitleTextView;

	/**
	 * 左边按钮
	 */
	protected Button mTitleLeftButton;

	/**
	 * 右边按钮
	 */
	protected Button mTitleRightButton;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
    }

    @Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
    }
    
	/**
	 * Call after setContentView and before using the title fields; if the layout lacks these ids,
	 * the fields stay null.
	 */
	protected void setupViews() {
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mTitleLeftButton = (Button) findViewById(R.id.title_left_button);
		mTitleRightButton = (Button) findViewById(R.id.title_right_button);
	}
	

	@Override
	public void onStartLoad(String action) {
	}

	@Override
	public void onLoadFinish(String action) {
	}

	@Override
	public void onDataLoaded(String action) {
	}

	@Override
	public void onError(String action, int errCode, String errMsg) {
		
	}
}
