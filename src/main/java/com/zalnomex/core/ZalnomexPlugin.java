package com.zalnomex.core;

import android.content.Context;
import android.support.annotation.NonNull;

public interface ZalnomexPlugin {
    /**
     * The context must not be null, per the annotation.
     */
    void initialize(@NonNull Context context);
}
