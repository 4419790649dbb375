/*
 * Groups the read and write external-storage permissions so they can be requested together.
 */
package com.elrovel.config;

import android.Manifest;

public interface AndroidPermissionSet {

	String[] STORAGE_PERMISSIONS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

}
