/*
 * Receives one permission result per call from PermissionUtil's forwarding method.
 */
package com.talrivel;

public interface PermissionUtilListener {
    void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean showRequestPermission);
}
