/*
 * Maps the running app's package name to one of two known SKUs, returning UNKNOWN for a null
 * context, an empty name or any other package.
 */
package com.gartabex.android.util;

import android.content.Context;
import android.text.TextUtils;

public class SkuReplacementUtil {

    private static String TAG = SkuReplacementUtil.class.getSimpleName();

    private static String TEXTPLUS_PACKAGE_NAME = "com.gogii.textplus";
    private static String GARTABEX_PACKAGE_NAME = "me.gartabex.smsfreetext.phonecalls";

    public static enum SkuType {
        GARTABEX, TEXTPLUS, UNKNOWN
    }

    /**
     * Helper to discern between textplus and gartabex based on package name
     */
    public static SkuType getSkuType(Context context) {
        if(context == null || context.getPackageName() == null || TextUtils.isEmpty(context.getPackageName())) {
            return SkuType.UNKNOWN;
        }
        // The comparison ignores case, so an upper-case form of a known package name still
        // matches.
        if(context.getPackageName().equalsIgnoreCase(GARTABEX_PACKAGE_NAME)) {
            return SkuType.GARTABEX;
        }
        if(context.getPackageName().equalsIgnoreCase(TEXTPLUS_PACKAGE_NAME)) {
            return SkuType.TEXTPLUS;
        }
        return SkuType.UNKNOWN;
    }
}
