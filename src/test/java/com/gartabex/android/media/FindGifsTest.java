/*
 * Drives the chat's GIF picker against the test server. From a compose screen to a new friend, the
 * input bar button starts FindGifsActivity, whose fragment tagged "GfycatPickerFragment" holds a
 * search box and a grid. The tests wait for the five trending GIFs, search through the box's IME
 * search action, tap a grid row and check that the picker's OK result carries the chosen Gfycat.
 * One test hands that result back to compose and follows it to the saved message and a downloaded
 * GIF file. Other tests cover a search with no hits and a pick made after the picker is recreated
 * in landscape.
 */
package com.gartabex.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.data.MultiMediaMessage;
import com.gfycat.core.gfycatapi.pojo.Gfycat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The chat's GIF picker shows the server's trending GIFs and searches them; the picked GIF is sent. */
@RunWith(RobolectricTestRunner.class)
public class FindGifsTest {

    @Test
    public void searchCatInTheChatAndSendTheGif() {
        Activity compose = MediaRun.composeToNewFriend("gifs1@example.com");
        compose.findViewById(R.id.input_bar_button).performClick();
        // The picker intent is kept so the result can later be returned against it.
        Intent pick = AppRun.nextStarted(compose, 5000);
        Activity picker = AppRun.launch(pick);
        // Before any search, the grid fills with the five trending GIFs.
        assertTrue(AppRun.idleUntil(() -> grid(picker).getAdapter().getItemCount() == 5, 10000));
        search(picker, "cat");
        RecyclerView grid = grid(picker);
        // Waiting for a visible, laid-out child as well as the count ensures the click lands on a
        // real row.
        assertTrue(AppRun.idleUntil(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1
                && grid.getChildAt(0).isShown() && grid.getChildAt(0).getHeight() > 0, 10000));
        grid.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Gfycat gif = shadowOf(picker).getResultIntent().getParcelableExtra(FindGifsActivity.GFYCAT_BUNDLE_TAG);
        assertEquals("sad cat", gif.getTitle());

        // The chat sends the picked GIF and opens the thread, whose row loads the GIF from the message.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Compose then starts the conversation screen, and its conversation id is used to find the
        // sent message.
        String thread = (String) AppRun.nextStarted(compose, 10000).getSerializableExtra(ConversationActivity.BUNDLE_CONVERSATION_ID);
        MultiMediaMessage sent = (MultiMediaMessage) AppRun.api().getDatabaseWrapper().getMessages(thread,
                AppRun.api().getUserService().getLoggedInUser(), AppRun.api().getContactsService(), true).get(0);
        // The stored media URL must be the GIF's 1 MB rendition.
        assertEquals(gif.getGif1mbUrl(), sent.getMediaUrl());
        // The holder array lets the callback publish the file; onFailure leaves it null, which
        // makes the wait below fail.
        File[] loaded = {null};
        AppRun.api().getImageLoaderService().getImageGifFromMessage(sent, new GifCallback() {
            @Override
            public void onSuccess(File gifFile) {
                loaded[0] = gifFile;
            }

            @Override
            public void onFailure() {
            }
        });
        // The file must exist and hold content, not merely be reported.
        assertTrue(AppRun.idleUntil(() -> loaded[0] != null && loaded[0].length() > 0, 10000));
    }

    @Test
    public void searchWithoutHitsShowsNoGifsFound() {
        Activity picker = open("gifs2@example.com");
        search(picker, "zebra");
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(picker).contains("No GIFs found"), 10000));
        // With no hits, the adapter must also be empty, not just show the message.
        assertEquals(0, grid(picker).getAdapter().getItemCount());
    }

    /** Turned sideways, the picker still hands back the GIF picked. */
    @Test
    public void pickAfterRotationReturnsTheGif() {
        Activity compose = MediaRun.composeToNewFriend("gifs3@example.com");
        compose.findViewById(R.id.input_bar_button).performClick();
        // The picker is built through a controller rather than AppRun.launch so that it can be
        // recreated.
        ActivityController<FindGifsActivity> controller = Robolectric.buildActivity(FindGifsActivity.class, AppRun.nextStarted(compose, 5000)).setup();
        // Setting landscape qualifiers before recreate makes the new instance start in a landscape
        // configuration.
        RuntimeEnvironment.setQualifiers("+land");
        Activity picker = controller.recreate().get();
        RecyclerView grid = grid(picker);
        assertTrue(AppRun.idleUntil(() -> grid.getAdapter().getItemCount() == 5 && grid.getChildCount() > 0
                && grid.getChildAt(0).isShown() && grid.getChildAt(0).getHeight() > 0, 10000));
        grid.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The recreated instance, not the first one, must hold the result and be finishing.
        assertTrue(picker.isFinishing());
    }

    /** The GIF picker, opened from the GIF button of a chat to a friend. */
    private static Activity open(String email) {
        Activity compose = MediaRun.composeToNewFriend(email);
        compose.findViewById(R.id.input_bar_button).performClick();
        return AppRun.launch(AppRun.nextStarted(compose, 5000));
    }

    private static void search(Activity picker, String query) {
        // Both the search box and the grid are looked up inside the fragment's view, not the
        // activity's.
        EditText box = AppRun.find(fragmentView(picker), EditText.class);
        box.setText(query);
        // Setting the text alone does not search; the IME search action starts the search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView grid(Activity picker) {
        return AppRun.find(fragmentView(picker), RecyclerView.class);
    }

    private static View fragmentView(Activity picker) {
        // The fragment is found by its tag; if it is absent, f is null and getView throws.
        Fragment f = ((AppCompatActivity) picker).getSupportFragmentManager().findFragmentByTag("GfycatPickerFragment");
        return f.getView();
    }
}
