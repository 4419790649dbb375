// Stand-in for Universal Image Loader's MemoryCacheAware, written for this project.
package com.nostra13.universalimageloader.cache.memory;

import java.util.Collection;

public interface MemoryCacheAware<K, V> {

	boolean put(K key, V value);

	V get(K key);

	void remove(K key);

	/** A copy of the keys held now. */
	Collection<K> keys();

	void clear();
}
