/*
 * Shows a dialog for renaming a group conversation and changing its avatar. onCreateDialog
 * restores the photo URI and conversation from saved state, draws the current avatar, pre-fills
 * the name and wires the save, cancel and avatar buttons. The avatar button opens a chooser whose
 * items start the camera, the gallery or a GIF search, asking for permissions through
 * EasyPermissions first; onPermissionsGranted starts the same action by item index. Results come
 * back through onActivityResult to updateGroupAvatar, which passes the URI on or caches it as a
 * JPEG via Picasso, and updateGroupAvatarUri stores it and redraws. The conversation must be set
 * with setConversation or restored by id before onCreateDialog runs, because the avatar and name
 * setup read it.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Conversation;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class GroupEditFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {


    /**
     * Built in onCreateDialog and dismissed by both the save and the cancel buttons.
     */
    private Dialog dialog;

    /**
     * Visible only while the name field holds text, so an empty topic can never be submitted;
     * toggled by the watcher and by fillGroupNameEditText.
     */
    private TextView saveView;

    private TextView cancelView;

    /**
     * The group being edited; set through setConversation or looked up again by its saved id, and
     * its avatar URL is changed in place by updateGroupAvatarUri.
     */
    private Conversation conversation;

    /**
     * Created in onCreate, attached in onCreateDialog and removed in onDestroy.
     */
    private TextWatcher groupNameEditTextWatcher;

    private EditText groupNameEditText;

    private ImageView avatarImageView;

    private ImageView updateAvatarView;

    /**
     * Output URI returned when the camera is started; kept in saved state so it survives
     * recreation while the camera is open, then read and cleared on the REQUEST_TAKE_PHOTO result.
     */
    private Uri photoUri;

    public static String TAG = "GroupEditFragment";

    /**
     * Bundle keys are prefixed with the class's simple name to keep them apart from other entries
     * in the same state bundle.
     */
    private static final String STATE_PHOTO_URI = GroupEditFragment.class.getSimpleName() + ".STATE_PHOTO_URI";

    private static final String STATE_CONVERSATION_ID = GroupEditFragment.class.getSimpleName() + ".STATE_CONVERSATION_ID";

    /**
     * Distinct request codes let onActivityResult tell which picker returned; the KITKAT gallery
     * code is used on API 19 and later.
     */
    private static final int REQUEST_SELECT_PHOTO = 1347;
    private static final int REQUEST_TAKE_PHOTO = 1348;
    private final static int REQUEST_SELECT_PHOTO_KITKAT = 1349;
    private final static int REQUEST_SELECT_GIF = 1350;

    private GartaBexAPI gartaBexAPI;

    /**
     * Picasso keeps only a weak reference to a Target, so each pending download target is held
     * here until onBitmapLoaded or onBitmapFailed removes it.
     */
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();

    public static GroupEditFragment newInstance() {
        return new GroupEditFragment();
    }

    /**
     * A null argument is logged and ignored, leaving any earlier conversation in place.
     */
    public void setConversation(Conversation conversation) {
        if (conversation != null) {
            this.conversation = conversation;
        } else {
            Logger.debug(TAG, "setConversation -- conversation is null");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The watcher only toggles the save button; for example, deleting the last character gives
        // length 0 and hides it.
        groupNameEditTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    saveView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                    // row does not shift.
                    saveView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fetched from the application object each time the dialog is built; the cast assumes the
        // application class is GartaBexApplication.
        gartaBexAPI = ((GartaBexApplication) getContext().getApplicationContext())
                .getGartaBexAPI();

        // On recreation the photo URI is restored only if not already set, and the conversation is
        // reloaded by id only when setConversation was not called again and an id was saved.
        if (savedInstanceState != null) {
            if (photoUri == null) {
                photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
            }
            if (conversation == null && savedInstanceState.containsKey(STATE_CONVERSATION_ID)) {
                String conversationId = savedInstanceState.getString(STATE_CONVERSATION_ID);
                if (!TextUtils.isEmpty(conversationId) && gartaBexAPI != null) {
                    conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);
                }
            }
        }

        dialog = new Dialog(getContext());
        // The no-title feature must be requested before setContentView, as Android rejects window
        // features after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_group_edit);

        groupNameEditText = (EditText) dialog.findViewById(R.id.group_name_edit_Text);
        avatarImageView = (ImageView) dialog.findViewById(R.id.contactAvatar);
        saveView = (TextView) dialog.findViewById(R.id.save_text_view);

        // Both helpers use avatarImageView, groupNameEditText and saveView, so the views must be
        // looked up first.
        buildAvatarImageView();

        fillGroupNameEditText();

        updateAvatarView = (ImageView) dialog.findViewById(R.id.update_group_avatar_image_view);

        updateAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseDialog();
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty name nothing happens and the dialog stays open; otherwise the
                // topic is set when both the API and conversation exist, a "name" analytics event
                // is logged, and the dialog closes.
                String newConversationTitle = groupNameEditText.getText().toString();
                Logger.debug(TAG, "saveView.setOnClickListener newConversationTitle: " + newConversationTitle);
                if (!TextUtils.isEmpty(newConversationTitle)) {
                    if (gartaBexAPI != null && conversation != null) {
                        gartaBexAPI.getMessageService().setTopic(conversation, newConversationTitle);
                    }
                    if (gartaBexAPI != null && gartaBexAPI.getNpAnalyticsManager() != null
                            && gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper() != null) {
                        HashMap<String, String> extraParams = new HashMap<>();
                        extraParams.put("note", "name");
                         gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("groupMMSCustomization", extraParams);

                            //add analytics group mms name customization
                    }

                    dialog.dismiss();
                }
            }
        });

        cancelView = (TextView) dialog.findViewById(R.id.cancel_text_view);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Attached after fillGroupNameEditText, so pre-filling does not fire it; that method sets
        // the save button's visibility directly instead.
        groupNameEditText.addTextChangedListener(groupNameEditTextWatcher);

        return dialog;
    }

    /**
     * Draws the group avatar. With members, the fallback drawable shows the member count, e.g.
     * three contact methods give "3", in a colour seeded by the conversation id; a stored avatar
     * URL is loaded over that drawable by the image loader at the message_list_avatar size.
     * Without members, it shows the first letter of the group title, or '?' when the title is null
     * or empty.
     */
    private void buildAvatarImageView() {
        CharacterDrawable d = null;

        if (conversation != null && conversation.getContactMethods() != null && conversation.getContactMethods().size() > 0) {
            d = new CharacterDrawable(getContext(), String.valueOf(conversation.getContactMethods().size()), UIUtils.getRandomColor(getContext(), conversation.getId()), true);

            if (TextUtils.isEmpty(conversation.getGroupConversationAvatarUrl())) {
                avatarImageView.setImageDrawable(d);
            } else {
                List<String> strings = new ArrayList<>();
                Logger.debug(TAG, "buildAvatarImageView() conversation, topic: " + conversation.getTopic() + ", conversation.getGroupConversationAvatarUrl(): " + conversation.getGroupConversationAvatarUrl());
                strings.add(conversation.getGroupConversationAvatarUrl());
                // Skips the load when the view's tag already equals the avatar URL.
                if (avatarImageView.getTag() == null || !avatarImageView.getTag().equals(conversation.getGroupConversationAvatarUrl())) {
                    gartaBexAPI.getImageLoaderService().getAvatar(strings, d, avatarImageView, (int) getResources().getDimension(R.dimen.message_list_avatar), (int) getResources().getDimension(R.dimen.message_list_avatar));
                }
            }
        } else {
            String unknownText = getString(R.string.unknown_contact);
            String title = TextUtil.getGroupConversationTitle(conversation, unknownText, gartaBexAPI);
            // Default when the title is null or empty.
            char title_char = '?';
            if (title != null && title.length() > 0) {
                title_char = title.charAt(0);
            }
            // Colour is seeded by the conversation id, or by the shown character when there is no
            // conversation, so the same group keeps the same colour.
            d = new CharacterDrawable(getContext(), String.valueOf(title_char), UIUtils.getRandomColor(getContext(), conversation != null ? conversation.getId() : String.valueOf(title_char)), true);
            avatarImageView.setImageDrawable(d);
        }
    }

    /**
     * Pre-fills the name only when the stored topic was changed from the default built from the
     * recipients. For example, with default "Ann, Bob", a stored "ann, bob" leaves the field empty
     * since case is ignored, while "Team" is filled in with the cursor at its end.
     */
    private void fillGroupNameEditText() {
        if (conversation != null) {

            String groupMMSTopic = "";

            if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getGroupMMSWrapper() != null && conversation.getContactMethods() != null && conversation.getContactMethods().size() > 0) {
                groupMMSTopic = gartaBexAPI.getGroupMMSWrapper().getGroupMMSTopicFromRecipients(gartaBexAPI.getUserService(), conversation.getContactMethods());
            }

            //only pre-fill the groupname if the topic has been edited
            if (!TextUtils.isEmpty(conversation.getTopic()) && !TextUtils.isEmpty(groupMMSTopic) && !conversation.getTopic().equalsIgnoreCase(groupMMSTopic)) {
                groupNameEditText.setText(conversation.getTopic());
                groupNameEditText.setSelection(groupNameEditText.getText().length());
            }
        }

        // Runs whether or not the field was filled, so the save button starts in the right state.
        if (groupNameEditText.getText().length() > 0) {
            saveView.setVisibility(View.VISIBLE);
        } else {
            saveView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The photo URI is saved even when null; the conversation id is written only when present,
        // which the containsKey check on restore relies on.
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PHOTO_URI, photoUri);
        if (conversation != null) {
            outState.putString(STATE_CONVERSATION_ID, conversation.getId());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");
        // Camera result: the image was written to photoUri, so that field must have survived; it
        // is cleared before use so a later result cannot reuse it. Without it a failure toast is
        // shown.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            if (photoUri != null) {
                Uri uri = photoUri;
                photoUri = null;
                MediaUtil.notifyImageCaptured(getActivity(), uri);
                Logger.debug(TAG, "requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK, uri: " + uri + ", uri.toString()" + uri.toString());
                updateGroupAvatar(uri);
            } else {
                Logger.debug(TAG, "Failed to take photo.");
                Toast.makeText(getActivity(), getActivity().getString(R.string.txt_picture_uploading_failed), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            // Pre-KitKat gallery result, carried in the intent's data URI.
            if (data != null && data.getData() != null) {
                Uri selectedPhotoLocation = data.getData();
                Logger.debug(TAG, "requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK, selectedPhotoLocation: " + selectedPhotoLocation + ", selectedPhotoLocation.toString(): " + selectedPhotoLocation.toString());
                updateGroupAvatar(selectedPhotoLocation);
            } else {
                Logger.debug(TAG, "Failed to select photo.");
                Toast.makeText(getActivity(), getActivity().getString(R.string.txt_picture_uploading_failed), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO_KITKAT && resultCode == Activity.RESULT_OK) {
            // KitKat gallery result: both non-null branches pass the same URI to
            // updateGroupAvatar, where URIs flagged by isGooglePhotosUri are stored as they are.
            Uri originalUri = data.getData();
            if (originalUri != null && MediaUtil.isGooglePhotosUri(originalUri)) {
                Logger.debug(TAG, "requestCode == REQUEST_SELECT_PHOTO_KITKAT && resultCode == Activity.RESULT_OK originalUri: " + originalUri + ", originalUri.toString():" + originalUri.toString() + " , MediaUtil.isGooglePhotosUri(originalUri): " + MediaUtil.isGooglePhotosUri(originalUri));
                updateGroupAvatar(originalUri);
            } else if (originalUri != null) {
                Uri selectedPhotoLocation = data.getData();
                Logger.debug(TAG, "requestCode == REQUEST_SELECT_PHOTO_KITKAT && resultCode == Activity.RESULT_OK selectedPhotoLocation: " + selectedPhotoLocation + ", selectedPhotoLocation.toString():" + selectedPhotoLocation.toString());
                updateGroupAvatar(selectedPhotoLocation);
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_SELECT_GIF && resultCode == Activity.RESULT_OK) {
            // GIF result: the first non-null rendition URL is taken, checking the 1 MB, then 2 MB,
            // then 5 MB variant.
            Gfycat gfycat = data.getExtras().getParcelable("gfycat");
            if (gfycat != null) {
                Uri originalUri = null;
                if (gfycat.getGif1mbUrl() != null) {
                    originalUri = Uri.parse(gfycat.getGif1mbUrl());
                } else if (gfycat.getGif2mbUrl() != null) {
                    originalUri = Uri.parse(gfycat.getGif2mbUrl());
                } else if (gfycat.getGif5mbUrl() != null) {
                    originalUri = Uri.parse(gfycat.getGif5mbUrl());
                }
                Logger.debug(TAG, "requestCode == REQUEST_SELECT_GIF && resultCode == Activity.RESULT_OK, originalUri: " + originalUri + ", originalUri.toString(): " + originalUri.toString());
                updateGroupAvatar(originalUri);
            }
        }
        // The base class is called after handling so its own result handling still runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * URIs flagged by MediaUtil.isGooglePhotosUri are stored directly as strings. Others are
     * downloaded by Picasso into a bitmap, written as a quality-100 JPEG into a new file in the
     * app cache directory, and that file's URI is stored instead.
     */
    private void updateGroupAvatar(final Uri uri) {
        Logger.debug(TAG, "updateGroupAvatar, gartaBexAPI: " + gartaBexAPI);
        if (uri == null || MediaUtil.isGooglePhotosUri(uri)) {
            updateGroupAvatarUri(uri.toString());
        } else {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Removed first, since the target is no longer needed once Picasso calls back.
                    protectedFromGarbageCollectorTargets.remove(this);
                    String imageFileName = MediaUtil.createImageFileName();
                    OutputStream out = null;

                    try {
                        // The file name comes from MediaUtil.createImageFileName, placed in the
                        // cache directory.
                        File file = new File(getContext().getCacheDir(), imageFileName);

                        out = new FileOutputStream(file);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        // Reached only after compress returns; any exception is logged and the
                        // avatar is left unchanged.
                        updateGroupAvatarUri(Uri.fromFile(file).toString());
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    } finally {
                        // The stream is closed in finally whether writing succeeded or not.
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // On failure the target is released and the avatar stays as it was.
                    protectedFromGarbageCollectorTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // Added before the load starts so the target stays reachable for the whole download.
            protectedFromGarbageCollectorTargets.add(target);

            // Picasso delivers onBitmapLoaded or onBitmapFailed to the target once the load
            // finishes.
            Picasso
                    .with(getContext())
                    .load(uri)
                    .into(target);
        }
    }

    /**
     * Saves the new avatar through the message service, then updates the local conversation only
     * when the URI is non-empty and differs ignoring case, so buildAvatarImageView draws the new
     * image; finally logs a "pic" analytics event. The cast assumes the conversation is a
     * ConversationImpl.
     */
    private void updateGroupAvatarUri(String avatarUri) {
        Logger.debug(TAG, "updateGroupAvatar, gartaBexAPI: " + gartaBexAPI);
        if (gartaBexAPI != null) {
            if (gartaBexAPI.getMessageService() != null) {
                gartaBexAPI.getMessageService().updateGroupConversationAvatarUrl(conversation, avatarUri);
            }

            if (!TextUtils.isEmpty(avatarUri) && !avatarUri.equalsIgnoreCase(conversation.getGroupConversationAvatarUrl())) {
                ((ConversationImpl) conversation).setGroupConversationAvatarUrl(avatarUri);
            }


            // Redraw runs after the local URL changes, so the image loader sees the new URL.
            buildAvatarImageView();
            if (gartaBexAPI.getNpAnalyticsManager() != null && gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper() != null) {
                HashMap<String, String> extraParams = new HashMap<>();
                extraParams.put("note", "pic");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("groupMMSCustomization", extraParams);
            }

        }
    }

    /**
     * Without a network connection only an alert is shown. Otherwise a chooser is built from
     * profile_photo_array, and each item index doubles as the permission request code so
     * onPermissionsGranted can start the same action.
     */
    private void showChooseDialog() {
        Logger.debug(TAG, "showChooseDialog(), getActivity(): " + getActivity());

        if (!((BaseActivity) getActivity()).getNetworkState()) {
            // no data or wifi, show alert in case task cannot be completed
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_no_connection));
            builder.setMessage(getString(R.string.error_no_connection_body));
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.edit_profile_photo).
                    setItems(R.array.profile_photo_array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int permsRequestCode) {
                            // Index 0 starts the camera, 1 the gallery and 2 the GIF search; each
                            // first checks its permission and otherwise requests it with the index
                            // as code.
                            switch (permsRequestCode) {
                                case 0:
                                    if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CAPTURE_PICTURE)) {
                                        Logger.debug(TAG, "MediaUtil.startImageCaptureActivity getActivity(): " + getActivity());
                                        photoUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, MediaUtil.createImageFileName());
                                        return;
                                    }
                                    EasyPermissions.requestPermissions(GroupEditFragment.this, null, permsRequestCode, PermissionsUtil.CAPTURE_PICTURE);
                                    return;
                                case 1:
                                    if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                                        // The gallery request code follows the platform version so
                                        // the result is routed to the matching branch in
                                        // onActivityResult.
                                        MediaUtil.startImagePickFromGalleryActivity(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? REQUEST_SELECT_PHOTO : REQUEST_SELECT_PHOTO_KITKAT);
                                        return;
                                    }
                                    EasyPermissions.requestPermissions(GroupEditFragment.this, null, permsRequestCode, PermissionsUtil.SIMPLE_STORAGE);
                                    return;
                                case 2:
                                    if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                                        Intent findIntent = new Intent(getActivity().getApplicationContext(), FindGifsActivity.class);
                                        // Started from the hosting activity rather than the
                                        // fragment.
                                        getActivity().startActivityForResult(findIntent, REQUEST_SELECT_GIF);
                                        return;
                                    }
                                    EasyPermissions.requestPermissions(GroupEditFragment.this, null, permsRequestCode, PermissionsUtil.SIMPLE_STORAGE);
                                    return;
                                default:
                                    return;
                            }
                        }
                    });

            // On low-end devices or with no mobile data, the item list is replaced by the first
            // two entries, dropping the GIF option; for example, a three-entry array leaves only
            // camera and gallery. This second setItems call replaces the listener set above.
            if (GeneralUtil.isLowEndDevice(getActivity()) || MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.NO_DATA) {
                builder.setItems(Arrays.copyOf(getResources().getStringArray(R.array.profile_photo_array), 2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int permsRequestCode) {
                        switch (permsRequestCode) {
                            case 0:
                                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CAPTURE_PICTURE)) {
                                    photoUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, MediaUtil.createImageFileName());
                                } else {
                                    EasyPermissions.requestPermissions(GroupEditFragment.this, null, permsRequestCode, PermissionsUtil.CAPTURE_PICTURE);
                                }
                                return;
                            case 1:
                                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                                    MediaUtil.startImagePickFromGalleryActivity(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? REQUEST_SELECT_PHOTO : REQUEST_SELECT_PHOTO_KITKAT);
                                } else {
                                    EasyPermissions.requestPermissions(GroupEditFragment.this, null, permsRequestCode, PermissionsUtil.SIMPLE_STORAGE);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                });
            }

            // show the profile photo dialog 
            AlertDialog dialog = builder.create();
            // Shows the chooser with whichever item list and listener were set last.
            dialog.show();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the watcher created in onCreate.
        groupNameEditText.removeTextChangedListener(groupNameEditTextWatcher);

    }

    /**
     * EasyPermissions reads the grant results and calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The request code is the chooser index: 0 starts the camera and stores photoUri, 1 the
     * gallery, 2 the GIF search, matching the chooser's actions.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 0:
                photoUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, MediaUtil.createImageFileName());
                return;
            case 1:
                MediaUtil.startImagePickFromGalleryActivity(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? REQUEST_SELECT_PHOTO : REQUEST_SELECT_PHOTO_KITKAT);
                return;
            case 2:
                Intent findIntent = new Intent(getActivity().getApplicationContext(), FindGifsActivity.class);
                getActivity().startActivityForResult(findIntent, REQUEST_SELECT_GIF);
                return;
            default:
                return;
        }
    }

    /**
     * A denial takes no action; the chooser has already closed, so the user must open it again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }
}
