/*
 * Lists the user-installed apps and lets the user report one of them to a server. After the views
 * are built, the list is filled from the shared LorroVanApplication.listReport map when it has
 * entries, or else by a MyThread scan of installed packages. That scan posts progress batches and
 * the final list to mhandler, which refills the adapter's list on the main thread. Tapping a row
 * that is not yet reported starts doReport on its own thread, which calls the server, records
 * success in the ReportDBHelper, and posts the result back to mhandler. mhandler then updates the
 * row and the shared map entry.
 */
package com.lorrovan.mobi.ui;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.R;
import com.lorrovan.mobi.module.Messageintro;
import com.ralreria.android.model.ReportApp;
import com.ralreria.android.ui.adapter.ReportApplistAdapter;
import com.ralreria.android.ui.util.AUtils;
import com.ralreria.android.ui.util.ReportDBHelper;
import com.ralreria.android.util.NetworkDetector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity {
	/**
	 * Message codes for mhandler, which only need to differ from one another. Any code other than
	 * the first, second and fourth is treated as a report result.
	 */
	private static final int READ_STATE_COMPLETED = 100000;
	private static final int READ_STATE_DATAS = 100001;
	private static final int RESULT_FOR_REPORT = 100002;
	private static final int NET_NO_CONNECTED = 100003;

	private ListView appList;
	private ArrayList<ReportApp> datas;
	private ReportApplistAdapter adapter;
	private Thread thread;
	/**
	 * Static and replaced on every setupViews; both MyThread and the doReport threads read it off
	 * the main thread.
	 */
	public static ReportDBHelper helper;
	private TextView statusView;
	/**
	 * The row last tapped, overwritten on each tap, which is why doReport copies it before
	 * starting its thread.
	 */
	private ReportApp app;
	private ProgressDialog mReadStateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		setupViews();
		// The package scan runs only while LorroVanApplication.listReport is empty. Otherwise the
		// shared entries are shown as they are.
		getDatas();
		// The network check only shows a toast; it does not stop the scan or block reporting.
		if (!NetworkDetector.detect(this)) {
			NetworkDetector.showToast(this);
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		// Must exist before getDatas runs, because MyThread reads it to mark apps that are already
		// reported.
		helper = new ReportDBHelper(this);
		mTitleLeftButton.setText("\t举报广告");
		Drawable img_back = getResources().getDrawable(R.drawable.back);
		img_back.setBounds(0, 0, img_back.getMinimumWidth(),
				img_back.getMinimumHeight());
		mTitleLeftButton.setCompoundDrawables(img_back, null, null, null);
		mTitleLeftButton.setBackgroundColor(0xFFF);
		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleRightButton.setVisibility(View.GONE);
		appList = (ListView) findViewById(R.id.report_list);
		// The adapter keeps this list, so the handler clears and refills this same instance and
		// never replaces it.
		datas = new ArrayList<ReportApp>();
		adapter = new ReportApplistAdapter(this, datas);
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				app = (ReportApp) adapter.getItem(position);
				RelativeLayout row = (RelativeLayout) view;
				// Assumes the row is a RelativeLayout whose third child is the status text.
				statusView = (TextView) row.getChildAt(2);
				// Taps on reported rows are ignored. If the helper holds records, an app for which
				// getcollect returns true for its name is also skipped; with no records, the
				// report goes ahead directly.
				if (!app.isReport()) {
					if (helper.getAllcollect().size() != 0) {
						if (!helper.getcollect(app.getApp_name())) {
							doReport(position, app.getApp_name(),
									app.getApp_version(), app.getPackagename());
						}
					} else {
						doReport(position, app.getApp_name(),
								app.getApp_version(), app.getPackagename());
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void getDatas() {
		// Entries are copied in the map's iteration order, with no sorting.
		if (LorroVanApplication.listReport.size() != 0) {
			Iterator<Map.Entry<String, ReportApp>> iter = LorroVanApplication.listReport.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ReportApp> entry = iter
						.next();
				ReportApp value = entry.getValue();
				datas.add(value);
			}
			adapter.notifyDataSetChanged();
		} else {
			// The dialog cannot be cancelled and stays up until the first progress batch or the
			// final list arrives.
			showReadStateDialog();
			thread = new MyThread();
			thread.start();
		}
	}

	private void doReport(final int position, final String appname,
			final String appVersion, final String apppackage) {
		// Snapshot of the tapped entry, so a later tap changing app does not change which entry is
		// saved on success.
		final ReportApp reported = app;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each value is passed through Uri.encode, so a name such as "My App" goes into
				// the query as "My%20App".
				String url = String
						.format("http://api.example/api.php?o=user_report&app_name=%s&app_version=%s&app_package=%s",
								Uri.encode(appname), Uri.encode(appVersion), Uri.encode(apppackage));
				byte[] resp = AUtils.download(url);
				// A null or empty response counts as no connection: only the network toast is
				// shown, and no result message is sent.
				if (resp == null || resp.length == 0) {
					mhandler.sendEmptyMessage(NET_NO_CONNECTED);
					return;
				}
				try {
					String json = new String(resp);
					JSONObject object = new JSONObject(json);
					Messageintro messageintro = new Messageintro();
					messageintro.setMessage(object.getString("message"));
					Message message = new Message();
					message.what = RESULT_FOR_REPORT;
					message.arg1 = position;
					message.obj = messageintro;
					mhandler.sendMessage(message);
					// The result message is sent before the database write. Only the exact message
					// "success" is recorded.
					if ("success".equals(messageintro.getMessage())) {
						helper.collect(reported, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure still posts a result for that position, carrying an empty
					// Messageintro in place of the parsed one.
					mhandler.sendMessage(mhandler.obtainMessage(RESULT_FOR_REPORT, position, 0, new Messageintro()));
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread when the activity is constructed, so every handleMessage call
	 * runs there.
	 */
	private Handler mhandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == READ_STATE_COMPLETED) {
				datas.clear();
				datas.addAll((List<ReportApp>) msg.obj);
				adapter.notifyDataSetChanged();
				closeReadStateDialog();
				Thread.yield();
			} else if (msg.what == READ_STATE_DATAS) {
				datas.clear();
				datas.addAll((List<ReportApp>) msg.obj);
				adapter.notifyDataSetChanged();
				closeReadStateDialog();
			} else if (msg.what == NET_NO_CONNECTED) {
				NetworkDetector.showToast(ReportActivity.this);
			} else {
				if ("success".equals(((Messageintro) msg.obj).getMessage())) {
					// arg1 is the reported row, which may no longer be the last tapped one; a row
					// scrolled out of view shows the entry's state when it is drawn again.
					ReportApp reported = (ReportApp) adapter.getItem(msg.arg1);
					// Converts the adapter position to an index among the visible children; for
					// example, position 15 with first visible 12 gives child 3. The result is null
					// when the row is off-screen.
					RelativeLayout row = (RelativeLayout) appList.getChildAt(msg.arg1 - appList.getFirstVisiblePosition());
					if (row != null) {
						statusView = (TextView) row.getChildAt(2);
						statusView.setText("已举报");
						statusView.setBackgroundResource(R.drawable.btn_gray_pressed);
					}
					// Marks the shared entry too, so the list rebuilt from the map on a later
					// visit shows the row as reported.
					LorroVanApplication.listReport.get(reported.getApp_name()).setReport(true);
					Toast.makeText(getApplicationContext(), "举报成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "举报失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	class MyThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				List<ReportApp> allapplist = new ArrayList<ReportApp>();
				List<PackageInfo> packages = getPackageManager()
						.getInstalledPackages(0);
				// Ids start at 1001 and rise for every package, system ones included, so the ids
				// of listed apps can have gaps.
				long id = 1000;
				for (int i = 0; i < packages.size(); i++) {
					id++;
					PackageInfo packageInfo = packages.get(i);
					ReportApp tmpInfo = new ReportApp();
					tmpInfo.setId(id);
					tmpInfo.setApp_name(packageInfo.applicationInfo.loadLabel(
							getPackageManager()).toString());
					tmpInfo.setPackagename(packageInfo.packageName);
					tmpInfo.setApp_icon(packageInfo.applicationInfo
							.loadIcon(getPackageManager()));
					tmpInfo.setApp_version(packageInfo.versionName);
					// Only user-installed apps are listed
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						// An app counts as reported when its label equals a recorded entry's name;
						// the package name is not compared.
						if (helper.getAllcollect().size() != 0) {
							for (int j = 0; j < helper.getAllcollect().size(); j++) {
								ReportApp appcollect = helper.getAllcollect()
										.get(j);
								if (tmpInfo.getApp_name().equals(
										appcollect.getApp_name())) {
									tmpInfo.setReport(true);
								}
							}
							allapplist.add(tmpInfo);
						} else {
							allapplist.add(tmpInfo);
						}
						Message msg = mhandler.obtainMessage();
						// Posts a progress update at every 10th user app (10, 20, ...). Each
						// message carries a copy, as the scan keeps appending to the list.
						if (allapplist.size() != 0 && allapplist.size() % 10 == 0) {
							msg.what = READ_STATE_DATAS;
							msg.obj = new ArrayList<ReportApp>(allapplist);
							mhandler.sendMessage(msg);
						}
						// Keyed by label, so a later app with the same label replaces the earlier
						// entry in the map.
						LorroVanApplication.listReport.put(tmpInfo.getApp_name(), tmpInfo);
					}
				}
				// The final message carries the list itself with no copy, since the scan no longer
				// adds to it.
				Message msg = mhandler.obtainMessage();
				msg.what = READ_STATE_COMPLETED;
				msg.obj = allapplist;
				mhandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showReadStateDialog() {
		mReadStateDialog = new ProgressDialog(this);
		mReadStateDialog.setMessage("请稍候...");
		mReadStateDialog.setCancelable(false);
		mReadStateDialog.show();
	}

	/**
	 * The null check makes repeated calls harmless, since every progress batch and the final list
	 * each call this.
	 */
	private void closeReadStateDialog() {
		if (mReadStateDialog != null) {
			try {
				mReadStateDialog.dismiss();
				mReadStateDialog = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the slide animation for the close after finish.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
