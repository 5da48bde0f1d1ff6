/*
 * Robolectric tests that drive the intro, filter-record, report, root-help and donate screens
 * against canned server replies, the app database and the shadow package manager, then check
 * views, toasts, stored rows and started intents. Server replies are registered with answer before
 * the screen is built, because the screens fetch while they are set up. Background work is waited
 * for with await, and requests reports the paths that were actually sent. List rows are read only
 * after the row helper has laid out the ListView, since an unlaid list has no child views.
 */
package com.lorrovan.mobi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.liqucn.util.DateUtil;
import android.liqucn.util.PreferenceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrovan.mobi.AppTestCase;
import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.R;
import com.lorrovan.mobi.Settings;
import com.lorrovan.mobi.Util;
import com.lorrovan.mobi.database.LorroVanDatabaseHelper;
import com.lorrovan.mobi.module.FilterRecord;
import com.ralreria.android.MarketConstants;
import com.ralreria.android.model.ReportApp;
import com.ralreria.android.ui.util.ReportDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The screens around the proxy: intro, filter records, report ads, root help, donate (jobs 8-12). */
public class ScreensTest extends AppTestCase {

    /**
     * Request path prefixes that answer registers replies under and that requests filters the sent
     * requests by.
     */
    private static final String INTRO = "/api.php?o=client_intro";
    private static final String REPORT = "/api.php?o=user_report";

    // ---- job 8: intro ----

    @Test
    public void introShowsServerMessage() {
        // Registered before setup: the intro screen asks the server while it is being created, so
        // a later answer would miss that request.
        answer(INTRO, 200, "{\"message\":\"点击按钮开始拦截\"}");
        DescriptionActivity a = Robolectric.buildActivity(DescriptionActivity.class).setup().get();
        // The text arrives from a background request, so the test polls for it instead of
        // asserting right after setup.
        await(() -> "点击按钮开始拦截".equals(text(a, R.id.content_text)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.scro_discrip).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txt_nonetwork).getVisibility());
    }

    @Test
    public void introWithoutNetworkOrAnswerShowsNotice() {
        // The active network is saved here so it can be restored for the second half of the test.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network the screen must show the notice without sending anything, which
        // the empty request list then proves.
        shadowOf(cm).setActiveNetworkInfo(null);
        DescriptionActivity a = Robolectric.buildActivity(DescriptionActivity.class).setup().get();
        assertNoticeShown(a, 1);
        assertTrue(requests(INTRO).isEmpty());

        // the server is reached but answers nothing: the same notice
        shadowOf(cm).setActiveNetworkInfo(net);
        // An empty body with status 200 counts as no answer, just as a missing network does.
        answer(INTRO, 200, "");
        DescriptionActivity b = Robolectric.buildActivity(DescriptionActivity.class).setup().get();
        await(() -> b.findViewById(R.id.txt_nonetwork).getVisibility() == View.VISIBLE);
        assertNoticeShown(b, 2);
        assertEquals(1, requests(INTRO).size());
    }

    /**
     * The toast count is cumulative across both screens in the test, so the first notice expects 1
     * and the second expects 2.
     */
    private static void assertNoticeShown(Activity a, int toasts) {
        assertEquals(View.GONE, a.findViewById(R.id.scro_discrip).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_nonetwork).getVisibility());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ---- job 9: filter records ----

    @Test
    public void filterRecordsShowTotalsListToggleAndShare() {
        Application app = RuntimeEnvironment.getApplication();
        LorroVanDatabaseHelper db = new LorroVanDatabaseHelper(app);
        // Two records with counts 3 and 4 give a total of 7 over 2 apps, which are the numbers the
        // header is expected to show.
        db.addToFilterRecord(record("视频", "a.video", 3));
        db.addToFilterRecord(record("新闻", "a.news", 4));
        // Today's count is kept apart from the records, so it is raised by the same 7 for the
        // today fields to agree with the totals.
        Util.increaseTodayFilterNum(7);

        FilterRecordActivity a = Robolectric.buildActivity(FilterRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // An adapter count of 3 is the 2 records plus position 0, which is not a record: records
        // start at position 1.
        await(() -> list.getAdapter().getCount() == 3 && "7".equals(text(a, R.id.total_num_text)));
        assertEquals("2", text(a, R.id.total_kuan_text));
        assertEquals("7", text(a, R.id.today_num_text));
        assertEquals("2", text(a, R.id.today_kuan_text));
        // Only the month-day prefix is checked, since the time part after the space depends on
        // when the record was saved.
        String now = DateUtil.format(new Date(), "MM-dd");
        // both were seen this second: either may come first
        View row = row(list, "视频".equals(((FilterRecord) list.getItemAtPosition(1)).mName) ? 1 : 2);
        assertEquals("视频", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.num_text)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date_text)).getText().toString().startsWith(now + " "));

        // record-mode toggle: saved and shown
        TextView state = a.findViewById(R.id.state_button);
        // Record mode starts enabled, so the button offers to disable it; each click flips both
        // the stored setting and the label.
        assertEquals(a.getString(R.string.filter_record_btn_disable), state.getText().toString());
        state.performClick();
        assertFalse(Settings.getInstance(app).isFilterMode());
        assertEquals(a.getString(R.string.filter_record_btn_enable), state.getText().toString());
        state.performClick();
        assertTrue(Settings.getInstance(app).isFilterMode());
        assertEquals(a.getString(R.string.filter_record_btn_disable), state.getText().toString());

        // share: disabled while the screenshot is made, then the share sheet opens
        View share = a.findViewById(R.id.share_button);
        // The button must be disabled synchronously inside the click and only re-enabled after the
        // background screenshot is done.
        share.performClick();
        assertFalse(share.isEnabled());
        await(() -> share.isEnabled());
        // The share sheet is a chooser that wraps an ACTION_SEND intent, so the inner action is
        // read from EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void filterRecordsListAtMost50AndBadDateIsNotToday() {
        Application app = RuntimeEnvironment.getApplication();
        LorroVanDatabaseHelper db = new LorroVanDatabaseHelper(app);
        // 50 records with count 1, plus the bad-date row below, give 51 rows in the table, one
        // more than the list keeps.
        for (int i = 0; i < 50; i++) {
            db.addToFilterRecord(record("应用" + i, "p." + i, 1));
        }
        // Written straight into the table because addToFilterRecord always stamps a real date, and
        // this row needs the text "unknown" in _date.
        SQLiteDatabase sql = app.openOrCreateDatabase("lorrovan.db", Context.MODE_PRIVATE, null);
        ContentValues v = new ContentValues();
        v.put("name", "坏日期");
        v.put("package_name", "p.bad");
        v.put("_date", "unknown");
        v.put("total_count", 5);
        sql.insert("filter_record", null, v);
        sql.close();
        // a count saved on an earlier day is not today's
        PreferenceManager.getInstance(app).putSharedString("today_text", "2000-01-01");
        // A stored today count of 9 under an earlier date must read as 0, because the saved day is
        // not today.
        PreferenceManager.getInstance(app).putSharedLong("today_total_num", 9);

        FilterRecordActivity a = Robolectric.buildActivity(FilterRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // 51 adapter entries are the non-record position 0 plus 50 records; the total 55 is 50 × 1
        // + 5 and sums every row, including the one left out of the list.
        await(() -> list.getAdapter().getCount() == 51 && "55".equals(text(a, R.id.total_num_text)));
        // The app count follows the 50 listed rows, not the 51 stored ones.
        assertEquals("50", text(a, R.id.total_kuan_text));
        assertEquals("0", text(a, R.id.today_num_text));
        // "unknown" sorts first under _date DESC: listed, with no time, and not counted as today
        assertEquals("49", text(a, R.id.today_kuan_text));
        // Position 1 is the first record, which here is the bad-date row, because "unknown" sorts
        // above the numeric dates.
        View row = row(list, 1);
        assertEquals("坏日期", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.num_text)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
    }

    /**
     * Only name, package and count are set; the date is left for the database helper to fill.
     */
    private static FilterRecord record(String name, String pkg, long count) {
        FilterRecord fr = new FilterRecord();
        fr.mName = name;
        fr.mPackageName = pkg;
        fr.mTotalCount = count;
        return fr;
    }

    // ---- job 10: report ads ----

    @Test
    public void reportAdsReportsOnceAndKeepsState() throws Exception {
        // Three installed packages: two user apps that should be listed and one flagged as a
        // system app that should not be.
        install("demo.app", "DemoApp", 0);
        install("other.app", "OtherApp", 0);
        install("sys.app", "SysApp", ApplicationInfo.FLAG_SYSTEM);
        answer(REPORT, 200, "{\"message\":\"success\"}");
        Application app = RuntimeEnvironment.getApplication();

        ReportActivity a = openReport();
        ListView list = a.findViewById(R.id.report_list);
        // -1 is what position returns when no row has the label, so the system app is absent from
        // the list.
        assertEquals(-1, position(list, "SysApp"));
        int pos = position(list, "DemoApp");
        assertEquals("举报", reportLabel(list, pos));
        tap(list, pos);
        // Both the row label and the ReportDBHelper row must change before the test continues,
        // because the database write and the label update may finish at different moments.
        await(() -> "已举报".equals(reportLabel(list, pos)) && new ReportDBHelper(app).getcollect("DemoApp"));
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        // The request carries the label, the versionName set by install and the package name, in
        // that order.
        assertEquals(REPORT + "&app_name=DemoApp&app_version=1.0&app_package=demo.app", requests(REPORT).get(0));

        // a second tap sends nothing; the next app's report is the only other request
        tap(list, pos);
        // A second tap on an already reported row must send nothing, so the only new request is
        // this app's report.
        int other = position(list, "OtherApp");
        tap(list, other);
        await(() -> "已举报".equals(reportLabel(list, other)) && new ReportDBHelper(app).getcollect("OtherApp"));
        assertEquals(2, requests(REPORT).size());
        assertTrue(requests(REPORT).get(1).contains("app_name=OtherApp"));

        // reopened in this process: the shared entries; in a new one: the stored rows
        ListView again = Robolectric.buildActivity(ReportActivity.class).setup().get().findViewById(R.id.report_list);
        // A screen opened again in the same process reads the shared
        // LorroVanApplication.listReport entries, so the label is kept without a new request.
        assertEquals("已举报", reportLabel(again, position(again, "DemoApp")));
        // Clearing the static map forces the next screen to rebuild its state from the stored
        // ReportDBHelper rows.
        LorroVanApplication.listReport.clear();
        ListView fresh = openReport().findViewById(R.id.report_list);
        int p = position(fresh, "DemoApp");
        assertEquals("已举报", reportLabel(fresh, p));
        // A row restored from the database must also refuse a second report.
        tap(fresh, p);
        // A fixed wait instead of await, because the expected outcome is that nothing is sent,
        // which cannot be polled for.
        Thread.sleep(300);
        assertEquals(2, requests(REPORT).size());
    }

    /**
     * A failed report leaves the row reportable and stores nothing, so the retry goes out as a
     * fresh request.
     */
    @Test
    public void reportAdsFailureKeepsAppReportable() {
        install("demo.app", "DemoApp", 0);
        // A reply with status 200 but a message other than success counts as a failure.
        answer(REPORT, 200, "{\"message\":\"error\"}");
        ListView list = openReport().findViewById(R.id.report_list);
        int pos = position(list, "DemoApp");
        tap(list, pos);
        await(() -> "举报失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("举报", reportLabel(list, pos));
        assertFalse(new ReportDBHelper(RuntimeEnvironment.getApplication()).getcollect("DemoApp"));

        // the retry is sent; an empty answer shows the no-network toast
        answer(REPORT, 200, "");
        // The toast count is taken before the tap so the wait ends only when the retry's toast
        // appears.
        int shown = ShadowToast.shownToastCount();
        tap(list, pos);
        await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(2, requests(REPORT).size());
        // The toast for the empty answer carries its own view, unlike the plain text toasts
        // checked elsewhere.
        assertTrue(ShadowToast.getLatestToast().getView() != null);
        assertEquals("举报", reportLabel(list, pos));
    }

    @Test
    public void reportRepliesMarkTheAppTheyAnswerAndLabelsGoEncoded() {
        install("demo.app", "DemoApp", 0);
        install("other.app", "Tom & Jerry 猫", 0);
        // The more specific prefix ends in "&", so it matches only the DemoApp request; every
        // other report gets the error reply registered next.
        answer(REPORT + "&app_name=DemoApp&", 200, "{\"message\":\"success\"}");
        answer(REPORT, 200, "{\"message\":\"error\"}");
        Application app = RuntimeEnvironment.getApplication();
        ListView list = openReport().findViewById(R.id.report_list);
        int demo = position(list, "DemoApp");
        int other = position(list, "Tom & Jerry 猫");

        // the second row is tapped before the first report's reply arrives
        tap(list, demo);
        tap(list, other);
        // Both taps are sent before either reply is handled, so each reply must update the app it
        // answered and not whichever row was tapped last.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("已举报", reportLabel(list, demo));
        assertEquals("举报", reportLabel(list, other));
        ReportDBHelper helper = new ReportDBHelper(app);
        assertTrue(helper.getcollect("DemoApp"));
        assertFalse(helper.getcollect("Tom & Jerry 猫"));
        assertTrue(LorroVanApplication.listReport.get("DemoApp").isReport());
        assertFalse(LorroVanApplication.listReport.get("Tom & Jerry 猫").isReport());

        // the label reaches the server whole
        String sent = requests(REPORT + "&app_name=Tom").get(0);
        // Uri.parse decodes the query, so the label only comes back whole if the &, the spaces and
        // the non-ASCII character were encoded; an unencoded & would cut app_name to "Tom ".
        assertEquals("Tom & Jerry 猫", Uri.parse("http://api.example" + sent).getQueryParameter("app_name"));
    }

    @Test
    public void reportsCloseTogetherAreBothStored() {
        install("demo.app", "DemoApp", 0);
        install("other.app", "OtherApp", 0);
        answer(REPORT, 200, "{\"message\":\"success\"}");
        ReportDBHelper helper = new ReportDBHelper(RuntimeEnvironment.getApplication());
        ListView list = openReport().findViewById(R.id.report_list);

        // the second row is tapped before the first report's reply arrives
        tap(list, position(list, "DemoApp"));
        tap(list, position(list, "OtherApp"));
        await(() -> ShadowToast.shownToastCount() >= 2 && helper.getcollect("DemoApp") && helper.getcollect("OtherApp"));
        // Idling the main looper runs any toast still queued, so a late failure toast cannot slip
        // past the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("举报失败"));
    }

    /**
     * Installs a package through the shadow package manager; flags decides whether it counts as a
     * system app.
     */
    private static void install(String pkg, String label, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // The versionName reaches the server as app_version=1.0 in the report request.
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the name the list shows and the label sent as app_name.
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Starts the screen and waits until the package scan has filled the list. */
    private static ReportActivity openReport() {
        // The package scan runs in the background behind a progress dialog, so setup alone does
        // not fill the list.
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ListView list = a.findViewById(R.id.report_list);
        // Waits for both the dialog to close and the DemoApp row to appear, which marks the scan
        // as finished.
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && position(list, "DemoApp") >= 0);
        return a;
    }

    /**
     * Linear scan of the adapter by label; returns the first match, or -1 when no row has that
     * label.
     */
    private static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((ReportApp) adapter.getItem(i)).getApp_name())) {
                return i;
            }
        }
        return -1;
    }

    /** A tap on the row, which holds the report button: as the list delivers it. */
    private static void tap(ListView list, int pos) {
        // performItemClick goes through the list's item-click listener, the same path a real tap
        // on the row takes.
        list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
    }

    private static String reportLabel(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.report_app)).getText().toString();
    }

    // ---- job 11: root help ----

    @Test
    public void rootHelpOpensWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The root help screen shows only a fixed string, so it can be asserted right after setup.
        UnRootActivity a = Robolectric.buildActivity(UnRootActivity.class).setup().get();
        assertEquals(a.getString(R.string.root_desc), text(a, R.id.content_text));
        a.findViewById(R.id.root_btn).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra(MarketConstants.EXTRA_URL);
        // The root button opens WebActivity with this fixed url in MarketConstants.EXTRA_URL.
        assertEquals("http://www.market.example/rj/c/394/", url);

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebActivity is built from the very intent the first screen started, so the url
        // passes through the same extra.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.findViewById(R.id.title_left_button).performClick();
        assertTrue(web.isFinishing());

        assertFalse(a.isFinishing());
        a.findViewById(R.id.cancel_btn).performClick();
        assertTrue(a.isFinishing());
        // Cancel only finishes the screen; no intent was started after the WebActivity one was
        // taken above.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- job 12: donate ----

    @Test
    public void donateShowsText() {
        // The donate screen makes no request; both texts come from string resources.
        DonateActivity a = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertEquals(a.getString(R.string.donate_desc), text(a, R.id.content_text));
        assertEquals(a.getString(R.string.donate_title), text(a, R.id.title_text));
    }

    // ---- helpers ----

    private static String text(Activity a, int id) {
        // Reads a TextView by id as a String, so the tests can compare it with plain string
        // literals.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row view of a list position as the list shows it (laid out on demand). */
    private static View row(ListView list, int pos) {
        // A fixed 480 × 2000 size gives the list room to create child views; a position that falls
        // below the laid-out height has no child, and getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Children are indexed from the first visible position, so for example position 1 with
        // nothing scrolled away is child 1.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }
}
