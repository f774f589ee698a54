/*
 * Collects permission requests, asks the delegate once for every permission not yet granted, and
 * routes the platform's answer back to each request. requestPermissions must run first. It
 * completes and removes the requests that are already satisfied, so only pending requests see the
 * result. onRequestPermissionsResult updates their states and stores a "never ask again" flag
 * through PermissionsManagerPrefs for denials that have no rationale. It then tells each pending
 * request whether it was granted or denied. The delegate supplies the Context and makes the
 * platform calls.
 */
package com.gfycat.common.permissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.gfycat.common.permissions.delegates.PermissionDelegate;
import com.gfycat.common.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PermissionManager {
    private final PermissionDelegate delegate;
    private final List<PermissionRequest> permissionRequests;
    private final int requestCode;

    public PermissionManager(final PermissionDelegate delegate, int requestCode, final PermissionRequest... permissionRequest) {
        this.delegate = delegate;
        // Copied into an ArrayList because Arrays.asList is fixed-size and requestPermissions
        // removes entries through its iterator.
        this.permissionRequests = new ArrayList<>(Arrays.asList(permissionRequest));
        this.requestCode = requestCode;
    }

    public void requestPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        Iterator<PermissionRequest> iterator = this.permissionRequests.iterator();
        while (iterator.hasNext()) {
            PermissionRequest permissionRequest = iterator.next();
            for (String permission : permissionRequest.permissionsNeeded()) {
                boolean granted = ContextCompat.checkSelfPermission(delegate.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    permissionRequest.updatePermissionStateIfExists(permission, PackageManager.PERMISSION_GRANTED);
                } else {
                    // A permission needed by several requests is asked once. For example, two
                    // requests both needing CAMERA yield a single entry.
                    if (!permissionsToRequest.contains(permission)) {
                        permissionsToRequest.add(permission);
                    }
                }
            }
            // Requests that are already fully granted are completed and dropped.
            if (permissionRequest.isAllPermissionsGranted()) {
                permissionRequest.permissionsGranted();
                iterator.remove();
            }
        }
        // When nothing is missing, no platform request is made and no result callback follows.
        if (!permissionsToRequest.isEmpty()) {
            delegate.requestPermission(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logging.logPermissions(delegate.getContext());
        // Results carrying another request code are ignored, after logging.
        if (this.requestCode != requestCode) {
            return;
        }
        for (PermissionRequest permissionRequest : permissionRequests) {
            for (int i = 0; i < permissions.length; i++) {
                // Every returned permission is handed to every pending request, including
                // permissions that request does not list.
                permissionRequest.updatePermissionStateIfExists(permissions[i], grantResults[i]);
            }
            // This loop runs once per pending request, so the flag for a denied permission is
            // written once for each of them.
            for (int i = 0; i < permissions.length; i++) {
                final boolean permissionDenied = grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_DENIED;
                if (permissionDenied) {
                    // Denied without a rationale means the user chose "never ask again".
                    if (!delegate.shouldShowRequestPermissionRationale(new String[]{permissions[i]}))
                        PermissionsManagerPrefs.setPermissionNeverAskAgain(delegate.getContext(), permissions[i], true);
                }
            }

            // Each pending request gets one callback per matching result. Nothing is removed here,
            // so a later matching result calls them again.
            if (permissionRequest.isAllPermissionsGranted()) {
                permissionRequest.permissionsGranted();
            } else {
                permissionRequest.permissionsDenied();
            }
        }
    }

    /**
     * Reads the flag written in onRequestPermissionsResult.
     */
    public boolean isPermissionNeverAskAgain(String permission) {
        return PermissionsManagerPrefs.isPermissionNeverAskAgain(delegate.getContext(), permission);
    }
}
