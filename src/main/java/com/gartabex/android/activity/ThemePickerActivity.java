/*
 * Opens the theme picker: the theme is set before super.onCreate, and ThemePickerFragment is added
 * to the content view only when no relogin is required.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

/**
 * Hosts the theme and button colour picker (ThemePickerFragment).
 */
public class ThemePickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        addFragmentIfNeeded(android.R.id.content, ThemePickerFragment.newInstance(), "ThemePickerFragment");
    }
}
