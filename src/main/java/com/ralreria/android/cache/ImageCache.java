/*
 * Keeps decoded icon drawables in a static in-memory map keyed by url, kept in access order, and
 * fetches missing ones through the cache manager. On a miss, get parks the caller's listener in
 * sListeners under the url, and only a caller that finds no listener set for that url registers a
 * request. When the manager answers, the shared callback stores the drawable, notifies every
 * parked listener and drops that url's listener set. put trims the map from MAX_SIZE back to
 * NORMAL_SIZE by evicting the eldest entries, and every drawable that leaves the map has its
 * callback cleared.
 */
package com.ralreria.android.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.text.TextUtils;

import com.lorrovan.mobi.api.ApiRequest;
import com.ralreria.android.cache.exception.CacheException;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageCache {
    /**
     * Size the cache is trimmed down to
     */
    private final static int NORMAL_SIZE = 85;
    /**
     * Size at which the cache gets trimmed
     */
    private final static int MAX_SIZE = 120;
    /**
     * listener Id
     */
    private final static int CACHE_ID_ICON = -1;

    /**
     * Loaded icons by url, in access order.
     */
    private static final LinkedHashMap<String, BitmapDrawable> sIconMap = new LinkedHashMap<String, BitmapDrawable>(NORMAL_SIZE,
	    0.75f, true);

    /**
     * Listeners waiting for an icon, by url.
     */
    private static final ConcurrentHashMap<String, HashSet<OnIconLoadCompleteListener>> sListeners = new ConcurrentHashMap<String, HashSet<OnIconLoadCompleteListener>>(
	    NORMAL_SIZE);

    /**
     * Shared by every request registered here; the url comes back in request.mObject, which
     * loadInBackground sets, so both outcomes can find the waiting listeners. A failure passes a
     * null drawable and false.
     */
    private static final OnCacheListener mOnCacheListener = new OnCacheListener() {

	@Override
	public void onCacheSuccess(int id, RequestInfo request, Object object) {
	    final BitmapDrawable bitmapDrawable = (BitmapDrawable) object;
	    final String imageUrl = (String) request.mObject;
	    handleCallback(bitmapDrawable, imageUrl, true);
	}

	@Override
	public void onCacheFailed(int id, RequestInfo request, CacheException e) {
	    final String imageUrl = (String) request.mObject;
	    handleCallback(null, imageUrl, false);
	}

    };

    private ImageCache() {
	super();
    }

    /**
     * @param imgUrl  form url to call all related callback listeners!
     */
    private static void handleCallback(BitmapDrawable drawable, String imgUrl, boolean isSuccess) {
	// ConcurrentHashMap rejects null keys, so a null url is neither stored nor used for a listener
	// lookup.
	if (imgUrl != null) {
	    // insert to maps
	    if (isSuccess && drawable != null) {
		put(imgUrl, drawable);
	    }
	    // An exception from one listener ends the loop and is logged. The finally still drops the
	    // url's listener set, so a later miss for the same url starts a new load instead of
	    // joining a finished one.
	    try {
		HashSet<OnIconLoadCompleteListener> listeners = sListeners.get(imgUrl);
		if (listeners != null) {
		    for (OnIconLoadCompleteListener listener : listeners) {
			if (listener != null) {
			    // Do callback
			    listener.onLoadComplete(imgUrl, isSuccess, drawable);
			}
		    }
		}
	    } catch (Exception e) {
		LQLog.logE(e.toString(), e);
	    } finally {
		// remove throughly
		sListeners.remove(imgUrl);
	    }
	}
    }

    /**
     * Returns the locally cached image file for the url,
     * or null if the url is empty.
     */
    public static File getImageFile(Context cxt, String url) {
	// A blank url returns null without touching the manager; otherwise the file is resolved from
	// the same image request that loads use.
	if (!TextUtils.isEmpty(url)) {
	    CacheManager manager = CacheManager.getInstance(cxt);
	    RequestInfo request = ApiRequest.getImageRequest(url);
	    return CacheFiles.getCacheFile(cxt, manager, request);
	} else {
	    return null;
	}
    }

    public static Drawable get(Context ctx, String imageUrl, OnIconLoadCompleteListener listener) {
	return get(ctx, imageUrl, listener, false);
    }
    
    /**
     * Returns the icon from memory; if it is missing, loads it in the background
     * and notifies the listener.
     * @return null or the cached icon drawable
     */
    public static Drawable get(Context ctx, String imageUrl, OnIconLoadCompleteListener listener,
	    boolean autoload) {
	Drawable drawable = null;
	if (StringUtil.isEmptyOrWhitespace(imageUrl)) {
	    drawable = null;
	} else {
	    drawable = get(imageUrl);
	    // A miss starts a load and returns null, so the drawable arrives later through the
	    // listener. With a null context a miss only returns null and the listener is never called.
	    if (drawable == null && ctx != null)
	    {
		// The application context, not the caller's context, is what reaches the manager lookup.
		ctx = ctx.getApplicationContext();
		loadInBackground(ctx, imageUrl, listener);
	    }
	}
	return drawable;
    }
    
     /**
      * also get() delegate here, 
      * @param imageUrl  an url string 
      * @return the local BitmapDrawable
      */
    public static BitmapDrawable get(String imageUrl) {
	BitmapDrawable drawable = null;
	if (StringUtil.isEmptyOrWhitespace(imageUrl)) {
	    drawable = null;
	} else {
	    synchronized (sIconMap) {
		drawable = sIconMap.get(imageUrl);
		if (drawable != null) {
		    // A drawable whose bitmap was recycled is reported as a miss but stays in the map; the
		    // load that follows replaces it through put.
		    if ((drawable.getBitmap() != null && drawable.getBitmap().isRecycled())) {
			drawable = null;
		    }
		}
	    }

	}
	return drawable;
    }

    private static final void loadInBackground(Context ctx, final String imageUrl,
	    OnIconLoadCompleteListener listener) {
	
	HashSet<OnIconLoadCompleteListener> listeners = sListeners.get(imageUrl);
	// The first caller for a url creates the set and registers the one request; later callers only
	// join the set, so a single download serves all of them.
	if (listeners == null) {
	    listeners = new HashSet<OnIconLoadCompleteListener>();
	    sListeners.put(imageUrl, listeners);
	    listeners.add(listener);
	    RequestInfo request = ApiRequest.getImageRequest(imageUrl);
	    // Carries the url back to mOnCacheListener, which needs it to find the listeners.
	    request.mObject = imageUrl;
	    // do it async
	    CacheManager manager = CacheManager.getInstance(ctx);
	    manager.register(CACHE_ID_ICON, request, mOnCacheListener);
	} else {
	    listeners.add(listener);
	}
    }

    
    /**
     * put the drawable value to an urlKey=imageUrl
     */
    public static void put(String imageUrl, BitmapDrawable value) {
	if (!StringUtil.isEmptyOrWhitespace(imageUrl) && value != null) {
	    BitmapDrawable oldValue = null;
	    synchronized (sIconMap) {
		oldValue = sIconMap.put(imageUrl, value);
	    }
	    // A replaced drawable is detached like an evicted one.
	    if (oldValue != null) {
		entryRemoved(false, imageUrl, oldValue, value);
	    }
	    // Trimming starts once the size reaches 120 and evicts down to 85; for example, the put
	    // that makes 120 entries removes the 35 least recently accessed ones.
	    if (sIconMap.size() >= MAX_SIZE) {
		trimToSize(NORMAL_SIZE);
	    }
	}
    }
    /**
     * @param specialSize  evicts the eldest entries until the size is down to specialSize
     */
    private static void trimToSize(int specialSize) {
        // Each pass removes one entry under the lock and calls entryRemoved outside it; the loop
        // stops once the size is at or below specialSize.
        while (true) {
            final String key;
            final BitmapDrawable value;
            synchronized (sIconMap) {
                if (sIconMap.size() <= specialSize || sIconMap.isEmpty()) {
                    break;
                }
                // Because the map is in access order, the iterator's first entry is the one least
                // recently read or written.
                Map.Entry<String, BitmapDrawable> toEvict = sIconMap.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                sIconMap.remove(key);
            }
            entryRemoved(true, key, value, null);
        }
    }
    
    /**
     * Detaches the removed drawable from its callback.
     */
    private static void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
	    BitmapDrawable newValue) {
	// Clearing the callback stops the removed drawable from calling back into whatever it was
	// attached to.
	if (oldValue != null) {
	    oldValue.setCallback(null);
	}
    }

    /**
     * For each non-blank url, a cached drawable is removed and detached; if none is cached, its
     * pending load is unregistered instead. Either way, waiting listeners are dropped without
     * being called. ctx must be non-null when a url is not cached.
     */
    public static void remove(Context ctx, String... imageUrls) {
	if (imageUrls != null) {
	    for (String imageUrl : imageUrls) {
		if (!StringUtil.isEmptyOrWhitespace(imageUrl)) {
		    BitmapDrawable previous;
		    synchronized (sIconMap) {
			previous = sIconMap.remove(imageUrl);
		    }
		    if (previous != null) {
			entryRemoved(false, imageUrl, previous, null);
		    } else {
			CacheManager manager = CacheManager.getInstance(ctx.getApplicationContext());
			manager.unregister(CACHE_ID_ICON, ApiRequest.getImageRequest(imageUrl), mOnCacheListener, true);
		    }
		    sListeners.remove(imageUrl);
		}
	    }
	}
    }
    
    /**
     * Implemented by callers of get; image is null whenever success is false.
     */
    public interface OnIconLoadCompleteListener {
        void onLoadComplete(String imgUrl, boolean success, Drawable image);
    }
    
    public static void clear() {
	synchronized (sIconMap) {
	    // The size is never at or below -1, so every entry is evicted before the listeners are
	    // dropped and a collection is requested.
	    trimToSize(-1);// -1 evicts all entries
	    sListeners.clear();
	    System.gc();
	}
    }
}
