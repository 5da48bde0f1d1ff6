/*
 * Launches MainActivity under Robolectric and checks the screens, dialogs, popups, broadcasts and
 * service starts that follow from clicks, window focus, elapsed time and system broadcasts. State
 * that outlives a screen lives in app files, preferences, the database and Settings. Before
 * launching or clicking, each test sets the conditions it needs, such as build tags, RootTools
 * access and shell output, or the active network. Proxy tests build ProxyService through
 * bindableService so the activity's bind reaches a real instance, then deliver the started intent
 * to it by hand. Timed behaviour is advanced with idleFor on the main looper, or with real sleeps
 * followed by idle.
 */
package com.lorrovan.mobi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.liqucn.util.PreferenceManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrovan.mobi.AppTestCase;
import com.lorrovan.mobi.ProxyService;
import com.lorrovan.mobi.R;
import com.lorrovan.mobi.Settings;
import com.lorrovan.mobi.Util;
import com.lorrovan.mobi.database.LorroVanDatabaseHelper;
import com.lorrovan.mobi.module.FilterRecord;
import com.stericson.RootTools.RootTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * The main screen as launched: records panel, first run, title buttons, the blocking switch with
 * the proxy service, the menu, the contact and unroot dialogs, and the receivers restarting the
 * proxy.
 */
public class MainActivityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume, so the screen is fully shown
     * when returned.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the switch drawable was created from, so tests compare it with
     * R.drawable.ic_on and ic_off.
     */
    private static int switchImage(MainActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.img_open)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Intent proxyFailedBroadcast() {
        // Every broadcast sent so far is kept, so once the proxy-failed broadcast is sent, later
        // calls keep finding it.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("lorrovan.android.intent.action.PROXY_FAILED".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** A proxy service as the system would create it; the activity's bind connects to it. */
    private ServiceController<ProxyService> bindableService() {
        // create() runs only onCreate. Registering the binder from onBind for the service's
        // component lets the activity's bindService connect to this instance.
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.get().onBind(null));
        return service;
    }

    @Test
    public void firstRunCopiesInstallFilesWritesHostsAndClosesWaitDialog() throws Exception {
        MainActivity a = launch();
        // Launch shows a ProgressDialog while the first-run work runs; it closes when that work
        // ends.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        await(() -> !wait.isShowing());
        File hosts = app.getFileStreamPath("hosts");
        String written = new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8);
        // The written hosts file begins with the localhost entry and includes the ad hosts.
        assertTrue(written, written.startsWith("127.0.0.1 localhost\n"));
        assertTrue(written, written.contains("127.0.0.1 ads.example\n"));
        assertTrue(written, written.contains("127.0.0.1 video-ads.example\n"));
        File readme = app.getFileStreamPath("README");
        assertTrue(readme.exists() && readme.length() > 0);
        // The version preference is set to 1, which is what makes the next launch not a first run.
        assertEquals(1, PreferenceManager.getInstance(app).getSharedInt("version", 0));

        // no records: off panel; a record added while the screen is up appears with the next tick
        assertEquals(View.VISIBLE, a.findViewById(R.id.linear_off).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linear_on).getVisibility());
        FilterRecord record = new FilterRecord();
        record.mName = "应用甲";
        record.mPackageName = "a.b";
        record.mTotalCount = 3;
        new LorroVanDatabaseHelper(app).addToFilterRecord(record);
        // Records are read on a periodic tick, so the panel changes only after a wait.
        await(() -> a.findViewById(R.id.linear_on).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.linear_off).getVisibility());
        assertEquals("应用甲", text(a.getWindow().getDecorView(), R.id.txt_fappname));
        assertEquals("3", text(a.getWindow().getDecorView(), R.id.txt_fappnum));

        // second start: not a first run, hosts are left alone and a changed install file is kept
        assertTrue(hosts.delete());
        // Deletes hosts and overwrites README, so the second launch shows whether it rewrites
        // either of them.
        Files.write(readme.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        launch();
        Dialog wait2 = ShadowDialog.getLatestDialog();
        // The second launch shows its own wait dialog, a different instance from the first.
        assertNotSame(wait, wait2);
        await(() -> !wait2.isShowing());
        assertFalse(hosts.exists());
        assertEquals("x", new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void destroyedScreenStopsRefreshingRecords() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        screen.pause().stop().destroy();
        FilterRecord record = new FilterRecord();
        record.mName = "应用甲";
        record.mPackageName = "a.b";
        record.mTotalCount = 3;
        new LorroVanDatabaseHelper(app).addToFilterRecord(record);
        // past the first two-second tick
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.linear_on).getVisibility());
    }

    @Test
    public void recordsPanelShowsTheTwoLatestRecords() {
        new LorroVanDatabaseHelper(app);
        SQLiteDatabase db = app.openOrCreateDatabase("lorrovan.db", Context.MODE_PRIVATE, null);
        // Inserted out of date order. The panel must pick the two latest by _date (03-06 and
        // 03-05), and the 2013 row is dropped.
        Object[][] rows = { { "应用乙", "b", "2014-03-05 08:09:10", 7 }, { "应用甲", "a", "2014-03-06 10:11:12", 2 },
                { "应用丙", "c", "2013-01-01 00:00:00", 1 } };
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("name", (String) row[0]);
            values.put("package_name", (String) row[1]);
            values.put("_date", (String) row[2]);
            values.put("total_count", (Integer) row[3]);
            db.insert("filter_record", null, values);
        }
        db.close();

        View root = launch().getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.linear_on).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.linear_off).getVisibility());
        assertEquals("应用甲", text(root, R.id.txt_fappname));
        assertEquals("2", text(root, R.id.txt_fappnum));
        // Shown as month-day hour:minute: "2014-03-06 10:11:12" becomes "03-06 10:11".
        assertEquals("03-06 10:11", text(root, R.id.txt_fapptime));
        assertEquals("应用乙", text(root, R.id.txt_tappname));
        assertEquals("7", text(root, R.id.txt_tappnum));
        assertEquals("03-05 08:09", text(root, R.id.txt_tapptime));
    }

    @Test
    public void remindPopupAfterFocusUntilNoMoreReminders() throws Exception {
        MainActivity a = launch();
        // Called by hand, since the reminder popup follows the window gaining focus.
        a.onWindowFocusChanged(true);
        await(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow remind = shadowOf(app).getLatestPopupWindow();
        assertTrue(remind.isShowing());
        assertTrue(text(remind.getContentView(), R.id.txt_remind).contains("开机自启动"));
        remind.getContentView().findViewById(R.id.btn_noremind).performClick();
        assertFalse(remind.isShowing());

        // a new process and a new focus: no reminder any more
        setStatic(MainActivity.class, "show", true);
        MainActivity b = launch();
        b.onWindowFocusChanged(true);
        // 3.5 s of real time plus an idle: any delayed popup would have been created by now.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(remind, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void titleButtonsShareAndBack() {
        MainActivity a = launch();
        a.findViewById(R.id.title_left_button).performClick();
        assertEquals(ReportActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        View share = a.findViewById(R.id.txt_share);
        share.performClick();
        // Share is disabled while the chooser is being prepared and enabled again once it has
        // started.
        assertFalse(share.isEnabled());
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(share.isEnabled());

        // A single back press only shows the press-again toast and does not finish the screen.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void menuOpensIntroAndFeedback() {
        MainActivity a = launch();
        View more = a.findViewById(R.id.title_right_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.txt_intro).performClick();
        // Choosing a menu item closes the menu before starting the activity.
        assertFalse(menu.isShowing());
        assertEquals(DescriptionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The menu was dismissed, so it is opened again before choosing feedback.
        more.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.txt_feedback).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void switchWithoutNetworkOnlyToasts() {
        MainActivity a = launch();
        ShadowToast.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The test-keys tags get past the root check; unrootedDeviceGetsUnrootDialog leaves them
        // unset and gets the unroot dialog instead.
        ShadowBuild.setTags("test-keys");
        a.findViewById(R.id.img_open).performClick();
        assertEquals("网络未连接，请检查网络设置",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // With no network, the click only shows a toast: no service is started and the running
        // flag stays off.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Settings.getInstance(app).isProxyRunning());
    }

    @Test
    public void switchOnWithRootThenOff() throws Exception {
        ShadowBuild.setTags("test-keys");
        // The iptables file in the app's files dir, root access and the shell output together let
        // the rooted path start the proxy.
        app.getFileStreamPath("iptables").createNewFile();
        RootTools.setAccessGiven(true);
        RootTools.setShellOutput("iptables v1.4.7", "Chain OUTPUT (policy ACCEPT)");
        // Bound before launch, so the activity's bind connects to this service.
        ServiceController<ProxyService> service = bindableService();
        try {
            MainActivity a = launch();
            assertEquals(R.drawable.ic_off, switchImage(a));
            a.findViewById(R.id.img_open).performClick();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
            assertTrue(Settings.getInstance(app).isProxyRunning());
            // Delivers the intent the click started; startCommand(0, 1) stands for the first start
            // request.
            service.withIntent(started).startCommand(0, 1);
            await(() -> service.get().isAlive());
            // One more second lets the screen's poll see the live service and switch the image and
            // text to on.
            idleFor(1);
            assertEquals(R.drawable.ic_on, switchImage(a));
            assertEquals("正在拦截广告", text(a.getWindow().getDecorView(), R.id.txt_intercept));
            assertTrue(Settings.getInstance(app).isProxyRunning());
            assertNull(proxyFailedBroadcast());

            // The second click turns blocking off: it clears the flag, sends the proxy-failed
            // broadcast limited to the app package, and the service stops itself.
            a.findViewById(R.id.img_open).performClick();
            assertFalse(Settings.getInstance(app).isProxyRunning());
            assertEquals("com.lorrovan.mobi", proxyFailedBroadcast().getPackage());
            assertEquals(R.drawable.ic_off, switchImage(a));
            assertEquals("点击开启广告拦截", text(a.getWindow().getDecorView(), R.id.txt_intercept));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // The service is destroyed in finally, so a failed assertion does not leave it running
            // for later tests.
            service.destroy();
        }
    }

    @Test
    public void manualModeWithoutRootAccessShowsGetRootDialogAndStops() throws Exception {
        ShadowBuild.setTags("test-keys");
        ServiceController<ProxyService> service = bindableService();
        try {
            MainActivity a = launch();
            a.findViewById(R.id.img_open).performClick();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            await(() -> service.get().isAlive());
            idleFor(1);
            // The get-root dialog appears once the service has run and failed, with its hint
            // visible.
            Dialog getRoot = ShadowDialog.getLatestDialog();
            assertTrue(getRoot.isShowing());
            assertEquals(View.VISIBLE, getRoot.findViewById(R.id.txt_hint).getVisibility());
            assertEquals(app.getString(R.string.hintcontent), text(getRoot.getWindow().getDecorView(), R.id.txt_hintmsg));
            assertEquals("我去授权", text(getRoot.getWindow().getDecorView(), R.id.dia_seeroot));
            assertFalse(Settings.getInstance(app).isProxyRunning());
            // The failure clears the running flag and sends the proxy-failed broadcast, and the
            // switch returns to off.
            assertNotNull(proxyFailedBroadcast());
            assertEquals(R.drawable.ic_off, switchImage(a));
            getRoot.findViewById(R.id.dia_seeroot).performClick();
            assertFalse(getRoot.isShowing());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void pollGivesUpAfterThirtyTries() {
        ShadowBuild.setTags("test-keys");
        // the service is bound but never serves
        bindableService();
        MainActivity a = launch();
        a.findViewById(R.id.img_open).performClick();
        // After 30 s the poll is still trying: the flag is on and no failure has been broadcast
        // yet.
        idleFor(30);
        assertTrue(Settings.getInstance(app).isProxyRunning());
        assertNull(proxyFailedBroadcast());
        // One more second exceeds the tries, so the poll gives up, clears the flag, broadcasts the
        // failure and resets the switch.
        idleFor(1);
        assertFalse(Settings.getInstance(app).isProxyRunning());
        assertNotNull(proxyFailedBroadcast());
        assertEquals(R.drawable.ic_off, switchImage(a));
    }

    @Test
    public void unrootedDeviceGetsUnrootDialog() {
        // No build tags are set, so the switch takes the unrooted path and starts no service.
        MainActivity a = launch();
        a.findViewById(R.id.img_open).performClick();
        Dialog unroot = ShadowDialog.getLatestDialog();
        assertTrue(unroot.isShowing());
        assertEquals("您的手机尚未获取Root权限，无法自动拦截广告。", text(unroot.getWindow().getDecorView(), R.id.txt_hintmsg));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Settings.getInstance(app).isProxyRunning());
        // This button opens UnRootActivity but leaves the dialog showing; only dia_dimiss closes
        // it.
        unroot.findViewById(R.id.dia_seeroot).performClick();
        assertEquals(UnRootActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unroot.isShowing());
        unroot.findViewById(R.id.dia_dimiss).performClick();
        assertFalse(unroot.isShowing());
    }

    @Test
    public void reportDialogListsContactsAndOpensWeibo() {
        MainActivity a = launch();
        Util.showReportDialog(a);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        String[] names = { "新浪微博", "QQ群", "腾讯微博" };
        // Three contact entries, checked in order by their item text.
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(list.getAdapter().getView(i, null, list), R.id.item_tv));
        }
        // The item at position 1 starts no activity.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Position 0 opens WebActivity with the contact url in extra_url.
        list.performItemClick(null, 0, 0);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://weibo.example/lorrovan", web.getStringExtra("extra_url"));
    }

    @Test
    public void unrootAlertAtMostOnceInTwoHours() {
        MainActivity a = launch();
        Util.showUnRootDialog(a);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的手机尚未获取Root权限，无法自动拦截广告。", shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity starts only after the main looper runs the click's follow-up work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnRootActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Util.showUnRootDialog(a);
        // Shown again within two hours, no new dialog is created, so the latest dialog is still
        // the first.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        PreferenceManager.getInstance(app).putSharedLong("unroot_alert_time",
                System.currentTimeMillis() - 2 * 60 * 60 * 1000L - 1000);
        Util.showUnRootDialog(a);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void receiversRestartProxyOnlyWhenFlagOn() throws Exception {
        launch();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Launch schedules a repeating RTC_WAKEUP alarm every 5000 ms with the ELITOR_CLOCK
        // action.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5000, alarm.getIntervalMs());
        assertEquals("ELITOR_CLOCK", shadowOf(alarm.operation).getSavedIntent().getAction());

        // With the running flag off, neither the alarm nor a boot broadcast starts the proxy
        // service.
        shadowOf(am).fireAlarm(alarm);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertNull(shadowOf(app).peekNextStartedService());

        // With the flag on, the boot broadcast starts ProxyService.
        Settings.getInstance(app).setProxyRunning(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProxyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a repeating alarm is scheduled again after it fires
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ProxyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // boot while the service already runs: no second start
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ProxyService.class);
        running.pid = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
