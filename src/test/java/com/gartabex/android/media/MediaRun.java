package com.gartabex.android.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.FindUserActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The step the media tests share: a chat to a friend, opened as a user opens it. */
final class MediaRun {
    private MediaRun() {
    }

    /**
     * A friend has signed up; the new user (by e-mail) opens Compose from Home (the Messages tab's floating button,
     * then New message), allows the contacts it asks for and picks the friend, found by e-mail on the search screen, as the recipient.
     */
    static Activity composeToNewFriend(String email) {
        String friend = "friend" + System.nanoTime() + "@example.com";
        AppRun.registerAndLogIn(friend, "secret123");
        AppRun.logOut();
        AppRun.registerAndLogIn(email, "secret123");
        Activity home = AppRun.communicationsPage(0);
        home.findViewById(R.id.home_floating_action_button).performClick();
        home.findViewById(R.id.fab_compose_message).performClick();
        Activity compose = AppRun.launch(AppRun.nextStarted(home, 5000));
        AppRun.allow(compose); // Compose asks for the contacts
        TextView field = compose.findViewById(R.id.searchContact);
        field.setText(friend);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent pick = AppRun.nextStarted(compose, 5000);
        ActivityController<FindUserActivity> find = Robolectric.buildActivity(FindUserActivity.class, pick);
        shadowOf(find.get()).setCallingActivity(compose.getComponentName());
        find.setup().get().findViewById(R.id.search_button).performClick();
        assertTrue(AppRun.idleUntil(find.get()::isFinishing, 10000));
        shadowOf(compose).receiveResult(pick, shadowOf(find.get()).getResultCode(), shadowOf(find.get()).getResultIntent());
        find.pause().stop().destroy();
        return compose;
    }
}
