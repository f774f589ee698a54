/*
 * Tests the chat thread's media paths in Robolectric against the stub backend, with a Peer
 * standing in for the other user over XMPP. Each test starts with openThread, which logs in a
 * fresh user, creates a conversation with the Peer and opens it, then drives a GIF pick, voice
 * note, library video, camera video or incoming peer media. Results of started activities are
 * handed back by hand with receiveResult, because Robolectric does not return them between
 * activities. Outgoing media are checked by assertReceivedEncrypted, which pulls href and mediaKey
 * from the stanza the Peer got, downloads the stored bytes and decrypts them. Shadow registrations
 * (media player info, extractor tracks, metadata, the Microphone recorder) stand in for device
 * media.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ViewFlipper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.util.Util;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.data.ContactMethod;
import com.gfycat.core.gfycatapi.pojo.Gfycat;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A GIF, a voice note and a trimmed video sent from the chat thread reach the other party. */
@RunWith(RobolectricTestRunner.class)
public class MediaMessageTest {

    @Before
    public void playableMedia() {
        // ShadowMediaPlayer needs media info for every data source it is given; this provider
        // answers every source with a 1000 ms duration and no preparation delay, so any clip the
        // thread plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void gifPickedFromTheThreadIsSent() throws Exception {
        // A nanoTime address gives each run a new stub account; try-with-resources closes the
        // Peer's socket even when an assertion fails.
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = openThread(b);
            thread.findViewById(R.id.input_bar_button).performClick();
            Intent pick = AppRun.nextStarted(thread, 5000);
            assertEquals(FindGifsActivity.class.getName(), pick.getComponent().getClassName());
            Activity picker = AppRun.launch(pick);
            RecyclerView grid = AppRun.find(picker.getWindow().getDecorView(), RecyclerView.class);
            assertTrue(AppRun.idleUntil(() -> grid.getChildCount() > 0 && grid.getChildAt(0).isShown() && grid.getChildAt(0).getHeight() > 0, 10000));
            grid.getChildAt(0).performClick();
            // The picked Gfycat is read back from the picker's result so its 2 MB URL can be
            // searched for in what B receives.
            Gfycat gif = shadowOf(picker).getResultIntent().getParcelableExtra(FindGifsActivity.GFYCAT_BUNDLE_TAG);
            // The picker's result intent is passed to the thread by hand, answering the exact
            // intent the thread started.
            shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            assertTrue(AppRun.idleUntil(() -> b.received.stream().anyMatch(l -> l.contains(gif.getGif2mbUrl())), 10000));
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteIsUploadedEncryptedAndSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = openThread(b);
            // The device feature and the voice-note permissions are set before the menu tap, so
            // the app's checks see a microphone and granted permissions.
            shadowOf(thread.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
            shadowOf(thread.getApplication()).grantPermissions(PermissionsUtil.VOICE_NOTE_PERMISSIONS);
            AppRun.tapMediaMenuItem(thread, R.string.voice_message);
            assertTrue(AppRun.idleUntil(() -> AppRun.find(thread.getWindow().getDecorView(), ViewFlipper.class) != null, 5000));
            ViewFlipper recorder = AppRun.find(thread.getWindow().getDecorView(), ViewFlipper.class);
            recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // The up event comes 900 ms of event time after the down; the uploaded plaintext must
            // then equal Microphone.TAKE, so it has to be the file the recorder's stop wrote.
            recorder.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 10, 10, 0));
            assertReceivedEncrypted(b, "audio/mp4", Microphone.TAKE);
        }
    }

    @Test
    public void videoFromLibraryIsTrimmedUploadedEncryptedAndSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = openThread(b);
            // These bytes are both the video track's sample data registered in clipInLibrary and
            // the plaintext B must decrypt from the upload.
            byte[] frames = "video frames".getBytes(StandardCharsets.UTF_8);
            Uri uri = clipInLibrary(thread, frames);
            AppRun.tapMediaMenuItem(thread, R.string.choose_video_from_library);
            Intent pick = AppRun.nextStarted(thread, 5000);
            // The library pick must be a generic GET_CONTENT request; its answer is a data URI
            // pointing at the registered clip.
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.video_trim_view) != null, 5000));
            ShadowDialog.getLatestDialog().findViewById(R.id.preview_confirm_video).performClick();
            // The thread's horizontal_scrollView becoming visible is what the test waits for
            // before pressing send.
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.horizontal_scrollView).getVisibility() == View.VISIBLE, 10000));
            thread.findViewById(R.id.sendButton).performClick();
            assertReceivedEncrypted(b, "video/mp4", frames);
        }
    }

    @Test
    public void trimHandleDraggedBeforeThePreviewPlays() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = openThread(b);
            Uri uri = clipInLibrary(thread, new byte[] {1});
            AppRun.tapMediaMenuItem(thread, R.string.choose_video_from_library);
            shadowOf(thread).receiveResult(AppRun.nextStarted(thread, 5000), Activity.RESULT_OK, new Intent().setData(uri));
            // Child views in the trim image holder mean the frame strip is drawn; confirming then
            // happens while the preview has not started playing.
            assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                    .<ViewGroup>findViewById(R.id.video_trim_image_holder).getChildCount() > 0, 5000)); // frames shown, preview not yet playing
            View end = ShadowDialog.getLatestDialog().findViewById(R.id.video_trim_end);
            // The end handle is grabbed at x 2 and moved to x -100, past its own left edge, before
            // any playback; confirming must still attach the clip.
            end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 10, 0));
            end.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, -100, 10, 0));
            ShadowDialog.getLatestDialog().findViewById(R.id.preview_confirm_video).performClick();
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.horizontal_scrollView).getVisibility() == View.VISIBLE, 10000));
        }
    }

    /** A two-second video clip of these frames in the phone's library, which the app may read. */
    private static Uri clipInLibrary(Activity thread, byte[] frames) throws Exception {
        shadowOf(thread.getApplication()).grantPermissions(PermissionsUtil.SIMPLE_STORAGE);
        File clip = new File(thread.getCacheDir(), "clip.mp4");
        // The file's content is never read for media facts; the extractor and retriever answer
        // from the registrations below, keyed by this file's URI.
        Files.write(clip.toPath(), new byte[] {9, 9, 9});
        Uri uri = Uri.fromFile(clip);
        // An 8 by 8 AVC track whose sample data is the given bytes, so extracting the trimmed
        // video yields exactly those bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(thread, uri, null), MediaFormat.createVideoFormat("video/avc", 8, 8), frames);
        // A duration of 2000 ms is what makes the clip two seconds long for the trim view.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(thread, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        return uri;
    }

    @Test
    public void videoRecordedWithTheCameraIsSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = openThread(b);
            shadowOf(thread.getApplication()).grantPermissions(PermissionsUtil.CAPTURE_VIDEO);
            AppRun.tapMediaMenuItem(thread, R.string.take_video);
            Intent open = AppRun.nextStarted(thread, 5000);
            Activity camera = AppRun.launch(open);
            View record = camera.findViewById(R.id.camera_record_video);
            record.performClick();
            // The record button turning activated marks recording as started.
            assertTrue(AppRun.idleUntil(record::isActivated, 5000));
            // Each poll taps again only while still recording, until a showing dialog proves the
            // recording stopped and the preview opened.
            assertTrue(AppRun.idleUntil(() -> { // taps within the button's throttle are ignored, as on the device
                if (record.isActivated()) {
                    record.performClick();
                }
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }, 5000));
            ShadowDialog.getLatestDialog().findViewById(R.id.preview_confirm_video).performClick();
            // The camera must finish before its result code and intent are final and can be passed
            // to the thread.
            assertTrue(AppRun.idleUntil(camera::isFinishing, 5000));
            shadowOf(thread).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.horizontal_scrollView).getVisibility() == View.VISIBLE, 10000));
            thread.findViewById(R.id.sendButton).performClick();
            // The expected plaintext is empty, yet assertReceivedEncrypted demands stored bytes
            // unequal to it, so the upload must be nonempty ciphertext that decrypts to zero
            // bytes.
            assertReceivedEncrypted(b, "video/mp4", new byte[0]);
        }
    }

    @Test
    public void voiceNoteAndVideoFromThePeerAreShownDecrypted() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = openThread(b);
            // The thread element of B's stanzas carries this conversation id, so the media lands
            // in the open thread.
            String id = thread.getIntent().getStringExtra(ConversationActivity.BUNDLE_CONVERSATION_ID);
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            byte[] voice = "peer voice".getBytes(StandardCharsets.UTF_8);
            sendEncrypted(b, me, id, voice, "audio/mp4", "WalkieTalkie");
            // The audio player icon exists and is enabled only once the voice note has been shown
            // in the thread.
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.audio_media_player_imageView) != null
                    && thread.findViewById(R.id.audio_media_player_imageView).isEnabled(), 10000));
            byte[] video = "peer video".getBytes(StandardCharsets.UTF_8);
            sendEncrypted(b, me, id, video, "video/mp4", "Video");
            assertTrue(AppRun.idleUntil(() -> thread.findViewById(R.id.play_gif_imageView) != null
                    && thread.findViewById(R.id.play_gif_imageView).isShown(), 10000));
        }
    }

    /** B uploads the media encrypted with a new key, as its app would, and sends it in the thread. */
    private static void sendEncrypted(Peer b, String to, String thread, byte[] plain, String mime, String assetType) throws Exception {
        // Each call makes a new key, which travels in the stanza's mediaKey attribute next to the
        // URL of the sealed file.
        String key = Util.getCipherKey();
        File in = File.createTempFile("plain", null);
        File out = File.createTempFile("sealed", null);
        Files.write(in.toPath(), plain);
        CryptoUtils.encryptFile(in, out, key);
        String url = AppRun.backend().addMedia(Files.readAllBytes(out.toPath()), mime);
        b.send("<message to=\"" + to + "\" type=\"chat\" id=\"p" + System.nanoTime() + "\"><thread>" + thread
                + "</thread><body></body><media xmlns=\"textplus:media\" href=\"" + url + "\" mime-type=\"" + mime
                + "\" mediaAssetType=\"" + assetType + "\" mediaKey=\"" + key + "\"/></message>");
    }

    /** B gets a media message with the server URL; the server holds bytes that only the message's key opens. */
    private static void assertReceivedEncrypted(Peer b, String mime, byte[] plain) throws Exception {
        // Only stanza lines that point at the stub's media path count as media messages.
        String media = AppRun.backend().baseUrl() + "/media/";
        assertTrue(AppRun.idleUntil(() -> b.received.stream().anyMatch(l -> l.contains(media) && l.contains(mime)), 10000));
        // The first media line is taken; each test here sends one media message.
        String line = b.received.stream().filter(l -> l.contains(media)).findFirst().get();
        String url = line.replaceAll(".* href=\"([^\"]*)\".*", "$1");
        String key = line.replaceAll(".* mediaKey=\"([^\"]*)\".*", "$1");
        byte[] stored;
        try (InputStream in = new URL(url).openStream()) {
            stored = IOUtils.toByteArray(in);
        }
        // Stored bytes equal to the plaintext would mean the upload was not encrypted.
        assertFalse(Arrays.equals(plain, stored));
        assertArrayEquals(plain, CryptoUtils.decrypt(key, stored));
    }

    /** The recorder writes its take when stopped, as the device's would. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The fixed take lets tests compare the decrypted upload with known bytes.
         */
        static final byte[] TAKE = "recorded voice".getBytes(StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void stop() {
            // The parent's stop runs first so the shadow's recorder state advances as usual; the
            // file named by the app's output path is then overwritten with TAKE.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), TAKE);
            } catch (IOException e) {
                // stop cannot throw a checked exception, so a failed write is rethrown unchecked
                // and fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Logs a new user in, starts a conversation with B and opens it from its inbox row. */
    static Activity openThread(Peer b) {
        AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
        // B's JID is added as a contact method so a conversation can be built from it.
        ContactMethod toB = AppRun.api().getContactsService().getAndAddContactMethod(null, b.jid,
                ContactMethod.ContactMethodType.JID, null, null);
        // Getting the conversation for both contact methods creates it, so the inbox has a row
        // titled with B's name.
        AppRun.api().getMessageService().getConversation(Arrays.asList(toB,
                AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod()));
        // The row is found by b.name, the e-mail's local part the app shows as its title.
        return AppRun.openThread(b.name);
    }
}
