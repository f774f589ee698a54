package com.gartabex.android.activity;

import android.os.Bundle;

/**
 * Base of the screens that can buy (store, stickers, conversations): keeps the billing service
 * set up while they live.
 */
public class BaseStoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (gartaBexAPI != null) {
            gartaBexAPI.getStoreService().init();
        }
    }

    @Override
    protected void onDestroy() {
        if (gartaBexAPI != null) {
            gartaBexAPI.getStoreService().release();
        }
        super.onDestroy();
    }
}
