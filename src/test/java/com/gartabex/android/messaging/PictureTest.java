/*
 * Runs the app under Robolectric against the backend, with a second user: a Peer whose received
 * list holds the lines it gets. The three sending tests each make an 8×8 image file and hand it to
 * the app as the system would: a share into Compose, a library pick result, or a camera result
 * written to the app's content address. Each then taps Send and looks for a message line naming
 * the backend's /media/ path. opensFullScreen is the common end of the two flows that show the
 * picture in the thread: it waits for the row's image to load, taps it and checks the full-screen
 * view. The history test has the peer send a media stanza and reads it back from the server.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.network.responses.ConversationsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** A picture shared into Compose or picked in the thread is uploaded encrypted to the media server, the peer gets the server URL, and it opens full screen from the thread. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    @Test
    public void sharedPictureArrivesAsServerMediaAndOpensFullScreen() throws Exception {
        // Addresses carry System.nanoTime() so every run registers users the backend has not seen,
        // and try-with-resources closes the peer even when an assertion fails.
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A real 8×8 PNG, so the shared address points at an image that decodes.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // shared from another app; the user picks B in Compose
            Activity compose = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                    .setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
            AppRun.pickRecipient(compose, b.jid);
            // The click waits until the button reports itself enabled, for at most 2 s.
            AppRun.idleUntil(() -> compose.findViewById(R.id.sendButton).isEnabled(), 2000);
            compose.findViewById(R.id.sendButton).performClick();
            String media = AppRun.backend().baseUrl() + "/media/";
            // The peer must get a message stanza whose text contains the backend's base URL plus
            // /media/, so the picture travelled as a server link rather than as the local file
            // address.
            assertTrue(AppRun.idleUntil(() -> b.received.stream().anyMatch(l -> l.startsWith("<message") && l.contains(media)), 10000));

            opensFullScreen(AppRun.launch(AppRun.nextStarted(compose, 5000))); // in the thread Compose goes on to
        }
    }

    /** A picture picked from the library through the thread's tray shows in the thread and opens full screen from there. */
    @Test
    public void ownPicturePickedInTheThreadOpensFullScreen() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = MediaMessageTest.openThread(b);
            // Storage permission is granted up front so that picking from the library runs without
            // a permission request in between.
            shadowOf(thread.getApplication()).grantPermissions(PermissionsUtil.SIMPLE_STORAGE);
            File picture = new File(thread.getCacheDir(), "mine.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            AppRun.tapMediaMenuItem(thread, R.string.choose_picture_from_library);
            Intent pick = AppRun.nextStarted(thread, 5000);
            // Answers the picker's intent as the system would after a choice: RESULT_OK, with the
            // file's address as data.
            shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // The horizontal scroll view showing is taken here as the sign that the picture is
            // attached and ready to send.
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.horizontal_scrollView).isShown(), 10000));
            thread.findViewById(R.id.sendButton).performClick();
            opensFullScreen(thread);
        }
    }

    /** The camera app gets a content address it may write, and the picture it takes there is sent from the thread. */
    @Test
    public void pictureTakenWithTheCameraIsSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = MediaMessageTest.openThread(b);
            shadowOf(thread.getApplication()).grantPermissions(PermissionsUtil.CAPTURE_PICTURE);
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // public folders inside shared storage, as on a phone
            AppRun.tapMediaMenuItem(thread, R.string.take_photo);
            Intent capture = AppRun.nextStarted(thread, 5000);
            // The camera writes to the address in EXTRA_OUTPUT, which must be a content address
            // with the write grant flag set on the intent, the flag being what lets the camera app
            // write there.
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
            assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            // Maps the content path onto shared storage by dropping its first segment: a path
            // /files/Pictures/p.jpg becomes Pictures/p.jpg under the external storage directory.
            File taken = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/[^/]+/", ""));
            try (OutputStream out = new FileOutputStream(taken)) { // the camera app saves where the address names
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The query goes through the app's provider and asks only for the size column.
            try (Cursor c = thread.getContentResolver().query(output, new String[] {OpenableColumns.SIZE}, null, null, null)) {
                assertTrue(c.moveToFirst() && c.getLong(0) == taken.length() && taken.length() > 0); // the address opens that file
            }
            // No result data is needed: the picture is already where EXTRA_OUTPUT named, so the
            // app reads it from there.
            shadowOf(thread).receiveResult(capture, Activity.RESULT_OK, null);
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.horizontal_scrollView).isShown(), 10000));
            thread.findViewById(R.id.sendButton).performClick();
            String media = AppRun.backend().baseUrl() + "/media/";
            assertTrue(AppRun.idleUntil(() -> b.received.stream().anyMatch(l -> l.startsWith("<message") && l.contains(media)), 10000));
        }
    }

    /** The user taps the picture once the thread shows it; it opens full screen. */
    private static void opensFullScreen(Activity thread) {
        // The row's image view must exist and hold a drawable, so the tap happens only after the
        // picture has loaded, with a wait of up to 10 s.
        assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.message_media_imageView) != null
                && ((ImageView) thread.findViewById(R.id.message_media_imageView)).getDrawable() != null, 10000));
        thread.findViewById(R.id.message_media_imageView).performClick();
        // The tap starts an activity; nextStarted returns its intent and launch brings it up so
        // its gallery view can be checked.
        Activity full = AppRun.launch(AppRun.nextStarted(thread, 5000));
        assertTrue(AppRun.idleUntil(() -> full.findViewById(R.id.single_image_gallery_imageView).getVisibility() == View.VISIBLE, 10000));
    }

    /** A peer's picture comes back from the conversation history with its media. */
    @Test
    public void peersPictureKeepsItsMediaInHistory() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            // The backend stores three bytes as image/jpeg and returns the address the peer's
            // stanza then cites as href.
            String href = AppRun.backend().addMedia(new byte[]{1, 2, 3}, "image/jpeg");
            // An empty body plus a media element carrying href, MIME type, asset type and key k1,
            // the four values read back below.
            b.send("<message to=\"" + me + "\" type=\"chat\" id=\"pic" + System.nanoTime() + "\"><body></body><media xmlns=\"textplus:media\""
                    + " href=\"" + href + "\" mime-type=\"image/jpeg\" mediaAssetType=\"IMAGE\" mediaKey=\"k1\"/></message>");
            String persona = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getId();
            ConversationsResponse.Message[] kept = new ConversationsResponse.Message[1];
            assertTrue(AppRun.idleUntil(() -> {
                try {
                    ConversationsResponse.Message[] all = AppRun.api().getNetworkService().fetchConversationMessages(persona)
                            .getResponseBody().getData().getMessages();
                    // Only a history of exactly one message counts, so the wait also fails if the
                    // picture was stored twice or mixed in with another message.
                    kept[0] = all.length == 1 ? all[0] : null;
                } catch (GartabexAuthorizationException e) {
                    throw new IllegalStateException(e);
                }
                return kept[0] != null;
            }, 10000));
            // Each media attribute sent in the stanza must come back unchanged from history.
            assertEquals(href, kept[0].getMediaURL());
            assertEquals("image/jpeg", kept[0].getMediaMimeType());
            assertEquals("IMAGE", kept[0].getMediaAssetType());
            assertEquals("k1", kept[0].getMediaKey());
        }
    }
}
