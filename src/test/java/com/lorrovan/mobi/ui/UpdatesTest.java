/*
 * Robolectric tests for the three checks the main screen runs against the server while it starts:
 * the rule version, the rule download from the title menu and the client release. Each test
 * registers replies with answer, builds MainActivity, then waits on a visible outcome (the update
 * badge, a toast, a dialog) or on a private field read by reflection. The local rule version
 * equals the 20131029 used in the equal-version test, so a server version above it shows the badge
 * and allows a download. A successful download writes the rule and hosts files and broadcasts
 * RULE_CHANGE, and from then on the written rule is the local version.
 */
package com.lorrovan.mobi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrovan.mobi.AppTestCase;
import com.lorrovan.mobi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Rule version check (job 5), rule update from the menu (job 6) and client update check (job 7),
 * as the main screen runs them at start against the server.
 */
public class UpdatesTest extends AppTestCase {

    /**
     * Request path prefixes under which answer registers replies and requests counts the calls
     * that were sent.
     */
    private static final String VERSION = "/data-update.php?type=new_version_time";
    private static final String RULE = "/data-update.php?type=data-update";
    /**
     * current_version=1 is the version the app reports, so a reply with versionCode 1 is equal and
     * versionCode 2 is newer.
     */
    private static final String CLIENT = "/api.php?o=client_new_release&current_version=1&current_package=com.lorrovan.mobi";
    /**
     * A rule with version 20140102 and one url whose host is ad.example, which should produce one
     * hosts line.
     */
    private static final String NEW_RULE = "{\"version\":20140102,\"count\":1,\"data\":[{\"url\":\"http://ad.example/x\",\"redirect\":\"\"}]}";

    /**
     * Taken from the test application when the test instance is created, before any test method
     * runs.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * 20140101 is above the local 20131029, so the badge appears; pause and resume must not hide
     * it again.
     */
    @Test
    public void newerRuleVersionShowsBadge() {
        answer(VERSION, 200, "20140101");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View badge = controller.get().findViewById(R.id.txt_update);
        await(() -> badge.getVisibility() == View.VISIBLE);
        controller.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /** Equal versions: no badge, the menu says "latest" and nothing is downloaded. */
    @Test
    public void equalRuleVersionIsLatest() {
        answer(VERSION, 200, "20131029");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Equal versions change nothing on screen, so the test waits on the private field to know
        // the check has finished.
        await(() -> (Integer) field(activity, "mServerVersion") == 20131029);
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_update).getVisibility());

        clickRuleUpdate(activity);
        assertEquals(activity.getString(R.string.rule_toast_latest), ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The looper is idled first, so a download started late would already show up among the
        // requests.
        assertFalse(requested(RULE));
    }

    @Test
    public void ruleUpdateWritesRuleAndHosts() throws Exception {
        answer(VERSION, 200, "20140102");
        answer(RULE, 200, NEW_RULE);
        MainActivity activity = startWithBadge();

        clickRuleUpdate(activity);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.rule_toast_update_success), ShadowToast.getTextOfLatestToast());
        // The rule file holds the server's reply unchanged.
        assertEquals(NEW_RULE, read(mApp.getFileStreamPath("rule")));
        String hosts = read(mApp.getFileStreamPath("hosts"));
        assertTrue(hosts, hosts.startsWith("127.0.0.1 localhost\n"));
        assertTrue(hosts, hosts.contains("127.0.0.1 ad.example\n"));
        // Only hosts named in the rule are written.
        assertFalse(hosts, hosts.contains("ads.example"));
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "lorrovan.android.intent.action.RULE_CHANGE".equals(i.getAction())));
        assertFalse(progressShowing());

        // the written rule is now the local version: the menu says "latest"
        ShadowToast.reset();
        // The downloaded version 20140102 now equals the server's, so the same menu item reports
        // the rule as latest.
        clickRuleUpdate(activity);
        assertEquals(activity.getString(R.string.rule_toast_latest), ShadowToast.getTextOfLatestToast());
    }

    /** A server error, an html page and an empty answer all fail: nothing is written, no RULE_CHANGE. */
    @Test
    public void ruleUpdateFailures() {
        answer(VERSION, 200, "20140102");
        MainActivity activity = startWithBadge();
        String failure = activity.getString(R.string.rule_toast_update_failure);
        // Each pair is a status code and a body: a 500, an html page and an empty body must each
        // end in the failure toast.
        Object[][] answers = { { 500, NEW_RULE }, { 200, "<html><body>error</body></html>" }, { 200, "" } };
        for (Object[] a : answers) {
            answer(RULE, (Integer) a[0], a[1]);
            // The toasts are reset each round so the wait below ends on this round's toast and not
            // on the previous one.
            ShadowToast.reset();
            clickRuleUpdate(activity);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("answer " + a[0] + " " + a[1], failure, ShadowToast.getTextOfLatestToast());
            assertFalse(progressShowing());
        }
        // After all three failures no rule file exists and no RULE_CHANGE was broadcast.
        assertFalse(mApp.getFileStreamPath("rule").exists());
        assertFalse(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "lorrovan.android.intent.action.RULE_CHANGE".equals(i.getAction())));
    }

    /**
     * Equal versionCode: no dialog. The answer is not cached: the next start asks again and a
     * higher versionCode then shows the dialog, whose positive button opens the download url.
     */
    @Test
    public void clientUpdate() {
        // versionCode 1 equals the current_version sent, so no dialog is expected once the reply
        // has been parsed.
        answer(CLIENT, 200, "[{\"versionCode\":\"1\",\"downloadUri\":\"http://rules.example/old.apk\",\"versionStr\":\"1.0\"}]");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getUpdate turning non-null shows the reply was parsed, which is the earliest point where
        // the absence of a dialog means something.
        await(() -> ((com.lorrovan.mobi.business.ClientUpdateBusiness) field(first, "mClientUpdateBusiness")).getUpdate() != null);
        assertNull(updateDialog());

        // A second start asks the server again rather than reusing the first answer, and
        // versionCode 2 above 1 brings up the dialog.
        answer(CLIENT, 200, "[{\"versionCode\":\"2\",\"downloadUri\":\"http://rules.example/new.apk\",\"versionStr\":\"1.1\"}]");
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> updateDialog() != null);
        AlertDialog dialog = updateDialog();
        assertEquals(first.getString(R.string.client_update_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Drains every activity started so far, so the next one read is the one started by the
        // positive button.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://rules.example/new.apk", view.getDataString());
        // One request per start: two starts make two requests.
        assertEquals(2, requests(CLIENT).size());
    }

    /**
     * Starts the main screen and waits until the version check shows the badge, which is needed
     * before a rule download can run.
     */
    private MainActivity startWithBadge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.txt_update).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Opens the menu from the right title button and taps 规则更新. */
    private void clickRuleUpdate(MainActivity activity) {
        // The menu is a PopupWindow opened by the title button; choosing the rule item must also
        // close it.
        activity.findViewById(R.id.title_right_button).performClick();
        PopupWindow menu = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.txt_version).performClick();
        assertFalse(menu.isShowing());
    }

    /** The shown client update dialog (not a progress dialog), or null. */
    private static AlertDialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly to find
            // only the update prompt.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static boolean requested(String prefix) {
        return !requests(prefix).isEmpty();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the runtime class
     * itself, and a missing field becomes an AssertionError that fails the test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
