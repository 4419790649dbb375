// Stand-in for Universal Image Loader's LruMemoryCache, written for this project.
package com.nostra13.universalimageloader.cache.memory.impl;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps bitmaps up to a total of maxSize bytes; the least recently used ones are dropped first.
 */
public class LruMemoryCache implements MemoryCacheAware<String, Bitmap> {

	private final int maxSize;
	private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private int size;

	public LruMemoryCache(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public synchronized boolean put(String key, Bitmap value) {
		remove(key);
		map.put(key, value);
		size += value.getByteCount();
		Iterator<Map.Entry<String, Bitmap>> eldest = map.entrySet().iterator();
		while (size > maxSize && eldest.hasNext()) {
			size -= eldest.next().getValue().getByteCount();
			eldest.remove();
		}
		return true;
	}

	@Override
	public synchronized Bitmap get(String key) {
		// A null key gives null here, unlike Universal Image Loader's LruMemoryCache, which throws
		// NullPointerException.
		return map.get(key);
	}

	@Override
	public synchronized void remove(String key) {
		Bitmap old = map.remove(key);
		if (old != null)
			size -= old.getByteCount();
	}

	@Override
	public synchronized Collection<String> keys() {
		return new ArrayList<String>(map.keySet());
	}

	@Override
	public synchronized void clear() {
		map.clear();
		size = 0;
	}
}
