package com.elrovel.model;

/**
 * Section order of the grouped views: folders, images, videos, documents, then other files.
 */
public class OrderedResourceFilter {

    public static int getOrderedType(int resourceType) {
        switch (resourceType) {
            case ResourceFilter.FOLDER:
                return 0;
            case ResourceFilter.IMAGE:
                return 1;
            case ResourceFilter.VIDEO:
                return 2;
            case ResourceFilter.DOCUMENT:
                return 3;
            default:
                return 4;
        }
    }
}
