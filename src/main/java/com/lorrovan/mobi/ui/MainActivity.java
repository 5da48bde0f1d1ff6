/*
 * Main screen that switches a root-dependent proxy service on and off, shows the two top filter
 * records, and checks for rule and client updates. onCreate creates three business objects that
 * report back through onDataLoaded and onError, shows a progress dialog, wires the views, and then
 * calls setupData. setupData copies bundled assets and rewrites hosts on a background thread while
 * it asks the server for versions. Starting the proxy starts and binds ProxyService, after which
 * mHandler polls once a second until the bound service reports alive, or stops the proxy after 30
 * retries. A two-second timer posts the total filter count to handler, which refreshes the record
 * rows when that count exceeds num.
 */
package com.lorrovan.mobi.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.liqucn.util.DateUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.SafeHandler;
import android.liqucn.util.StringUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.ProxyService;
import com.lorrovan.mobi.R;
import com.lorrovan.mobi.Settings;
import com.lorrovan.mobi.Util;
import com.lorrovan.mobi.business.ClientUpdateBusiness;
import com.lorrovan.mobi.business.RuleUpdateBusiness;
import com.lorrovan.mobi.business.RuleVersionBusiness;
import com.lorrovan.mobi.database.LorroVanDatabaseHelper;
import com.lorrovan.mobi.module.FilterRecord;
import com.lorrovan.mobi.module.Update;
import com.ralreria.android.ui.view.RippleBackground;
import com.ralreria.android.util.GlobalUtil;
import com.ralreria.android.util.IsMIUI;
import com.ralreria.android.util.NetworkDetector;
import com.ralreria.android.util.Root;
import com.ralreria.android.util.Shares;
import com.stericson.RootTools.RootTools;
import com.umeng.fb.FeedbackAgent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
	/**
	 * Periodic job built in setupViews: it reads the total filter count off the main thread and
	 * passes it to handler as msg.what, so views are only touched on the main thread.
	 */
	private  TimerTask task;

	/**
	 * Runs the two-second refresh task; it is cancelled in onDestroy so polling stops with the
	 * activity.
	 */
	private  final Timer timer = new Timer();
	private Shares mShares;
	private LinearLayout off, on;
	private TextView seemore, share, intercept,fappname,fappnum,fapptime,tappname,tappnum,tapptime;
	/**
	 * Static, so every instance shares one binding reference; mProxyServiceConnection sets it, and
	 * onPause and disconnect clear it. mHandler reads it to decide whether the proxy came up.
	 */
	private static ProxyService mProxyService = null;
	public static RippleBackground rippleBackground;
	private ImageView open_down, close;
	ImageView update;
	private RuleVersionBusiness mRuleVersionBusiness;
	private RuleUpdateBusiness mRuleUpdateBusiness;
	private ClientUpdateBusiness mClientUpdateBusiness;
	private ProgressDialog mReadStateDialog;
	private ProgressDialog mRuleUpdateDialog;
	/**
	 * mLocalVersion and mServerVersion are rule versions; a server value above the local one shows
	 * the update badges and lets the version entry download rules. mServerVersion stays 0 until
	 * the server answers.
	 */
	private int mLocalVersion;
	private int mServerVersion;
	private PopupWindow mPopupWindow,remindPopuwindow;
	private LorroVanDatabaseHelper mDatabaseHelper;
	private Button noremind,isee;
	private TextView intro,version,feedback;
	ImageView versionupdate;
	private ImageView introupdate;
	/**
	 * Static, so the reminder popup appears at most once per process even if the activity is
	 * recreated; handler clears it after the first display.
	 */
	private static boolean show=true;
	/**
	 * Baseline filter count taken in onResume. handler refreshes rows only when a posted count is
	 * above it; for example, with num 5, a post of 7 refreshes the rows and a post of 5 does
	 * nothing. handler never raises num, so every later higher count refreshes again until the
	 * next onResume.
	 */
	private static int num=0; 
	/**
	 * The "remind" preferences, assigned in setupViews; onResume, handler and both popups read
	 * them, so setupViews must run before any of those.
	 */
	private SharedPreferences sp;
	private AlertDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mRuleVersionBusiness = new RuleVersionBusiness();
		mRuleVersionBusiness.setBusinessListener(this);

		mRuleUpdateBusiness = new RuleUpdateBusiness();
		mRuleUpdateBusiness.setBusinessListener(this);

		mClientUpdateBusiness = new ClientUpdateBusiness();
		mClientUpdateBusiness.setBusinessListener(this);
		mShares = new Shares(this);
		// The dialog opened here is closed when setupData's background task finishes.
		showReadStateDialog();
		setupViews();
		setupData();
		// Repeating RTC_WAKEUP broadcast of "ELITOR_CLOCK" every 5000 ms, starting now.
		// FLAG_INCLUDE_STOPPED_PACKAGES lets it reach receivers in stopped packages. Request code
		// 0 and flags 0 yield a matching PendingIntent on every onCreate, so AlarmManager replaces
		// the earlier alarm rather than adding another.
		Intent intent = new Intent("ELITOR_CLOCK");
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				1000 * 5, pi);

	}
	/**
	 * Every focus change, gained or lost, schedules a new one-shot Timer that sends arg1 10021 to
	 * handler after 3000 ms. handler shows the reminder only while show is true and "yes" is not
	 * false, so the posts after the first are ignored.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// message.what stays 0 here; the message is meant for the arg1 check in handler.
				Message message = new Message();      
				message.arg1 = 10021;      
				handler.sendMessage(message);

			}
		}, 3000L);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the two-second refresh task scheduled in setupViews.
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so handler only reacts to filter hits recorded after the user
		// returns.
		num=(int)mDatabaseHelper.getTotalFilterNum();
		// onPause drops the binding, so a running service is rebound here. Flags 0 mean binding
		// does not create the service; the delayed message starts the mHandler poll, which
		// switches the button on once the service is alive.
		if (Util.isServiceRunning(this)) {
			if (mProxyService == null) {
				this.bindService(new Intent(MainActivity.this,
						ProxyService.class), mProxyServiceConnection,
						0);
			}
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
		// The title badge is hidden only when no intro update is pending and the server rule
		// version is not newer.
		if (!sp.getBoolean("shownot", false)&&mServerVersion <= mLocalVersion) {
			update.setVisibility(View.GONE);
		}else{
			update.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unbinding here pairs with the rebind in onResume, and clearing the reference lets
		// onResume rebind. Removing what 0 stops the poll so that it cannot call stopProxy while
		// paused.
		if (mProxyService != null) {
			this.unbindService(mProxyServiceConnection);
			mProxyService = null;
		}
		mHandler.removeMessages(0);
	}
	@Override
	protected void setupViews() {
		super.setupViews();
		// Created here because onResume, which runs after onCreate, reads it immediately.
		mDatabaseHelper = new LorroVanDatabaseHelper(this);
		
		seemore = (TextView)findViewById(R.id.txt_seemore);
		seemore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		share = (TextView)findViewById(R.id.txt_share);
		off = (LinearLayout) findViewById(R.id.linear_off);
		on = (LinearLayout)findViewById(R.id.linear_on);
		intercept = (TextView) findViewById(R.id.txt_intercept);
	    update = (ImageView) findViewById(R.id.txt_update);
	    fappname=(TextView) findViewById(R.id.txt_fappname);
		fappnum=(TextView) findViewById(R.id.txt_fappnum);
		fapptime=(TextView) findViewById(R.id.txt_fapptime);
		tappname=(TextView) findViewById(R.id.txt_tappname);
		tappnum=(TextView) findViewById(R.id.txt_tappnum);
		tapptime=(TextView) findViewById(R.id.txt_tapptime);
		sp=getSharedPreferences("remind", Context.MODE_PRIVATE);
		// With any hits recorded, the records panel replaces the empty panel. The list is fetched
		// again for each check: index 0 fills the f row and index 1 the t row, each only when the
		// list is long enough.
		if(mDatabaseHelper.getTotalFilterNum()!=0){
			on.setVisibility(View.VISIBLE);
			off.setVisibility(View.GONE);
			if(mDatabaseHelper.getFilterRecordList(2).size()>=1){
		        FilterRecord record  = mDatabaseHelper.getFilterRecordList(2).get(0);
			    fappname.setText(record.mName);
			    fappnum.setText(record.mTotalCount+"");
			    // Pattern "MM-dd HH:mm" gives month-day hour:minute, for example "03-14 09:05".
			    String time = DateUtil.format(record.mLastDate,"MM-dd HH:mm");
				fapptime.setText(time);
			   
			}
			if(mDatabaseHelper.getFilterRecordList(2).size()>=2){
		        FilterRecord record  = mDatabaseHelper.getFilterRecordList(2).get(1);
			    tappname.setText(record.mName);
			    tappnum.setText(record.mTotalCount+"");
			    String time = DateUtil.format(record.mLastDate,"MM-dd HH:mm");
				tapptime.setText(time);
			   
			}
		}
		
		task = new TimerTask() {
	    	
	        @Override  
	        public void run() {  
	        	Message message = new Message();   
	        	message.what =(int) mDatabaseHelper.getTotalFilterNum();
	        	handler.sendMessage(message);
	          
	        }  
	    }; 
	    // 每2秒刷新拦截记录
	    timer.schedule(task, 2000, 2000);
		
		// 左侧边栏
		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ReportActivity.class);
				v.getContext().startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		mTitleLeftButton.setVisibility(View.VISIBLE);
		// 右侧边栏
		mTitleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the menu hides the badge; the popup's dismiss listener shows it again if
				// an update is still pending.
				update.setVisibility(View.GONE);
				showPopupWindow(MainActivity.this, v);
			}
		});
		mTitleRightButton.setVisibility(View.VISIBLE);
		rippleBackground = (RippleBackground) findViewById(R.id.content);
		open_down = (ImageView) findViewById(R.id.img_open);

		// The initial icon and ripple come from the persisted Settings flag, not from the live
		// service.
		if (Settings.getInstance(LorroVanApplication.getApplication())
				.isProxyRunning()) {
			open_down.setImageResource(R.drawable.ic_on);
			rippleBackground.startRippleAnimation();
		} else {
			open_down.setImageResource(R.drawable.ic_off);
		}

		open_down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires a network. The progress dialog shown here is closed by
				// changeButtonState, or by startProxy when root is unavailable. The persisted flag
				// decides whether this tap starts or stops.
				if (NetworkDetector.detect(MainActivity.this)) {
					showReadStateDialog();
					if (!Settings.getInstance(
							LorroVanApplication.getApplication())
							.isProxyRunning()) {
						startProxy();
					} else {
						stopProxy();
					}
				} else {
					NetworkDetector.showToast(MainActivity.this);
				}
			}
		});
		
		seemore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), FilterRecordActivity.class);
				v.getContext().startActivity(intent);
			}
		});
		
		
		share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The view stays disabled while the screenshot is built off the main thread and is
				// re-enabled after the share opens, so repeated taps cannot start parallel
				// captures.
				v.setEnabled(false);
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						File f = mShares.generateScreenshot(v);
						mShares.setShareImage(f);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mShares.open();
						v.setEnabled(true);
					}
				};
				task.execute();
			}
		});
	}
	

	private void setupData() {
		
		// init copies assets, and hosts are replaced only when init returns true; both outcomes
		// close the progress dialog.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b = false;
				if (MainActivity.this.init()) {
					Util.replaceHosts();
					b = true;
					
				} else {
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				
				if (result) {
					closeReadStateDialog();
				} else {
					closeReadStateDialog();
				}
			}
		}.execute();
		// The local version is read synchronously. The server version and the client update check
		// are requested only with a network, and their answers arrive in onDataLoaded.
		mLocalVersion = mRuleVersionBusiness.getLocalVersion();
		if (NetworkDetector.detect(this)) {
			mRuleVersionBusiness.doGetServerVersion();
			mClientUpdateBusiness.doCheckClientUpdate();
		} else {
			NetworkDetector.showToast(this);
		}
	}

	private void showUnrootDialog(){
		
		// The custom layout is set on the window only after show(), because showing an AlertDialog
		// installs its default content.
		dialog = new AlertDialog.Builder(this).setCancelable(false).create();
		dialog.show();
		dialog.getWindow().setContentView(R.layout.dialog_item);
		dialog.getWindow().findViewById(R.id.dia_dimiss).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.getWindow().findViewById(R.id.dia_seeroot).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,UnRootActivity.class);
				startActivity(intent);
			}
		});	
	}
	/**
	 * Reuses dialog_item, reveals the hint, sets its text and relabels the second button; both
	 * buttons cancel the dialog.
	 */
	private void showGetrootDialog(){
		
		dialog = new AlertDialog.Builder(this).setCancelable(false).create();
		dialog.show();
		dialog.getWindow().setContentView(R.layout.dialog_item);
		dialog.getWindow().findViewById(R.id.txt_hint).setVisibility(View.VISIBLE);
		((TextView)dialog.getWindow().findViewById(R.id.txt_hintmsg)).setText(R.string.hintcontent);
		dialog.getWindow().findViewById(R.id.dia_dimiss).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		((TextView)dialog.getWindow().findViewById(R.id.dia_seeroot)).setText(R.string.gonow);
		dialog.getWindow().findViewById(R.id.dia_seeroot).setBackgroundResource(R.color.backgroud);
		dialog.getWindow().findViewById(R.id.dia_seeroot).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	
	}
	/**
	 * Maps the running state to the icon, ripple and label. It also closes the progress dialog, so
	 * any path that reaches here ends the wait.
	 */
	private void changeButtonState(boolean isRunning) {
		closeReadStateDialog();
		if (isRunning) {
			rippleBackground.startRippleAnimation();
			open_down.setImageResource(R.drawable.ic_on);
			intercept.setText(R.string.intercepting);
		} else {
			rippleBackground.stopRippleAnimation();
			open_down.setImageResource(R.drawable.ic_off);
			intercept.setText(R.string.intercept);
		}
	}

	/**
	 * Each call creates a new dialog and overwrites the field, so only the latest instance is held
	 * for closeReadStateDialog.
	 */
	private void showReadStateDialog() {
		mReadStateDialog = new ProgressDialog(this);
		mReadStateDialog.setMessage("请稍候...");
		mReadStateDialog.show();
	}

	/**
	 * Dismissal is guarded because it can throw once the window is gone; nulling the field makes a
	 * repeat call a no-op.
	 */
	private void closeReadStateDialog() {
		if (mReadStateDialog != null) {
			try {
				mReadStateDialog.dismiss();
				mReadStateDialog = null;
			} catch (Exception e) {
				// do nothing
			}
		}
	}
	/**
	 * The proxy starts when IsMIUI.isMIUI() holds and upgradeRootPermission succeeds, or when
	 * Root.isDeviceRooted() holds. Each path starts and binds the service, begins polling and
	 * persists the running flag before the service is alive; mHandler reverses that via stopProxy
	 * if it never comes up. Otherwise the unroot dialog is shown.
	 */
	private void startProxy() {
		if(IsMIUI.isMIUI()&&upgradeRootPermission(getPackageCodePath())){
			this.startService(new Intent(MainActivity.this, ProxyService.class));
			if (mProxyService == null) {
				bindService(new Intent(MainActivity.this,
						ProxyService.class), mProxyServiceConnection,
						0);
			}
			// sendEmptyMessageDelayed leaves arg1 at 0, which starts mHandler's retry counter.
			mHandler.sendEmptyMessageDelayed(0, 1000);
			Settings.getInstance(LorroVanApplication.getApplication()).setProxyRunning(true);
		}else if (Root.isDeviceRooted()) {
			this.startService(new Intent(MainActivity.this, ProxyService.class));
			if (mProxyService == null) {
				bindService(new Intent(MainActivity.this,
						ProxyService.class), mProxyServiceConnection,
						0);
			}
			mHandler.sendEmptyMessageDelayed(0, 1000);
			Settings.getInstance(LorroVanApplication.getApplication()).setProxyRunning(true);
		} else {
			showUnrootDialog();
			closeReadStateDialog();
		}
	}

	/**
	 * Removes pending polls, clears the persisted flag, broadcasts the PROXY_FAILED action and
	 * resets the button.
	 */
	private void stopProxy() {
		mHandler.removeMessages(0);
		Settings.getInstance(LorroVanApplication.getApplication()).setProxyRunning(false);
		Util.sendBroadcast(MainActivity.this,
				new Intent("lorrovan.android.intent.action.PROXY_FAILED"));
		changeButtonState(false);
	}

	/**
	 * The binding callbacks only store or clear the service reference; mHandler does the polling.
	 */
	private ServiceConnection mProxyServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProxyService = ((ProxyService.LocalBinder) service).getService();
			LQLog.logD("lorrovan", "Proxy service connected");

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mProxyService = null;
			LQLog.logD("lorrovan", "Proxy service disconnected");
		}
	};
	
	/**
	 * Runs on the main thread and serves two senders: the refresh task through msg.what and the
	 * focus timer through arg1.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what > num) {
				on.setVisibility(View.VISIBLE);
				off.setVisibility(View.GONE);
				if(mDatabaseHelper.getFilterRecordList(2).size()>=1){
			        FilterRecord record  = mDatabaseHelper.getFilterRecordList(2).get(0);
				    fappname.setText(record.mName);
				    fappnum.setText(record.mTotalCount+"");
				    String time = DateUtil.format(record.mLastDate,"MM-dd HH:mm");
					fapptime.setText(time);
				   
				}
				if(mDatabaseHelper.getFilterRecordList(2).size()>=2){
			        FilterRecord record  = mDatabaseHelper.getFilterRecordList(2).get(1);
				    tappname.setText(record.mName);
				    tappnum.setText(record.mTotalCount+"");
				    String time = DateUtil.format(record.mLastDate,"MM-dd HH:mm");
					tapptime.setText(time);
				   
				}
			}

			if (msg.arg1 == 10021&&sp.getBoolean("yes", true)&&show) {
				remindPopupwindow(MainActivity.this);
				show=false;
			}

		};

	};

	/**
	 * Each poll checks for a bound, alive service. When it is alive and not manual, the button
	 * shows running. When it is alive and manual and RootTools.isAccessGiven() is false, the root
	 * dialog appears and the proxy stops; with access given, nothing changes. Otherwise the poll
	 * retries one second later with arg1 + 1. Starting from arg1 0 at about 1 s, arg1 reaches 30
	 * at about 31 s, and stopProxy runs.
	 */
	private SafeHandler mHandler = new SafeHandler() {

		@Override
		public void handleMessage(Message msg) {
			boolean handled = false;
			if (mProxyService != null && mProxyService.isAlive()) {
				if(mProxyService.isManual()){
					if(!RootTools.isAccessGiven()){
						showGetrootDialog();
						changeButtonState(false);
						stopProxy();
					}
				}else{
					changeButtonState(true);
				}
				handled = true;
			}
			if (!handled) {
				if (msg.arg1 < 30) {
					// obtainMessage keeps what 0, so removeMessages(0) in onPause and stopProxy
					// also cancels a pending retry.
					mHandler.sendMessageDelayed(obtainMessage(0, msg.arg1 + 1,
							0), 1000);
				} else {
					stopProxy();
				}
			}
		}
	};

	@Override
	public void onDataLoaded(String action) {
		if (action.equals(RuleVersionBusiness.ACTION_GET)) {
			mServerVersion = mRuleVersionBusiness.getServerVersion();
			// A newer server version shows the badge and persists "shownot" true, which badges the
			// intro entry until it is opened.
			if (mServerVersion > mLocalVersion) {
				update.setVisibility(View.VISIBLE);
				sp.edit().putBoolean("shownot", true).commit();
			}
		} else if (action.equals(RuleUpdateBusiness.ACTION_DOWN)) {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						String rule = mRuleUpdateBusiness.getRule();
						if (StringUtil.isNotEmpty(rule)) {
							// The rule is written to the app file "rule". Hosts are replaced only
							// when that file exists and is non-empty; any exception yields false.
							File dst = getFileStreamPath("rule");
							Util.writeData(rule, dst);
							if (dst.exists() && dst.length() > 0) {
								Util.replaceHosts();
								return true;
							}
						}
					} catch (Exception e) {
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					try {
						// Guarded because the dialog's window may be gone by the time the task
						// ends.
						mRuleUpdateDialog.dismiss();
					} catch (Exception e) {
					}
					if (result) {
						// Re-read after a successful write, so later comparisons with
						// mServerVersion use the new local version.
						mLocalVersion = mRuleVersionBusiness.getLocalVersion();
						Util.sendBroadcast(MainActivity.this, new Intent(
								"lorrovan.android.intent.action.RULE_CHANGE"));
						GlobalUtil.shortToast(MainActivity.this,
								R.string.rule_toast_update_success);
						// The main badge stays visible while the intro flag is still pending.
						if(!sp.getBoolean("shownot", false)){
							update.setVisibility(View.GONE);
						}
					} else {
						GlobalUtil.shortToast(MainActivity.this,
								R.string.rule_toast_update_failure);
					}
				}
			}.execute();
		} else if (action.equals(ClientUpdateBusiness.ACTION_UPDATE)) {
			Update update = mClientUpdateBusiness.getUpdate();
			// The update dialog is offered only for a strictly higher versionCode; any failure
			// while showing it is ignored.
			if (update.mVersionCode > GlobalUtil.getVersionCode(this)) {
				try {
					Util.showClientUpdateDialog(MainActivity.this, update);
				} catch (final Exception e) {
				}
			}
		} else {
			super.onDataLoaded(action);
		}

	}

	@Override
	public void onError(String action, int errCode, String errMsg) {
		// Rule download errors close the download dialog and show a toast; other actions go to the
		// base class.
		if (action.equals(RuleUpdateBusiness.ACTION_DOWN)) {
			mRuleUpdateDialog.dismiss();
			GlobalUtil.shortToast(this, R.string.rule_toast_update_failure);
		} else {
			super.onError(action, errCode, errMsg);
		}
	}

	/**
	 * Compares the stored "version" preference with the package versionCode. When they differ, all
	 * assets are rewritten and the new code is stored asynchronously; when they match, only
	 * missing files are copied. It returns true only when nothing was stored yet. Example: stored
	 * 0 and package 12 rewrite, store 12 and return true. The next launch with 12 returns false,
	 * and an upgrade to 13 rewrites but also returns false.
	 */
	private boolean init() {
		int last_version = PreferenceManager.getInstance(
				LorroVanApplication.getApplication()).getSharedInt("version", 0);
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			int this_version = info.versionCode;
			if (last_version != this_version) {
				copyAssets(true);
				PreferenceManager.getInstance(
						LorroVanApplication.getApplication()).putSharedIntAsyn(
						"version", this_version);
			} else {
				copyAssets(false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package's own info cannot be found, everything is rewritten and no version is
			// stored.
			copyAssets(true);
		}

		return last_version == 0;
	}

	/**
	 * Copies every entry of the asset folder "install" into the private files directory under the
	 * same name, using a 1 KB buffer. With rewrite false, existing files are skipped; an error on
	 * one file is logged and the loop moves on.
	 */
	private void copyAssets(boolean rewrite) {
		AssetManager am = getAssets();
		String[] files = null;

		try {
			files = am.list("install");
		} catch (IOException e) {
			LQLog.logE("lorrovan", "Failed to get assets list", e);
		}

		for (int i = 0; i < files.length; i++) {
			try {
				LQLog.logD("lorrovan", "Copy: install/" + files[i]);
				if (!rewrite) {
					File file = getFileStreamPath(files[i]);
					if (file != null && file.exists()) {
						continue;
					}
				}
				InputStream in = am.open("install/" + files[i]);
				// MODE_PRIVATE creates the file or replaces its contents.
				OutputStream out = openFileOutput(files[i],
						Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int read;

				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				in.close();

				out.flush();
				out.close();
			} catch (Exception e) {
				LQLog.logE("lorrovan", "Asset copy error", e);
			}
		}
	}
	/**
	 * Full-screen, focusable popup that does not dismiss on outside touches. Every button
	 * dismisses it, and "no remind" also stores "yes" false, which stops handler from showing it
	 * again.
	 */
	private void remindPopupwindow(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.remind_poup, null);
		close = (ImageView) popupView.findViewById(R.id.remind_dimiss);
		noremind = (Button) popupView.findViewById(R.id.btn_noremind);
		isee = (Button) popupView.findViewById(R.id.btn_isee);
		TextView remind =  (TextView) popupView.findViewById(R.id.txt_remind);
		String resource = this.getResources().getString(R.string.poup);  
        // The string resource is rendered as HTML markup.
        remind.setText(Html.fromHtml(resource));
		remindPopuwindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		remindPopuwindow.setFocusable(true);
		remindPopuwindow.setOutsideTouchable(false);
		// A non-null background drawable lets the popup handle back and touch dismissal.
		remindPopuwindow.setBackgroundDrawable(new BitmapDrawable());
		remindPopuwindow.update();
		remindPopuwindow.showAtLocation(popupView, Gravity.CENTER_VERTICAL, 0,0);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				remindPopuwindow.dismiss();
			}
		});
		noremind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				remindPopuwindow.dismiss();
				Editor editor = sp.edit().putBoolean("yes",false);
				editor.commit();
			}
		});
		isee.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				remindPopuwindow.dismiss();
			}
		});

	}
	/**
	 * Menu popup anchored below the given view. The version entry is badged when the server rule
	 * version is newer, and the intro entry is badged while "shownot" is set.
	 */
	private void showPopupWindow(final Context context, View view) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater
				.inflate(R.layout.menu_popitem, null);
		intro = (TextView) popupView.findViewById(R.id.txt_intro);
		version = (TextView) popupView.findViewById(R.id.txt_version);
		feedback = (TextView) popupView.findViewById(R.id.txt_feedback);
		versionupdate = (ImageView) popupView.findViewById(R.id.txt_version_update);
		introupdate= (ImageView) popupView.findViewById(R.id.txt_intro_update);
		mPopupWindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		mPopupWindow.update();
		if(mServerVersion > mLocalVersion){
			versionupdate.setVisibility(View.VISIBLE);
		}
		if(sp.getBoolean("shownot", false)){
			introupdate.setVisibility(View.VISIBLE);
		}
		
		mPopupWindow.showAsDropDown(view, 0, 0);
		
		mPopupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			// On dismiss, the title badge comes back if either update condition still holds.
			if(mServerVersion >mLocalVersion||sp.getBoolean("shownot", false)){
		    		update.setVisibility(View.VISIBLE);
		    	}
			 
			}
		});
		
		intro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				introupdate.setVisibility(View.GONE);
				// Opening the intro clears the pending flag, so the intro badge stops appearing.
				sp.edit().putBoolean("shownot",false).commit();
				Intent intent = new Intent(v.getContext(),
						DescriptionActivity.class);
				v.getContext().startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		
		version.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// The download starts only when the server version is newer and a network exists;
				// the result arrives in onDataLoaded or onError. Equal versions give the "latest"
				// toast, and an older server version does nothing.
				if (mServerVersion > mLocalVersion) {
					if (NetworkDetector.detect(MainActivity.this)) {
						mRuleUpdateDialog = Util.createRuleUpdateDialog(v
								.getContext());
						mRuleUpdateDialog.show();
						mRuleUpdateBusiness.downRuleFile();
					} else {
						NetworkDetector.showToast(MainActivity.this);
					}
				} else if (mServerVersion == mLocalVersion) {
					GlobalUtil.shortToast(v.getContext(),
							R.string.rule_toast_latest);
				}
			}
		});
		
		feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				FeedbackAgent agent = new FeedbackAgent(context);
				agent.startFeedbackActivity();
			}
		});
	}
	
	/**
	 * 实现按两次返回键退出程序
	 */
	private static Boolean isExit = false;
	/**
	 * Back presses go to the double-press exit; the method returns false for every key and does
	 * not call super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}

	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		// The first press sets the static flag and shows a toast, and a timer clears the flag
		// after 2000 ms. A second press within that window finishes the activity and ends the
		// process.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后取消退出状态

		} else {
			finish();
	
			// Ending the process also resets static state such as show, isExit and mProxyService.
			System.exit(0);
		}
	}

	/**
	 * Runs su, writes chmod 755 for the given path followed by exit, and waits for the process.
	 * The result depends only on whether an exception was thrown; the process exit code is not
	 * read.
	 */
	public static boolean upgradeRootPermission(String pkgCodePath) {
		Process process = null;
		DataOutputStream os = null;
		try {
			String cmd = "chmod 755 " + pkgCodePath;
			process = Runtime.getRuntime().exec("su"); // 切换到root帐号
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			} 
		}
		return true;
	}
}
