package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.UpdateNameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Change the name; my profile with an avatar upload. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @SuppressWarnings("unchecked")
    private static Map<String, Object> persona(String email) {
        return (Map<String, Object>) Ui.account(email).get("primaryPersona");
    }

    /** The new name, typed on the screen the profile's name row opens, is saved on the server and the screen closes. */
    @Test
    public void changeName() {
        String user = Ui.newUser("name");
        Activity screen = Ui.follow(Ui.profile(), R.id.name_row, UpdateNameActivity.class);
        Ui.type(screen, R.id.first_name_editText, "Ada");
        Ui.type(screen, R.id.last_name_editText, "Lovelace");
        Ui.tap(screen, R.id.save_name_button);
        assertTrue(AppRun.idleUntil(screen::isFinishing, 15000));
        assertEquals("Ada Lovelace", persona(user).get("displayName"));
        assertEquals("Ada", AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getFirstName());
    }

    /** My profile (Home's More tab) shows the account and uploads a picked photo as the avatar. */
    @Test
    public void profileUploadsAvatar() throws Exception {
        String user = Ui.newUser("avatar");
        Activity profile = Ui.profile();
        assertTrue(AppRun.visibleTexts(profile).contains(user));
        Ui.tap(profile, R.id.user_profile_add_avatar);
        AppRun.idleUntil(() -> Ui.shown() != null, 5000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = AppRun.nextStarted(profile, 5000);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(AppRun.idleUntil(() -> persona(user).get("avatarUrl") != null, 15000));
        // The app records the URL once the server has answered the patch.
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getAvatarUrl() != null, 5000));
    }
}
