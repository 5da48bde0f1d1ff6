/*
 * Base class for the app's Robolectric tests. The class-wide HTTP server matches each request path
 * against the canned answers that tests register through answer. Before every test,
 * resetProcessState clears those answers, the request log, the RootTools test state and a set of
 * static fields, and then runs the application's onCreate again. await drives the main looper so
 * background work started by the app can finish before assertions run.
 */
package com.lorrovan.mobi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.stericson.RootTools.RootTools;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the server hosts the code names (*.example, see src/test/resources/hosts)
 * are served on this machine's port 80 from {@link #answer}; static state of the process is reset
 * before each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Path-and-query prefix -> {status, body}; the longest matching prefix answers. */
    protected static final Map<String, Object[]> sAnswers = new ConcurrentHashMap<>();
    /** Every request uri the server saw, in order. */
    protected static final List<String> sRequests = new CopyOnWriteArrayList<>();
    /**
     * One server shared by every test in a class; it is started before the first test and stopped
     * after the last.
     */
    private static HttpServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Bound to loopback only; port 80 is where plain http URLs without a port arrive.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sServer.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            sRequests.add(uri);
            // A request that matches no prefix gets 404 with an empty body.
            Object[] answer = new Object[] { 404, "" };
            String matched = "";
            // The map's iteration order is unspecified, so the length comparison picks the answer.
            // Example: with prefixes /page and /page?x registered, /page?x=1 gets the /page?x
            // answer.
            for (Map.Entry<String, Object[]> e : sAnswers.entrySet()) {
                if (uri.startsWith(e.getKey()) && e.getKey().length() > matched.length()) {
                    matched = e.getKey();
                    answer = e.getValue();
                }
            }
            // The body must be a byte[] or a String; any other type fails the cast inside the
            // handler.
            byte[] body = answer[1] instanceof byte[] ? (byte[]) answer[1]
                    : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For this server a length of -1 means no body, while 0 would mean a chunked body, so
            // an empty answer is sent as -1.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        sServer.stop(0);
    }

    @Before
    public void resetProcessState() throws Exception {
        sAnswers.clear();
        sRequests.clear();
        // Each field is looked up by name, so renaming one of these fields makes getDeclaredField
        // throw and every test in the subclass fail during setup.
        setStatic(Settings.class, "sInstance", null);
        setStatic(android.liqucn.util.PreferenceManager.class, "sInstance", null);
        setStatic(com.ralreria.android.cache.CacheManager.class, "INSTANCE", null);
        setStatic(com.ralreria.android.cache.CacheManager.class, "sCallbackHandler", null);
        setStatic(com.lorrovan.mobi.ui.MainActivity.class, "mProxyService", null);
        setStatic(com.lorrovan.mobi.ui.MainActivity.class, "show", true);
        setStatic(com.lorrovan.mobi.ui.MainActivity.class, "isExit", false);
        // The list is static, so entries from an earlier test would otherwise remain.
        LorroVanApplication.listReport.clear();
        com.ralreria.android.cache.ImageCache.clear();
        // Tests begin without root access, with no canned shell output and with an empty command
        // list, which ProxyServiceTest checks with getCommands.
        RootTools.setAccessGiven(false);
        RootTools.setShellOutput();
        RootTools.clearCommands();
        // the application was created before the reset: let it register its translators again
        ((LorroVanApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    @After
    public void clearAnswers() {
        // Anything still running after the test then gets only 404 answers.
        sAnswers.clear();
    }

    /** The server answers requests whose path and query start with prefix. */
    protected static void answer(String prefix, int status, Object body) {
        // Registering the same prefix again replaces its earlier answer.
        sAnswers.put(prefix, new Object[] { status, body });
    }

    /** The request uris seen that start with prefix (work left over from earlier tests may call too). */
    protected static List<String> requests(String prefix) {
        // The server may add to the list from its own threads; CopyOnWriteArrayList lets this
        // stream run while that happens.
        return sRequests.stream().filter(u -> u.startsWith(prefix)).collect(java.util.stream.Collectors.toList());
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) {
        // A time limit of 15 s, checked only after the condition, so a condition that already
        // holds never fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the main looper's pending tasks, so results that background threads post there
            // are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with this message once the time limit has passed.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                // Gives background threads time to work between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in that exact class, not inherited ones;
        // setAccessible allows private fields to be set.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
