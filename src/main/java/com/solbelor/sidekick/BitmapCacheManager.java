package com.solbelor.sidekick;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.parse.ParseException;
import com.parse.ParseFile;

/**
 * Memory cache of decoded images, keyed by their URL. It holds up to an eighth of the heap.
 */
public class BitmapCacheManager {
	private LruCache<String, Bitmap> mMemoryCache;

	public BitmapCacheManager() {
		int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Caches a saved file under its URL; getData() blocks while the data is read.
	 */
	public void addBitmapToMemoryCache(ParseFile file) {
		if (file == null || file.getUrl() == null)
			return;
		try {
			byte[] data = file.getData();
			if (data != null) {
				addBitmapToMemoryCache(file.getUrl(), BitmapFactory.decodeByteArray(data, 0, data.length));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	public void clearCache() {
		mMemoryCache.evictAll();
	}
}
