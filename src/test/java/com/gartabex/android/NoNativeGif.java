package com.gartabex.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GIF library's decoder handle (robolectric.properties names this shadow): its decoder is native code built for
 * the device, so here the handle skips loading it and decodes nothing, a 1x1 frame (its native calls answer zero).
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class NoNativeGif {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(android.content.res.AssetFileDescriptor fd) {
    }

    @Implementation
    protected void __constructor__(String path) {
    }

    @Implementation
    protected int getWidth() {
        return 1;
    }

    @Implementation
    protected int getHeight() {
        return 1;
    }
}
