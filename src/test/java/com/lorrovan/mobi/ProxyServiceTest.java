/*
 * Tests of the filtering proxy service and of Util.replaceHosts, using AppTestCase's local server
 * as the origin for forwarded requests. Each test starts the service through a Robolectric
 * controller and waits until it is alive. It then sends real HTTP requests to ProxyService.PORT
 * and checks the answers, the recorded counts, the broadcasts and the root commands issued. The
 * service is always destroyed at the end, and the helpers wait until its port refuses connections
 * so the next test can bind it again.
 */
package com.lorrovan.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.liqucn.util.FileUtil;
import android.liqucn.util.PreferenceManager;
import android.os.Looper;

import com.lorrovan.mobi.database.LorroVanDatabaseHelper;
import com.lorrovan.mobi.module.FilterRecord;
import com.stericson.RootTools.RootTools;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.List;

/**
 * The filtering proxy as Android starts it, its broadcasts, the iptables redirect with root, and
 * Util.replaceHosts.
 */
public class ProxyServiceTest extends AppTestCase {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept so stopLeftService can destroy a service that a failing test left running.
     */
    private ServiceController<ProxyService> mController;

    @Test
    public void blocksRedirectsForwardsAndRecordsInManualMode() throws Exception {
        // today's count was kept on an earlier day: the first block starts it again
        PreferenceManager pm = PreferenceManager.getInstance(mApp);
        pm.putSharedString("today_text", "2000-01-01");
        pm.putSharedLong("today_total_num", 7);
        // The origin for the request below that is forwarded, not blocked.
        answer("/page", 200, "hello");
        ServiceController<ProxyService> controller = start();

        // no root access: serves, but the proxy must be set by hand
        assertTrue(controller.get().isManual());
        // Without root the service issues no shell commands at all.
        assertTrue(RootTools.getCommands().isEmpty());

        // A blocked url gets 204 with no body, so get returns the status followed by a space.
        assertEquals("204 ", get("http://ads.example/banner.js?v=2"));
        // The count is 1, not 8: the stored day differs from today, so the stored 7 was dropped at
        // the first block.
        assertRecords(1);
        // A rule with a redirect answers 302, with the redirect target in Location.
        assertEquals("302 http://static.example/blank.mp4", get("http://video-ads.example/preroll.mp4"));
        assertRecords(2);

        // A host that is not blocked is forwarded with its query intact, as the request log below
        // shows.
        assertEquals("200 hello", get("http://rules.example/page?x=1"));
        assertTrue(sRequests.contains("/page?x=1"));
        // A host the proxy cannot reach gets 502 and is not counted.
        assertTrue(get("http://missing.example/").startsWith("502 "));
        assertRecords(2);

        // record mode off: still blocked, not counted
        Settings.getInstance(mApp).setFilterMode(false);
        assertEquals("204 ", get("http://track.example/click.gif"));
        assertRecords(2);
        // Stopped here to wait for the port to close; the After method then has nothing left to
        // do.
        stop();
    }

    @Test
    public void ruleChangeReloadsAndProxyFailedStops() throws Exception {
        answer("/newad", 200, "ad");
        answer("/banner.js", 200, "banner");
        ServiceController<ProxyService> controller = start();
        // Before the rule change this url is not blocked and reaches the local server.
        assertEquals("200 ad", get("http://rules.example/newad?id=1"));
        assertEquals("204 ", get("http://ads.example/banner.js"));

        // The new rule file blocks only rules.example/newad, with an empty redirect, so that url
        // then gets 204.
        writeRule("{\"version\":20140102,\"count\":1,\"data\":[{\"url\":\"http://rules.example/newad\",\"redirect\":\"\"}]}");
        Util.sendBroadcast(mApp, new Intent("lorrovan.android.intent.action.RULE_CHANGE"));
        // Delivers the broadcast to the service's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("204 ", get("http://rules.example/newad?id=1"));
        // Only the first request reached the server; the second was blocked.
        assertEquals(1, requests("/newad").size());
        // dropped by the new rule: forwarded to its server
        assertEquals("200 banner", get("http://ads.example/banner.js"));

        // On this broadcast the service stops itself, which isStoppedBySelf confirms below.
        Util.sendBroadcast(mApp, new Intent("lorrovan.android.intent.action.PROXY_FAILED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        stop();
        // After destroy the service reports that it is no longer alive.
        assertFalse(controller.get().isAlive());
    }

    @Test
    public void rootRedirectIsSetAndRemoved() throws Exception {
        // An empty file named iptables in the app's files directory. The expected commands start
        // with its absolute path, which shows the service runs this file as its iptables binary.
        File iptables = mApp.getFileStreamPath("iptables");
        assertTrue(iptables.createNewFile());
        RootTools.setAccessGiven(true);
        // %s becomes A to append and D to delete. Excluding the app's own uid keeps the proxy's
        // own outgoing requests from being redirected back into it.
        String rule = " -t nat -%s OUTPUT -p tcp --dport 80 -m owner ! --uid-owner "
                + mApp.getApplicationInfo().uid + " -j REDIRECT --to-ports " + ProxyService.PORT;

        // an iptables that does not answer as expected: manual mode, no redirect
        ServiceController<ProxyService> controller = start();
        assertTrue(controller.get().isManual());
        stop();
        assertFalse(String.join("\n", RootTools.getCommands()).contains("REDIRECT"));

        // Canned lines that the next shell commands return; with these, the check passes.
        RootTools.setShellOutput("iptables v1.4.7", "Chain OUTPUT (policy ACCEPT)");
        controller = start();
        assertFalse(controller.get().isManual());
        // The last command is the appended redirect rule.
        assertEquals(iptables.getAbsolutePath() + String.format(rule, "A"), last(RootTools.getCommands()));

        // redirected requests carry only the path: the host comes from the Host header
        assertEquals("HTTP/1.0 204 No Content", raw("GET /banner.js HTTP/1.0\r\nHost: ads.example\r\n\r\n"));
        // a request for this machine itself is not sent round again
        assertTrue(raw("GET /x HTTP/1.0\r\nHost: 127.0.0.1:" + ProxyService.PORT + "\r\n\r\n").contains(" 404 "));

        stop();
        // Destroying the service deletes the same rule it appended.
        assertEquals(iptables.getAbsolutePath() + String.format(rule, "D"), last(RootTools.getCommands()));
    }

    @Test
    public void replaceHostsFromBundledOrDownloadedRules() throws Exception {
        // The hosts file built from the bundled rules: localhost first, then one line for each
        // blocked host.
        String bundled = "127.0.0.1 localhost\n127.0.0.1 ads.example\n127.0.0.1 track.example\n"
                + "127.0.0.1 video-ads.example\n";
        assertEquals(bundled, replaceHosts());
        // Without root, only the local file is written and no command is run.
        assertTrue(RootTools.getCommands().isEmpty());

        // an invalid or unreadable downloaded rule falls back to the bundled asset
        writeRule("not json");
        assertEquals(bundled, replaceHosts());
        File rule = mApp.getFileStreamPath("rule");
        // Replacing the rule file with a directory makes reading it fail, which must also fall
        // back to the bundled rules.
        assertTrue(rule.delete() && rule.mkdir());
        assertEquals(bundled, replaceHosts());
        // Removes the directory so the next writeRule can create a file at this path.
        assertTrue(rule.delete());

        // Three urls on two hosts: cdn.example appears twice but gets one line, so the hosts file
        // has localhost plus two entries.
        writeRule("{\"version\":20140102,\"count\":3,\"data\":[{\"url\":\"http://cdn.example/a.js\",\"redirect\":\"\"},"
                + "{\"url\":\"http://cdn.example/b.js\",\"redirect\":\"\"},{\"url\":\"http://beacon.example/p\",\"redirect\":\"\"}]}");
        // With root, the written file is also copied over the system hosts file in a single
        // command.
        RootTools.setAccessGiven(true);
        assertEquals("127.0.0.1 localhost\n127.0.0.1 cdn.example\n127.0.0.1 beacon.example\n", replaceHosts());
        List<String> commands = RootTools.getCommands();
        assertEquals(1, commands.size());
        assertTrue(commands.get(0).contains("cp " + mApp.getFileStreamPath("hosts").getAbsolutePath() + " /system/etc/hosts\n"));
    }

    @After
    public void stopLeftService() {
        if (mController != null) {
            stop();
        }
    }

    private ServiceController<ProxyService> start() {
        // Creates the service and delivers one start command, with flags 0 and start id 1, the way
        // the system would.
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create().startCommand(0, 1);
        mController = controller;
        await(() -> controller.get().isAlive());
        return controller;
    }

    /** Destroys the service as Android does; its port is closed soon after (the accept thread lets go). */
    private void stop() {
        // The controller field is cleared first so stopLeftService does not destroy the service
        // again.
        mController.destroy();
        mController = null;
        // Each check opens a connection; the loop ends when the connection is refused, which means
        // the accept thread has closed the port.
        await(() -> {
            try {
                new Socket("127.0.0.1", ProxyService.PORT).close();
                return false;
            } catch (IOException closed) {
                return true;
            }
        });
    }

    /** Records total, the one record of the unknown app, and today's count all equal n. */
    private void assertRecords(long n) {
        // A new helper over the same database file, so it sees what the service recorded.
        LorroVanDatabaseHelper db = new LorroVanDatabaseHelper(mApp);
        assertEquals(n, db.getTotalFilterNum());
        List<FilterRecord> list = db.getFilterRecordList(0);
        assertEquals(1, list.size());
        // All traffic in these tests is recorded under one entry with the package name unknown.
        assertEquals("unknown", list.get(0).mPackageName);
        assertEquals(n, list.get(0).mTotalCount);
        assertEquals(n, Util.getTodayFilterNum());
    }

    /** Util.replaceHosts() into a new files/hosts; returns what it wrote. */
    private String replaceHosts() throws IOException {
        File hosts = mApp.getFileStreamPath("hosts");
        // Deleted first so a file left by an earlier call cannot pass for fresh output.
        hosts.delete();
        Util.replaceHosts();
        return FileUtil.toString(hosts, "UTF-8");
    }

    private void writeRule(String json) throws Exception {
        // Writes the rule file that the service and replaceHosts read in place of the bundled
        // rules.
        Util.writeData(json, mApp.getFileStreamPath("rule"));
    }

    /** GET through the proxy: "status body", or "status Location" for a redirect. */
    private static String get(String url) throws IOException {
        // Through an HTTP proxy the full URL goes on the request line, which is how the proxy
        // learns the target host.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ProxyService.PORT)));
        // Redirects are not followed, so the 302 and its Location header reach the caller.
        conn.setInstanceFollowRedirects(false);
        // Each call opens a new connection, so no kept-alive socket carries over between calls.
        conn.setRequestProperty("Connection", "close");
        conn.setReadTimeout(10000);
        int code = conn.getResponseCode();
        if (code == 302) {
            return code + " " + conn.getHeaderField("Location");
        }
        // For a status of 400 or more the body is on the error stream, which can be null when
        // there is no body.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        return code + " " + (in == null ? "" : FileUtil.toString(in, "UTF-8"));
    }

    /** Sends a raw request to the proxy port, returns the status line. */
    private static String raw(String request) throws IOException {
        // A plain socket sends the request exactly as written, including requests with only a
        // path, which HttpURLConnection would not send to a proxy.
        try (Socket socket = new Socket("127.0.0.1", ProxyService.PORT)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            // Only the first line, the status line, is read; the reader uses the platform default
            // charset.
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    private static String last(List<String> list) {
        // Throws IndexOutOfBoundsException on an empty list, so an assertion that needs a command
        // fails there.
        return list.get(list.size() - 1);
    }
}
