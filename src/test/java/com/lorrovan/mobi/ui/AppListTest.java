/*
 * Drives AppListActivity under Robolectric against canned server answers, then checks both what
 * the screen shows and how often each path was requested. The count helper counts recorded
 * requests by prefix, so request counts prove that paging, retry and caching asked the server
 * exactly as often as expected. Results arrive asynchronously, so each check first waits with
 * await, or sleeps and then idles the main looper. The last two tests drive CacheManager directly
 * with Calls listeners. They fix the order in which its worker sees registrations with a gate in
 * the url translator and by reading its task queue through reflection.
 */
package com.lorrovan.mobi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrovan.mobi.AppTestCase;
import com.lorrovan.mobi.R;
import com.ralreria.android.cache.CacheFiles;
import com.ralreria.android.cache.CacheManager;
import com.ralreria.android.cache.ImageCache;
import com.ralreria.android.cache.OnCacheListener;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.ResType;
import com.ralreria.android.cache.exception.CacheException;
import com.ralreria.android.ui.view.EnhanceListView;
import com.ralreria.android.ui.view.item.AppItemView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 13, the app list screen (paged list, icons through ImageCache, download, error view and
 * retry), and the cache rules of issue 4 it rests on.
 */
public class AppListTest extends AppTestCase {

    /**
     * Paths used both for canned answers and for counting requests by prefix. Counts for PAGE2 and
     * the picks address add '&', which matches requests carrying further parameters after the
     * given query.
     */
    private static final String LIST = "/data-update.php?type=list&";
    private static final String PAGE2 = "/list2.php?p=2";
    private static final String ICON = "/i/1.png";
    /**
     * request(n) appends n here, so each number is a distinct url with its own cache entry.
     */
    private static final String PLAIN = "/plain.php?n=";

    @Test
    public void pagesIconsEndAndDownload() throws Exception {
        // Both apps share ICON, and more_url points at PAGE2 on the same host, so scrolling to the
        // end requests page two.
        answer(LIST, 200, "{\"apps\":[" + app(1, "应用一", "1.5M") + "," + app(2, "应用二", "2M")
                + "],\"more_url\":\"http://rules.example" + PAGE2 + "\"}");
        answer(PAGE2, 500, "");
        answer(ICON, 200, png());
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        AppListActivity activity = controller.get();
        assertEquals("精品应用", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        EnhanceListView list = (EnhanceListView) activity.findViewById(R.id.list);

        // first page: rows with titles and sizes, the list replaces the progress
        await(() -> row(list, "应用二") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_loading_root).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("1.5M", text(row(list, "应用一"), R.id.size));
        assertEquals("2M", text(row(list, "应用二"), R.id.size));
        // The adapter counts the load-more footer as an item: 2 rows + 1 footer = 3.
        assertEquals(3, list.getAdapter().getCount()); // two apps and the footer

        // icons: fetched once, unchanged, through ImageCache, and set on the rows
        await(() -> hasIcon(list, "应用一"));
        assertTrue(hasIcon(list, "应用二"));
        // Both rows use the same icon url, so a single request serves both icons.
        assertEquals(1, count(ICON));
        assertTrue(sRequests.contains(ICON));

        // scrolling asks for more_url; a failing page keeps the rows and shows the footer error
        swipe(list);
        await(() -> list.getLoadMoreView().findViewById(R.id.load_txt).getVisibility() == View.VISIBLE);
        assertEquals("加载失败，点击重试", text(list.getLoadMoreView(), R.id.load_txt));
        // Exactly one page-two request: the swipe triggered one load and nothing retried it
        // automatically.
        assertEquals(1, count(PAGE2 + "&"));
        // The failed page adds no rows and removes none, so the count stays at 3.
        assertEquals(3, list.getAdapter().getCount());
        // the footer asks for a tap to retry: another scroll to the end loads nothing
        swipe(list);
        // A real sleep and an idle give any wrongly triggered load time to be sent, so an
        // unchanged count is meaningful.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(PAGE2 + "&"));
        assertEquals("加载失败，点击重试", text(list.getLoadMoreView(), R.id.load_txt));

        // a click on the footer asks again; the page without more_url ends the list
        answer(PAGE2, 200, "{\"apps\":[" + app(3, "应用三", "3M") + "]}");
        // A click on the footer is the only way to retry after a failed page.
        list.getLoadMoreView().performClick();
        await(() -> row(list, "应用三") != null);
        assertEquals(2, count(PAGE2 + "&"));
        assertEquals("3M", text(row(list, "应用三"), R.id.size));
        // The page has no more_url, so the footer switches to its end text instead of waiting for
        // another scroll.
        assertEquals("没有更多了", text(list.getLoadMoreView(), R.id.load_txt));
        swipe(list);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Three apps plus the footer; the swipe after the end text added nothing.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(1, count(LIST));
        assertEquals(2, count(PAGE2 + "&"));

        // the download button opens the app's download uri
        row(list, "应用二").findViewById(R.id.operation_button).performClick();
        // The next started activity is the one the click launched; it would be null if the button
        // started nothing.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(download);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // Matches the downloadUri that app(2, ...) put into the JSON.
        assertEquals("http://www.market.example/2.apk", download.getDataString());
    }

    @Test
    public void errorViewAndRetry() {
        // The first page fails, so there are no rows and the full-screen error replaces the list.
        answer(LIST, 500, "");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        EnhanceListView list = (EnhanceListView) activity.findViewById(R.id.list);
        View error = activity.findViewById(R.id.fullscreen_error_root);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_loading_root).getVisibility());
        assertEquals(1, count(LIST));

        // an answer that is no JSON is an error too, and is not cached: the next retry asks again
        answer(LIST, 200, "<html>busy</html>");
        activity.findViewById(R.id.btn_retry).performClick();
        // These hold right after the click, before any answer: the retry shows the loading view
        // and hides the error at once.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen_loading_root).getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(2, count(LIST));

        // A valid page without more_url: the rows appear and the footer shows the end text
        // straight away.
        answer(LIST, 200, "{\"apps\":[" + app(1, "应用一", "1.5M") + "]}");
        activity.findViewById(R.id.btn_retry).performClick();
        await(() -> row(list, "应用一") != null);
        assertEquals(3, count(LIST));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("没有更多了", text(list.getLoadMoreView(), R.id.load_txt));
    }

    @Test
    public void repeatInsideExpiryComesFromCache() {
        answer(LIST, 200, "{\"apps\":[" + app(1, "应用一", "1.5M") + "]}");
        answer(ICON, 200, png());
        ActivityController<AppListActivity> first = Robolectric.buildActivity(AppListActivity.class).setup();
        EnhanceListView list1 = (EnhanceListView) first.get().findViewById(R.id.list);
        await(() -> hasIcon(list1, "应用一"));
        // The first screen is destroyed, so each open() below builds a fresh activity that must
        // load again.
        first.pause().stop().destroy();

        // reopened with no icons in memory: the page and the icon come from the cache
        ImageCache.clear();
        EnhanceListView list2 = open();
        await(() -> hasIcon(list2, "应用一"));
        // Still one request each: the reopened screen read the page and the icon from the cache.
        assertEquals(1, count(LIST));
        assertEquals(1, count(ICON));

        // two hours later the page (1 h) is asked for again, the icon (72 h) is not
        ContentValues older = new ContentValues();
        // 2 × 3600 × 1000 = 7,200,000 ms ago. With a null selection, the update ages every cached
        // row at once.
        older.put(CacheFiles.UPDATE_TIME, System.currentTimeMillis() - 2 * 3600 * 1000L);
        RuntimeEnvironment.getApplication().getContentResolver().update(CacheFiles.CONTENT_URI, older, null, null);
        ImageCache.clear();
        EnhanceListView list3 = open();
        await(() -> hasIcon(list3, "应用一"));
        // Only the page passed its expiry, so only the list count rises, from 1 to 2.
        assertEquals(2, count(LIST));
        assertEquals(1, count(ICON));
    }

    @Test
    public void listAddressFromTheIntentIsTheFirstPage() {
        // Both addresses have answers with different apps, so the row that appears shows which
        // address was used.
        answer("/picks.php?c=1", 200, "{\"apps\":[" + app(1, "应用一", "1.5M") + "]}");
        answer(LIST, 200, "{\"apps\":[" + app(2, "应用二", "2M") + "]}");
        answer(ICON, 200, png());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class)
                .putExtra("extra_type", 264).putExtra("extra_url", "http://rules.example/picks.php?c=1");
        EnhanceListView list = (EnhanceListView) Robolectric.buildActivity(AppListActivity.class, intent)
                .setup().get().findViewById(R.id.list);
        // The wait ends as soon as either row shows, so a wrong first page fails at the assertions
        // below instead of timing out.
        await(() -> row(list, "应用一") != null || row(list, "应用二") != null);
        assertNotNull(row(list, "应用一"));
        assertEquals(1, count("/picks.php?c=1&"));
        assertEquals(0, count(LIST));
        await(() -> hasIcon(list, "应用一")); // no icon load left over for the next test
    }

    /** An expired page whose new download fails leaves neither its row nor its old file behind. */
    @Test
    public void expiredPageFailingAgainLeavesNoFile() {
        // Loads the page once, so that a cache row and its file exist.
        answer(LIST, 200, "{\"apps\":[" + app(1, "应用一", "1.5M") + "]}");
        EnhanceListView list = open();
        await(() -> row(list, "应用一") != null);
        // The cache row is keyed by the address without the trailing '&'. cachedFile fails the
        // test when no row has that url.
        File page = cachedFile("http://rules.example/data-update.php?type=list");
        assertTrue(page.exists());

        answer(LIST, 500, "");
        ContentValues older = new ContentValues();
        older.put(CacheFiles.UPDATE_TIME, System.currentTimeMillis() - 2 * 3600 * 1000L);
        // Ages every cached row by two hours, past the page's one-hour expiry, so the next open
        // downloads again and gets the 500 set above.
        RuntimeEnvironment.getApplication().getContentResolver().update(CacheFiles.CONTENT_URI, older, null, null);
        AppListActivity again = Robolectric.buildActivity(AppListActivity.class).setup().get();
        await(() -> again.findViewById(R.id.fullscreen_error_root).getVisibility() == View.VISIBLE);
        assertEquals(2, count(LIST));
        // After the failed refresh, the file the old row pointed to is gone.
        assertFalse(page.exists());
    }

    /**
     * Listeners of one request: the same registration made twice is answered once, and one
     * listener leaving does not take the answer from the others.
     */
    @Test
    public void cacheListenersOfOneRequest() throws Exception {
        answer(PLAIN, 200, "{\"n\":1}");
        CacheManager cm = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        // the download waits until the cache's worker has taken the registrations below
        CountDownLatch gate = new CountDownLatch(1);
        cm.setUrlTranslator((context, info) -> {
            try {
                gate.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        // One RequestInfo instance serves every registration, so they all refer to the same
        // request.
        RequestInfo info = request(1).setUseCache(false);
        Calls a = new Calls(), b = new Calls(), c = new Calls();
        cm.register(1, info, a);
        // Same id, request and listener as the line above: a duplicate that must not give a second
        // call.
        cm.register(1, info, a);
        cm.register(2, info, b);
        cm.register(3, info, c);
        // Draining first ensures c is already attached when it unregisters, so its removal is
        // tested on a live registration.
        drain(cm);
        cm.unregister(3, info, c, false);
        drain(cm);
        gate.countDown();
        await(() -> !a.calls.isEmpty() && !b.calls.isEmpty());
        // The sleep and idle let any duplicate or late callback arrive, so the exact one-element
        // lists below are meaningful.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success 1"), a.calls);
        assertEquals(Arrays.asList("success 2"), b.calls);
        assertEquals(Collections.emptyList(), c.calls);
    }

    /**
     * Callers on other threads: a background looper thread that registers first does not take the
     * main thread's answers, and a blocking registration without network is answered to its caller.
     */
    @Test
    public void cacheAnswersCallersOnOtherThreads() throws Exception {
        answer(PLAIN, 200, "{\"n\":1}");
        Application app = RuntimeEnvironment.getApplication();
        CacheManager cm = CacheManager.getInstance(app);
        HandlerThread background = new HandlerThread("background");
        background.start();
        Calls first = new Calls(), main = new Calls();
        CountDownLatch registered = new CountDownLatch(1);
        // The background looper thread registers first, so the main thread's registration is the
        // second listener the cache sees.
        new Handler(background.getLooper()).post(() -> {
            cm.register(1, request(1), first);
            registered.countDown();
        });
        // Blocks until the background registration is done, fixing the order of the two
        // registrations.
        assertTrue(registered.await(15, TimeUnit.SECONDS));
        cm.register(2, request(2), main);
        await(() -> !first.calls.isEmpty() && !main.calls.isEmpty());
        assertEquals(Arrays.asList("success 2"), main.calls);
        // Robolectric runs the test on the main looper thread, so this checks that the answer came
        // back on the thread that registered.
        assertEquals(Thread.currentThread(), main.threads.get(0));
        background.quit();

        // Removing the active network makes the blocking registration below fail instead of
        // downloading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Calls sync = new Calls();
        // registerSync runs on a plain thread with no looper; join waits up to 15 s for it to
        // return.
        Thread caller = new Thread(() -> cm.registerSync(3, request(3), sync));
        caller.start();
        caller.join(15000);
        // The failure, with the cache's error code, was delivered by the time registerSync
        // returned.
        assertEquals(Arrays.asList("failed 3 -3"), sync.calls);
    }

    /**
     * An api request to PLAIN with n appended, answered by the JSON set at the start of each cache
     * test.
     */
    private static RequestInfo request(int n) {
        return new RequestInfo(ResType.api, "http://rules.example" + PLAIN + n);
    }

    /** Waits until the cache's worker has taken every queued task and handled the last one. */
    private static void drain(CacheManager cm) throws Exception {
        // Reads the private mTaskQueue by reflection; renaming that field makes this throw
        // NoSuchFieldException. An empty queue means the worker has taken every task, and the 100
        // ms sleep gives it time to handle the last one.
        Field queue = CacheManager.class.getDeclaredField("mTaskQueue");
        queue.setAccessible(true);
        await(((Collection<?>) queue.get(cm))::isEmpty);
        Thread.sleep(100);
    }

    /** The file the cache keeps for url. */
    private static File cachedFile(String url) {
        // Looks up FILE_PATH by exact URL. Try-with-resources closes the cursor even when the
        // assertion fails.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CacheFiles.CONTENT_URI,
                new String[] { CacheFiles.FILE_PATH }, CacheFiles.URL + " = ?", new String[] { url }, null)) {
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(0));
        }
    }

    /** A cache listener that keeps what it is told and the thread it is told on. */
    private static class Calls implements OnCacheListener {
        /**
         * Copy-on-write lists, because callbacks are added on cache or caller threads while the
         * test thread reads them.
         */
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onCacheSuccess(int id, RequestInfo info, Object data) {
            threads.add(Thread.currentThread());
            calls.add("success " + id);
        }

        @Override
        public void onCacheFailed(int id, RequestInfo info, CacheException e) {
            threads.add(Thread.currentThread());
            calls.add("failed " + id + " " + e.getErrorCode());
        }
    }

    private static EnhanceListView open() {
        return (EnhanceListView) Robolectric.buildActivity(AppListActivity.class).setup().get().findViewById(R.id.list);
    }

    /**
     * Builds one app's JSON object. Every app points at the same ICON url, and its download uri
     * ends in its own id.
     */
    private static String app(int id, String name, String size) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"package\":\"p.a" + id
                + "\",\"icon\":\"http://rules.example" + ICON + "\",\"downloadUri\":\"http://www.market.example/" + id
                + ".apk\",\"versionName\":\"1.0\",\"size\":\"" + size + "\"}";
    }

    private static byte[] png() {
        // A 7×5 image whose width of 7 lets hasIcon tell the served icon from the default one.
        Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int count(String prefix) {
        return requests(prefix).size();
    }

    /** The shown row whose title is title, or null. */
    private static View row(EnhanceListView list, String title) {
        // Only the child views currently laid out are searched, so a row scrolled out of view
        // gives null. Footer children are skipped because they are not AppItemView.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof AppItemView && title.equals(text(child, R.id.title))) {
                return child;
            }
        }
        return null;
    }

    /** Whether the row shows the served 7x5 icon (not the default one). */
    private static boolean hasIcon(EnhanceListView list, String title) {
        View row = row(list, title);
        Drawable icon = row == null ? null : ((ImageView) row.findViewById(R.id.icon)).getDrawable();
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 7;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger drag up the list, as a user scrolls. */
    private static void swipe(EnhanceListView list) {
        long t = SystemClock.uptimeMillis();
        // The drag starts 2 px above the first child's bottom and moves 100 px up over 100 ms at x
        // = 100, enough for the list to treat it as a scroll.
        float y = list.getChildAt(0).getBottom() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y - 100, 0));
    }
}
