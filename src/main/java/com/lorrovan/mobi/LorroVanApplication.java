/*
 * The application object. It keeps a static reference to itself for code that has no context, and
 * holds the report screen's app list for the life of the process. It also hooks the cache layer's
 * translators in before any activity or service is created.
 */
package com.lorrovan.mobi;

import android.app.Application;

import com.ralreria.android.cache.CacheManager;
import com.ralreria.android.cache.impl.DataTranslatorImpl;
import com.ralreria.android.cache.impl.UrlTranslatorImpl;
import com.ralreria.android.model.ReportApp;

import java.util.LinkedHashMap;
import java.util.Map;

public class LorroVanApplication extends Application {

    private static LorroVanApplication sApplication;

    /**
     * The report screen's scan of installed apps, keyed by label; kept while the process lives so
     * the scan runs once.
     */
    public static Map<String, ReportApp> listReport = new LinkedHashMap<String, ReportApp>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set at the start of onCreate, and getApplication returns null until then. For example, a
        // content provider's onCreate runs earlier and would see null.
        sApplication = this;
        // The cache layer decodes results and adds the device parameters through these.
        CacheManager cm = CacheManager.getInstance(this);
        cm.setDataTranslator(new DataTranslatorImpl());
        cm.setUrlTranslator(new UrlTranslatorImpl());
    }

    public static LorroVanApplication getApplication() {
        return sApplication;
    }
}
