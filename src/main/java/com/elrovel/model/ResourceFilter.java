/*
 * Integer category codes; ResourceItem.getType maps item flags to ALL, FOLDER, IMAGE, VIDEO or
 * DOCUMENT.
 */
package com.elrovel.model;

public class ResourceFilter {

    public static final int ALL = 0;

    public static final int FOLDER = 1;

    public static final int IMAGE = 2;

    public static final int DOCUMENT = 3;

    public static final int VIDEO = 4;

    public static final int MEDIA = 5;

}
