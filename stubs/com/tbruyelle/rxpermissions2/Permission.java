// Stand-in for com.tbruyelle.rxpermissions2.Permission, written for this project from its callers.
package com.tbruyelle.rxpermissions2;

/** The answer to a permission request. */
public class Permission {
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
