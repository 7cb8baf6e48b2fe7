/*
 * Loads images by URL on a background thread and keeps the decoded drawables in a map keyed by
 * URL. loadDrawable returns a cached drawable at once. Otherwise it returns null, fetches the
 * bitmap through HttpRequestInterface.getBitStr, caches it, and posts the callback to the main
 * looper so the callback runs on the UI thread. A failed fetch caches nothing and never calls
 * back.
 */
package com.galvovex.mobile.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.galvovex.mobile.common.HttpRequestInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片，已加载的图片缓存在内存中
 */
public class AsyncImageLoader {
	private final Context context;
	/**
	 * Guarded by its own monitor because download threads write to it while callers read it.
	 */
	private final Map<String, Drawable> imageCache = new HashMap<String, Drawable>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	/** 有缓存时返回缓存，否则后台加载后在UI线程回调，并返回null */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		synchronized (imageCache) {
			if (imageCache.containsKey(imageUrl)) {
				return imageCache.get(imageUrl);
			}
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = new HttpRequestInterface().getBitStr(imageUrl);
				if (bitmap == null) {
					return;
				}
				final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				synchronized (imageCache) {
					imageCache.put(imageUrl, drawable);
				}
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}
}
