package com.gartabex.android.settings;

import android.app.Activity;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;

/** The settings pages as a logged-in user reaches them: Home's More tab, Settings, then a row of it. */
public final class SettingsRun {
    private SettingsRun() {
    }

    /** Opens Home, taps its More tab and there Settings; returns the Settings screen. */
    public static Activity hub() {
        return AppRun.moreRow(R.id.more_settings);
    }

    /** Taps a row of the Settings screen (R.id.general_settings, ...) and returns the intent of the page it starts. */
    public static Intent row(Activity hub, int row) {
        hub.findViewById(row).performClick();
        return AppRun.nextStarted(hub, 2000);
    }
}
