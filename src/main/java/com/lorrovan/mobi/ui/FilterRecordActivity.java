/*
 * Shows filter statistics and recent filter records. onCreate builds the database helper, list,
 * adapter and share helper. Then setupViews finds the title bar, header and buttons, and only
 * after that does setupData fill them, since its callbacks write to the header views. Two
 * background tasks read the database: one gets the total filtered count, and the other gets the
 * record list, from which the header's record count and today's record count are derived. A state
 * button flips the filter mode stored in Settings, and a share button builds a screenshot in the
 * background before opening the share.
 */
package com.lorrovan.mobi.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.DateUtil;
import android.liqucn.util.LQLog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrovan.mobi.R;
import com.lorrovan.mobi.Settings;
import com.lorrovan.mobi.Util;
import com.lorrovan.mobi.database.LorroVanDatabaseHelper;
import com.lorrovan.mobi.module.FilterRecord;
import com.ralreria.android.util.Shares;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterRecordActivity extends BaseActivity {

	/**
	 * Binds each FilterRecord to a row showing its name, its total count as text and its last date
	 * in month-day hour:minute form.
	 */
	private static class RecordAdapter extends BaseAdapter<FilterRecord> {
	
		public RecordAdapter(Context context, List<FilterRecord> items) {
			super(context, items);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only a missing one is inflated. Every text view is
			// rewritten below, so no value from an earlier row remains.
			View view = null;
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.filter_record_item, null);
			} else {
				view = convertView;
			}

			FilterRecord item = getItem(position);

			TextView nameTextView = (TextView) view.findViewById(R.id.name_text);
			nameTextView.setText(item.mName);

			TextView numTextView = (TextView) view.findViewById(R.id.num_text);
			// setText takes either text or a resource id, so the count is turned into a string
			// first.
			numTextView.setText(""+item.mTotalCount);
			
			TextView dateTextView = (TextView) view.findViewById(R.id.date_text);
			dateTextView.setText(DateUtil.format(item.mLastDate, "MM-dd HH:mm"));
			
			return view;
		}
	}
	
	private LorroVanDatabaseHelper mDatabaseHelper;
	private RecordAdapter mAdapter;
	private List<FilterRecord> mList;
	private Shares mShares;

	private ListView mListView;
	private View mHeaderView;
	
	private TextView mTotalNumTextView;
	private TextView mTotalKuanTextView;
	private TextView mTodayNumTextView;
	private TextView mTodayKuanTextView;
	private TextView mStateButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filter_record);

		mDatabaseHelper = new LorroVanDatabaseHelper(this);
			
		mList =new ArrayList<FilterRecord>();
		mAdapter = new RecordAdapter(this, mList);
		mShares = new Shares(this);
		
		setupViews();

		setupData();
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		
		mTitleLeftButton.setText("\t拦截记录");
	    Drawable img_back = getResources().getDrawable(R.drawable.back);
	    img_back.setBounds(0, 0, img_back.getMinimumWidth(), img_back.getMinimumHeight());
	    mTitleLeftButton.setCompoundDrawables(img_back,null,null,null);
	    mTitleLeftButton.setBackgroundColor(0x00000fff);
		
		mTitleTextView.setVisibility(View.GONE);
		
		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleLeftButton.setVisibility(View.VISIBLE);
		
		mTitleRightButton.setVisibility(View.GONE);

		mStateButton = (TextView) findViewById(R.id.state_button);
		mStateButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mStateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the stored mode, writes its opposite and relabels with that same new
				// value, so the label follows the stored state.
				boolean isFilterMode = Settings.getInstance(v.getContext()).isFilterMode();
				Settings.getInstance(v.getContext()).setFilterMode(!isFilterMode);
				changeRecordBtnState(!isFilterMode);
			}
		});
		
		changeRecordBtnState(Settings.getInstance(this).isFilterMode());

		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button stays disabled from the tap until the share opens, so a second tap
				// cannot start another screenshot while one is being made.
				v.setEnabled(false);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// The screenshot is built off the main thread; onPostExecute then opens
						// the share on the main thread.
						File f = mShares.generateScreenshot(v);
						mShares.setShareImage(f);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						mShares.open();
						v.setEnabled(true);
					}
					
				}.execute();
			}
		});

		mListView = (ListView) findViewById(R.id.list);
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.include_filter_record_header, null);
		// The header is added as not selectable, before setAdapter, which older platform versions
		// require.
		mListView.addHeaderView(mHeaderView, null, false);
		mListView.setAdapter(mAdapter);

		// These text views live in the header layout, so they are found through mHeaderView and
		// not through the activity.
		mTotalNumTextView = (TextView) mHeaderView.findViewById(R.id.total_num_text);
		mTotalKuanTextView = (TextView) mHeaderView.findViewById(R.id.total_kuan_text);
		mTodayNumTextView = (TextView) mHeaderView.findViewById(R.id.today_num_text);
		mTodayKuanTextView = (TextView) mHeaderView.findViewById(R.id.today_kuan_text);
	}
	
	private void changeRecordBtnState(boolean isFilterMode) {
		// When filter mode is on, the button offers the opposite action, and the reverse when it
		// is off.
		if (isFilterMode) {
			mStateButton.setText(R.string.filter_record_btn_disable);
		} else {
			mStateButton.setText(R.string.filter_record_btn_enable);
		}
	}
	
	private void setupData() {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
			    Long totalNum;
				try {
				    // An exception is logged and the total is shown as 0 instead of being left
				    // blank.
				    totalNum = mDatabaseHelper.getTotalFilterNum();
				} catch (Exception e) {
					LQLog.logE("lorrovan", e.getMessage(), e);
					totalNum = 0l;
				}
				return totalNum;
			}
			
			@Override
			protected void onPostExecute(Long result) {
				if (result != null) {
					mTotalNumTextView.setText(""+result);
				}
			}
		}.execute();
		
		new AsyncTask<Void, Void, List<FilterRecord>>() {
			@Override
			protected List<FilterRecord> doInBackground(Void... params) {
			    List<FilterRecord> recordList;
				try {
					recordList = mDatabaseHelper.getFilterRecordList(50);
				} catch (Exception e) {
					LQLog.logE("lorrovan", e.getMessage(), e);
					// With a null result the list stays empty, so both the header record count and
					// today's count show 0.
					recordList = null;
				}
				return recordList;
			}
			
			@Override
			protected void onPostExecute(List<FilterRecord> result) {
				if (result != null) {
				    mList.addAll(result);
				}

				// This counts the records that were loaded, not the database total shown above.
				mTotalKuanTextView.setText(""+mList.size());
				
				Date today = new Date();
				int count = 0;
				// Counts the loaded records whose last date falls on the current day: if three
				// records load and two were last hit today, the header shows 2.
				for (FilterRecord fr : mList) {
					if (DateUtil.isSameDay(today, fr.mLastDate)) {
						count++;
					}
				}
				mTodayKuanTextView.setText(""+count);
				
				// The adapter was built over mList in onCreate, so it is told to redraw only after
				// the new records are added.
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
		
		// Unlike the two database reads, this runs right away on the main thread.
		mTodayNumTextView.setText(""+Util.getTodayFilterNum());
	}
	
}
