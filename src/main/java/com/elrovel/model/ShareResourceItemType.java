/*
 * Integer codes for kinds of shared item: folder, file, image, media.
 */
package com.elrovel.model;

public class ShareResourceItemType {
    public static final int FOLDER = 0;
    public static final int FILE = 1;
    public static final int IMAGE = 2;
    public static final int MEDIA = 3;
}
