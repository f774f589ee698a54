package com.gartabex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.android.storage.StorageImpl;
import com.gartabex.data.User;
import com.gartabex.user.impl.UserServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: the user saved and reloaded through StorageImpl. */
@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
    @Test
    public void userSavedAndReloaded() {
        String email = "st-" + System.nanoTime() + "@example.com";
        AppRun.registerAndLogIn(email, "secret12");
        UserServiceImpl users = (UserServiceImpl) AppRun.api().getUserService();
        User saved = users.getLoggedInUser();
        StorageImpl reopened = new StorageImpl(RuntimeEnvironment.getApplication());
        assertEquals(com.gartabex.util.JidUtil.getJid(saved.getCurrentPersona().getJidContactMethod()), reopened.getLastLoggedInPersonaIdentifier());
        assertNotNull(reopened.getTicket(reopened.getLastLoggedInPersonaIdentifier()));
        users.restoreLoggedInUser();
        User reloaded = users.getLoggedInUser();
        assertEquals(saved.getUserId(), reloaded.getUserId());
        assertEquals(com.gartabex.util.UserUtil.getUsername(saved), com.gartabex.util.UserUtil.getUsername(reloaded));
    }
}
