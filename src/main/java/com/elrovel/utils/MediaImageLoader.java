/*
 * A lazily created ImageLoader subclass instance; double-checked locking on the volatile field
 * means concurrent first calls get one instance.
 */
package com.elrovel.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MediaImageLoader extends ImageLoader {

	private static volatile MediaImageLoader instance = null;

    public static MediaImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new MediaImageLoader();
                }
            }
        }
        return instance;
    }

}
