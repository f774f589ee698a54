/*
 * Adapts a support Fragment to PermissionDelegate. Rationale checks and permission requests go to
 * the fragment, so the fragment's own onRequestPermissionsResult receives the answer.
 */
package com.gfycat.common.permissions.delegates;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class FragmentPermissionDelegate extends PermissionDelegate<Fragment> {

    public FragmentPermissionDelegate(Fragment fragment) {
        super(fragment);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String[] permissions) {
        // True if any one permission needs a rationale. An empty array gives false.
        for (String permission : permissions) {
            if (getTarget().shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void requestPermission(@NonNull String[] permissions, int requestCode) {
        getTarget().requestPermissions(permissions, requestCode);
    }

    @Override
    public Context getContext() {
        // The host activity, which is null while the fragment is not attached.
        return getTarget().getActivity();
    }
}
