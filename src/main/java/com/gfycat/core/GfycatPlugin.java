/*
 * Contract for a component that sets itself up from a non-null Android Context.
 */
package com.gfycat.core;

import android.content.Context;
import android.support.annotation.NonNull;

public interface GfycatPlugin {
    void initialize(@NonNull Context context);
}
