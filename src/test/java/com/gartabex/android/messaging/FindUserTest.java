package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.FindUserActivity;
import com.gartabex.android.activity.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching another user's address on the server opens that user's profile. */
@RunWith(RobolectricTestRunner.class)
public class FindUserTest {
    @Test
    public void foundUserOpensProfile() throws Exception {
        String email = "f" + System.nanoTime() + "@example.com";
        try (Peer b = new Peer(AppRun.backend(), email)) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            Activity find = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), FindUserActivity.class));
            ((EditText) find.findViewById(R.id.search_friend_editText)).setText(email);
            find.findViewById(R.id.search_button).performClick();
            Intent profile = AppRun.nextStarted(find, 10000);
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(b.jid, profile.getStringExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY"));
        }
    }
}
