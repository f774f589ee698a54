package com.gfycat.common.permissions;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of permissions that one feature needs, with the outcome callbacks PermissionManager
 * calls once the group is all granted or not.
 */
public abstract class PermissionRequest {
    private final Map<String, Integer> states = new LinkedHashMap<>();

    public PermissionRequest(String... permissions) {
        for (String permission : permissions) {
            states.put(permission, PackageManager.PERMISSION_DENIED);
        }
    }

    public List<String> permissionsNeeded() {
        return new ArrayList<>(states.keySet());
    }

    /** Records the state of a permission this request holds; other permissions are skipped. */
    public void updatePermissionStateIfExists(String permission, int state) {
        if (states.containsKey(permission)) {
            states.put(permission, state);
        }
    }

    public boolean isAllPermissionsGranted() {
        for (int state : states.values()) {
            if (state != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public abstract void permissionsGranted();

    public abstract void permissionsDenied();
}
