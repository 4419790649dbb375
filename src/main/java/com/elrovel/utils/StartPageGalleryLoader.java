package com.elrovel.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class StartPageGalleryLoader extends ImageLoader {

	private static volatile StartPageGalleryLoader instance = null;

    /**
     * Double-checked lazy singleton, separate from ImageLoader.getInstance(); volatile ensures
     * threads see a fully built instance.
     */
    public static StartPageGalleryLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new StartPageGalleryLoader();
                }
            }
        }
        return instance;
    }

}
