package com.gartabex.android;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in Robolectric from the manifest's launcher, against the stub backend on
 * loopback, follows the screens it opens and prints the one it reaches with its visible texts.
 * Not named *Test, so `mvn test` leaves it out; `mvn -q test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AppRun.backend();
        Activity activity = AppRun.launch(AppRun.launcherIntent());
        for (int hop = 0; hop < 3; hop++) {
            Intent next = AppRun.nextStarted(activity, 5000);
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = AppRun.launch(next);
        }
        System.out.println("Reached: " + activity.getClass().getName());
        System.out.println(AppRun.visibleTexts(activity));
    }
}
