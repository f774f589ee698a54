/*
 * Holds the UI object that permissions are requested through. Subclasses map rationale checks,
 * requests and Context lookup onto it.
 */
package com.gfycat.common.permissions.delegates;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class PermissionDelegate<T> {
    private T target;

    /**
     * Package-private, so subclasses must live in this package.
     */
    PermissionDelegate(T target) {
        this.target = target;
    }

    T getTarget() {
        return target;
    }

    public abstract boolean shouldShowRequestPermissionRationale(@NonNull String[] permissions);

    public abstract void requestPermission(@NonNull String[] permissions, int requestCode);

    public abstract Context getContext();
}
