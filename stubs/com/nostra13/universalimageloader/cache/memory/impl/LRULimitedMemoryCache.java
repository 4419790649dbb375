// Stand-in for Universal Image Loader's LRULimitedMemoryCache, written for this project.
package com.nostra13.universalimageloader.cache.memory.impl;

/**
 * The cache the project picks before Gingerbread; here it limits by bytes just as LruMemoryCache.
 */
public class LRULimitedMemoryCache extends LruMemoryCache {

	public LRULimitedMemoryCache(int sizeLimit) {
		super(sizeLimit);
	}
}
