/*
 * Shows a paged grid of media actions (take a photo or video, pick one from the library, send a
 * GIF, a sticker or a voice note) and hands each result back to the host through
 * MultiMediaMenuInterface. onCreateView builds the item list, filtered by API level and device or
 * account checks, and splits it into pages of six for a FragmentStatePagerAdapter. A tap reaches
 * onMultiMediaItemSelected, which either acts at once or asks for runtime permissions using the
 * item id as request code, so that onPermissionsGranted can replay the same action. Picker and
 * camera results come back through onActivityResult, keyed by the REQUEST_* codes. A photo capture
 * depends on openCamera storing the target URI in multiMediaUrl before the result arrives, and
 * that field survives recreation through the instance state bundle.
 */
package com.gartabex.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.gartabex.android.R;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.interfaces.MultiMediaItemInterface;
import com.gartabex.android.interfaces.MultiMediaMenuInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.util.AudioUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.video.VideoTrimmerDialogFragment;
import com.gartabex.android.view.CirclePageIndicator;
import com.gartabex.android.view.MultiMediaGridItem;
import com.gartabex.util.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import pub.devrel.easypermissions.EasyPermissions;

public class MultiMediaMenuFragment extends BaseFragment implements GartaBexCustomDialogFragmentInterface, MultiMediaItemInterface,
        EasyPermissions.PermissionCallbacks {
    public static final String TAG = "MultiMediaMenuFragment";

    /**
     * Set in onAttach from the host activity or the parent fragment, and every selected picture,
     * video, GIF, sticker or voice-note action is reported through it.
     */
    MultiMediaMenuInterface parent;
    private View view;

    /**
     * These ids tag the grid items and also serve as EasyPermissions request codes, so
     * onPermissionsGranted can map a grant back to the action that asked for it. They must stay
     * distinct from one another.
     */
    private static final int ID_TAKE_PHOTO = 1985;
    private static final int ID_TAKE_VIDEO = 1986;
    private static final int ID_ATTACH_PHOTO = 1987;
    private static final int ID_ATTACH_VIDEO = 1988;
    private static final int ID_SEND_GIF = 1989;
    private static final int ID_SEND_STICKER = 1990;
    private static final int ID_SEND_AUDIO = 1991;

    /**
     * Request codes for the picker and camera activities. The pre-KitKat and KitKat variants let
     * onActivityResult choose a different handling path for the same kind of pick.
     */
    private static final int REQUEST_SELECT_PHOTO = 1337;
    private static final int REQUEST_SELECT_PHOTO_KITKAT = 1339;
    private static final int REQUEST_TAKE_PHOTO = 1338;

    private static final int REQUEST_TAKE_VIDEO = 1340;
    private static final int REQUEST_SELECT_VIDEO = 1341;
    private static final int REQUEST_SELECT_VIDEO_KITKAT = 1342;

    private static final int REQUEST_SELECT_GIF = 1343;
    private static final int REQUEST_SELECT_STICKER = 1344;

    private ViewPager menuItemViewPager;
    private CirclePageIndicator mIndicator;
    private ArrayList<MultiMediaGridItem> multiMediaGridItems;
    /**
     * The int id is passed into the custom dialog, while the tag is used to build, show and
     * dismiss it.
     */
    private static final int DIALOG_GIF_WARNING = 2674;
    private static final String DIALOG_GIF_WARNING_TAG = "com.android.gartabex.DIALOG_GIF_WARNING_TAG";

    /**
     * Picasso keeps only weak references to Targets, so each pending load is held here until its
     * onBitmapLoaded or onBitmapFailed callback removes it. Without this, the anonymous target
     * could be collected before the image arrives.
     */
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();

    /**
     * this URL is used to save the URL for MMS related items that are obtained via an intent to get them from another app.
     */
    public Uri multiMediaUrl;

    /**
     * Builds one page fragment per sublist of grid items. setPaginatedMultiMediaItemList must be
     * called before the adapter is attached, because getCount dereferences the list.
     */
    private class MultiMediaPageGridAdapter extends FragmentStatePagerAdapter {

        ArrayList<ArrayList<MultiMediaGridItem>> paginatedMultiMediaItemList;

        public MultiMediaPageGridAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment receives only its own sublist of at most six items.
            return DummyMultiMediaFragment.newInstance(paginatedMultiMediaItemList.get(position));
        }

        @Override
        public int getCount() {
            return paginatedMultiMediaItemList.size();
        }

        public void setPaginatedMultiMediaItemList(ArrayList<ArrayList<MultiMediaGridItem>> paginatedMultiMediaItemList) {
            this.paginatedMultiMediaItemList = paginatedMultiMediaItemList;
        }

        public ArrayList<ArrayList<MultiMediaGridItem>> getPaginatedMultiMediaItemList() {
            return paginatedMultiMediaItemList;
        }
    }

    /**
     * Navigates the user to the Giphy search page.
     */
    private void navigateToGiphy() {
        // Started through the host activity, so the result goes to the activity's onActivityResult
        // and reaches this fragment only if the activity passes it on.
        Intent i = new Intent(getActivity(), FindGifsActivity.class);
        getActivity().startActivityForResult(i, REQUEST_SELECT_GIF);
        // Closes the menu in the host, then logs a "sendGifTapped" event with screenname "gif".
        parent.onOptionMenuSelected();
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("screenname", "gif");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendGifTapped", properties);
    }

    public static MultiMediaMenuFragment getInstance() {
        return new MultiMediaMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity is checked before the parent fragment. If neither implements the
        // interface, attaching fails with ClassCastException, so parent is never left null after a
        // successful attach.
        if (activity instanceof MultiMediaMenuInterface) {
            parent = (MultiMediaMenuInterface) activity;
        } else if (getParentFragment() instanceof MultiMediaMenuInterface) {
            parent = (MultiMediaMenuInterface) getParentFragment();
        } else {
            throw new ClassCastException("The parent of this fragment has to impelement the MultiMediaMenuInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera URI saved in onSaveInstanceState. This lets a photo taken
        // while the fragment was recreated still be delivered by the REQUEST_TAKE_PHOTO branches.
        if (savedInstanceState != null && savedInstanceState.getParcelable("multiMediaUrl") != null) {
            multiMediaUrl = savedInstanceState.getParcelable("multiMediaUrl");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public MultiMediaMenuFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_multimedia_selector, container, false);

        // Views must be bound first, because setUpGridView uses menuItemViewPager and mIndicator.
        bindUiElements(view);
        setUpGridView();

        return view;
    }

    private void setUpGridView() {

        // List order is grid order. The first three items are always added, so there is always at
        // least one page.
        multiMediaGridItems = new ArrayList<MultiMediaGridItem>();

        MultiMediaGridItem takePictureItem = new MultiMediaGridItem(getString(R.string.take_photo), R.drawable.ic_media_take_picture,
                ID_TAKE_PHOTO);
        multiMediaGridItems.add(takePictureItem);

        MultiMediaGridItem takeVideoItem = new MultiMediaGridItem(getString(R.string.take_video), R.drawable.ic_media_take_picture,
                ID_TAKE_VIDEO);
        multiMediaGridItems.add(takeVideoItem);

        MultiMediaGridItem attachPictureItem = new MultiMediaGridItem(getString(R.string.choose_picture_from_library), R.drawable.ic_media_select_photo,
                ID_ATTACH_PHOTO);
        multiMediaGridItems.add(attachPictureItem);

        // Library video picking is offered only from JELLY_BEAN_MR2 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MultiMediaGridItem attachVideoItem = new MultiMediaGridItem(getString(R.string.choose_video_from_library), R.drawable.ic_media_select_photo,
                    ID_ATTACH_VIDEO);
            multiMediaGridItems.add(attachVideoItem);
        }

        // The GIF item appears only on devices GeneralUtil does not flag as low-end, and only when
        // the MVNO status is not NO_DATA.
        if (!GeneralUtil.isLowEndDevice(getActivity()) && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
            MultiMediaGridItem sendGifItem= new MultiMediaGridItem(getString(R.string.send_gif), R.drawable.ic_media_send_gif,
                    ID_SEND_GIF);
            multiMediaGridItems.add(sendGifItem);
        }

        if (gartaBexAPI.getStickerStoreService().doesUserOwnStickerPacks()) {
            MultiMediaGridItem sendStickerItem = new MultiMediaGridItem(getString(R.string.sticker_message), R.drawable.ic_media_send_sticker,
                    ID_SEND_STICKER);
            multiMediaGridItems.add(sendStickerItem);
        }

        if (AudioUtils.isRecordingSupported(getActivity())) {

            MultiMediaGridItem sendAudioItem = new MultiMediaGridItem(getString(R.string.voice_message),
                    R.drawable.ic_send_voicenote, ID_SEND_AUDIO);
            multiMediaGridItems.add(sendAudioItem);
        }

        // Six items per page. With all seven items this gives two pages (6 + 1) and the indicator
        // is shown. With five items there is one page and the indicator is hidden.
        ArrayList<ArrayList<MultiMediaGridItem>> paginatedMultiMediaItemList = split(multiMediaGridItems, 6);

        // The child fragment manager is used because the page fragments live inside this fragment.
        MultiMediaPageGridAdapter multiMediaPageGridAdapter = new MultiMediaPageGridAdapter(getChildFragmentManager());
        multiMediaPageGridAdapter.setPaginatedMultiMediaItemList(paginatedMultiMediaItemList);
        menuItemViewPager.setAdapter(multiMediaPageGridAdapter);
        mIndicator.setViewPager(menuItemViewPager);

        if (paginatedMultiMediaItemList.size() > 1) {
            mIndicator.setVisibility(View.VISIBLE);
        } else {
            mIndicator.setVisibility(View.GONE);
        }

    }

    /**
     * This method splits the list into pages of pageSize items each.
     */
    private ArrayList<ArrayList<MultiMediaGridItem>> split(ArrayList<MultiMediaGridItem> multiMediaIconList, int pageSize) {
        // An empty input yields no pages. pageSize must be positive, since it is used as a
        // divisor. It is only ever called with 6.
        if (multiMediaIconList.isEmpty()) {
            return new ArrayList<ArrayList<MultiMediaGridItem>>();
        }

        int size = multiMediaIconList.size();
        // Ceiling division. Size 7 with pageSize 6 gives 1 + 1 = 2 pages, and size 12 gives
        // exactly 2.
        int pages = (size / pageSize) + (size % pageSize == 0 ? 0 : 1);
        ArrayList<ArrayList<MultiMediaGridItem>> result = new ArrayList<ArrayList<MultiMediaGridItem>>(pages);

        for (int pageNumber = 0; pageNumber < pages; pageNumber++) {
            int start = pageNumber * pageSize;
            int end = start + pageSize;

            // Clamps the last page. For page 1 of 7 items, start is 6 and end drops from 12 to 7.
            if (end >= multiMediaIconList.size()) {
                end = multiMediaIconList.size();
            }

            // subList is only a view of the source list, so each page is copied into its own
            // ArrayList.
            result.add(new ArrayList<MultiMediaGridItem>(multiMediaIconList.subList(start, end)));
        }

        return result;
    }

    private void bindUiElements(View view) {
        menuItemViewPager = (ViewPager) view.findViewById(R.id.multimedia_menu_viewPager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Nothing is handled if the view was never created. Posting defers the work to the UI
        // thread, after the current callback returns.
        if (menuItemViewPager != null) {

            menuItemViewPager.post(new Runnable() {

                @Override
                public void run() {
                    // This branch needs both RESULT_OK and non-null data. Camera captures that
                    // return no intent fall through to the fallback branches further down.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // Pre-KitKat library picks pass the returned URI string straight to the
                        // host.
                        if (requestCode == REQUEST_SELECT_PHOTO) {
                            Uri pictureUri = data.getData();

                            if (pictureUri != null) {
                                parent.onPictureSelected(pictureUri.toString());
                            }

                        } else if (requestCode == REQUEST_SELECT_PHOTO_KITKAT) {
                            Uri uri = data.getData();

                            // For URIs that MediaUtil.isGooglePhotosUri accepts, the content
                            // resolver's MIME type decides between picture and video. Videos are
                            // reported by resolved file path as "video/mp4". Other non-null URIs
                            // are decoded and copied to a cache file instead.
                            if (uri != null && MediaUtil.isGooglePhotosUri(uri)) {
                                String picturePath = MediaUtil.getPath(getActivity().getApplicationContext(), uri);

                                String type = getActivity().getContentResolver().getType(uri);

                                if (type != null && type.startsWith("image/")) {
                                    parent.onPictureSelected(uri.toString());

                                } else if (type != null && type.startsWith("video/")) {
                                    parent.onVideoSelected(picturePath, "video/mp4", "");
                                }
                            } else if (uri != null) {

                                copyUriContentToFile(uri);
                            } else {
                                Toast.makeText(getActivity(), "Can not load the picture", Toast.LENGTH_SHORT).show();
                            }
                            // Keep read access to the selected content.
                            try {
                                // The mask keeps only the read-grant bit from the returned intent.
                                // Any exception from taking the persistable grant is printed and
                                // the selection still goes ahead.
                                final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                                getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else if (requestCode == REQUEST_SELECT_VIDEO || requestCode == REQUEST_SELECT_VIDEO_KITKAT) {
                            //If the fragment is not attached to parent, the manager might be null.
                            if (getFragmentManager() != null) {
                                // The trimmer dialog decides the final clip. The path it confirms
                                // is delivered on the main thread to the host as "video/mp4".
                                VideoTrimmerDialogFragment dialogFragment = VideoTrimmerDialogFragment.newInstance(data.getData());
                                dialogFragment.show(getFragmentManager(), TAG);
                                dialogFragment.getVideoConfirmObservable().observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext(path -> parent.onVideoSelected(path, "video/mp4", ""))
                                        .subscribe();
                            }

                        } else if (requestCode == REQUEST_SELECT_GIF) {
                                // The GIF picker returns a Gfycat parcelable under the "gfycat"
                                // extra, and only its getGif1mbUrl value is forwarded.
                                Gfycat gfycat = data.getExtras().getParcelable("gfycat");
                                parent.onGifSelected(gfycat.getGif1mbUrl());

                        } else if (requestCode == REQUEST_SELECT_STICKER) {
                            // do nothing

                        } else if (requestCode == REQUEST_TAKE_PHOTO) {
                            // The photo URI comes from multiMediaUrl, set in openCamera, not from
                            // the intent. It is cleared before use so a later result cannot
                            // deliver the same URI again.
                            final Uri mmsImageUri = multiMediaUrl;
                            multiMediaUrl = null;
                            if (mmsImageUri != null) {
                                MediaUtil.notifyImageCaptured(getActivity(), mmsImageUri);
                                parent.onPictureSelected(mmsImageUri.toString());
                            }
                        } else if (requestCode == REQUEST_TAKE_VIDEO) {
                            // The captured video's URI is read from this extra. Only its file path
                            // is passed on, after MediaUtil is notified of the capture.
                            Uri videoUri = data.getParcelableExtra("com.gartabex.android.camera.EXTRA_VIDEO_URI");

                            multiMediaUrl = null;

                            if (videoUri != null) {
                                MediaUtil.notifyVideoCaptured(getActivity(), videoUri);
                                parent.onVideoSelected(videoUri.getPath(), "video/mp4", "");
                            }
                        }
                    } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
                        final Uri photoUri = multiMediaUrl;
                        multiMediaUrl = null;
                        if (photoUri != null) {
                            MediaUtil.notifyImageCaptured(getActivity(), photoUri);
                            parent.onPictureSelected(photoUri.toString());
                        }
                    } else if (requestCode == REQUEST_TAKE_VIDEO && resultCode == Activity.RESULT_OK) {
                        final Uri videoUri = multiMediaUrl;
                        multiMediaUrl = null;

                        if (videoUri != null) {
                            parent.onVideoSelected(videoUri.getPath(), "video/mp4", "");
                        }
                    }
                }
            });
        }
    }

    /**
     * Decodes the URI with Picasso, writes the bitmap as a quality-100 JPEG into the app cache dir
     * under a MediaUtil-generated name, and reports the resulting file URI to the host. Each
     * callback first drops its target from the protected set so the set does not grow. Any failure
     * while writing is logged and the host is not called.
     */
    final void copyUriContentToFile(final Uri uri) {

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                protectedFromGarbageCollectorTargets.remove(this);
                String fileName = MediaUtil.createImageFileName();

                OutputStream out = null;
                try {
                    File file = new File(getContext().getCacheDir(), fileName);
                    out = new FileOutputStream(file);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    parent.onPictureSelected(Uri.fromFile(file).toString());

                } catch (Exception ex) {
                    Logger.error(TAG, ex);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                protectedFromGarbageCollectorTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };

        // Added before load starts, so the target is already strongly held when Picasso keeps its
        // weak reference.
        protectedFromGarbageCollectorTargets.add(target);
        Picasso.with(getContext()).load(uri).into(target);
    }
    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Tags are compared ignoring case, and other tags go to BaseFragment. Building this dialog
        // also stores the opt-in flag for the current persona, so later GIF taps skip straight to
        // the permission check.
        if(tag.equalsIgnoreCase(DIALOG_GIF_WARNING_TAG)){
            com.gartabex.data.Persona userId = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
            gartaBexAPI.getStorage().saveHasBeenGifOptIn(userId, true);
            return GartaBexCustomDialogFragment.newInstance(DIALOG_GIF_WARNING, getResources().getString(R.string.dialog_gif_warning), getResources().getString(R.string.dialog_title_gif_warning),
                    getResources().getString(R.string.btn_back),getResources().getString(R.string.btn_ok),true);

        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int id) {
        // Confirming the warning moves on to the storage check and then the GIF picker. Back and
        // cancel only dismiss it.
        dismissDialog(DIALOG_GIF_WARNING_TAG);
        checkGiphyPermissions();
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int id) {
        dismissDialog(DIALOG_GIF_WARNING_TAG);
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment dialog, int id) {
        dismissDialog(DIALOG_GIF_WARNING_TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera URI, which may be null, for onCreate to restore.
        outState.putParcelable("multiMediaUrl", multiMediaUrl);
    }

    @Override
    public void onMultiMediaItemSelected(int selectedItemId) {

        // Each case acts at once if its permissions are held. Otherwise it requests them with the
        // item id as request code, and onPermissionsGranted performs the same action after a
        // grant.
        switch (selectedItemId) {
            case ID_TAKE_PHOTO:
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CAPTURE_PICTURE)) {
                    openCamera();
                } else if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                    EasyPermissions.requestPermissions(this, null, ID_TAKE_PHOTO, Manifest.permission.CAMERA);
                } else {
                    EasyPermissions.requestPermissions(this, null, ID_TAKE_PHOTO, PermissionsUtil.CAPTURE_PICTURE);
                }
                break;

            case ID_TAKE_VIDEO:
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CAPTURE_VIDEO)) {
                    openVideoCamera();
                } else if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                    EasyPermissions.requestPermissions(this, null, ID_TAKE_VIDEO,
                            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
                } else {
                    EasyPermissions.requestPermissions(this, null, ID_TAKE_VIDEO, PermissionsUtil.CAPTURE_VIDEO);
                }
                break;

            case ID_ATTACH_PHOTO:
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                    attachPhoto();
                } else {
                    EasyPermissions.requestPermissions(this, null, ID_ATTACH_PHOTO, PermissionsUtil.SIMPLE_STORAGE);
                }
                break;

            case ID_ATTACH_VIDEO:
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                    attachVideo();
                } else {
                    EasyPermissions.requestPermissions(this, null, ID_ATTACH_VIDEO, PermissionsUtil.SIMPLE_STORAGE);
                }
                break;

            case ID_SEND_GIF:
                // The opt-in is tracked per current persona, so the warning dialog appears until
                // it has been built once for that persona.
                com.gartabex.data.Persona userId = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                if(!gartaBexAPI.getStorage().hasBeenGifOptIn(userId)){
                    showDialog(DIALOG_GIF_WARNING_TAG);
                }else{
                    checkGiphyPermissions();
                }
                break;

            case ID_SEND_STICKER:
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                    parent.onStickerMenuSelected();
                } else {
                    EasyPermissions.requestPermissions(this, null, ID_SEND_STICKER, PermissionsUtil.SIMPLE_STORAGE);
                }
                break;

            case ID_SEND_AUDIO:
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.VOICE_NOTE_PERMISSIONS)) {
                    recordVoiceNote();
                } else {
                    EasyPermissions.requestPermissions(this, null, ID_SEND_AUDIO, PermissionsUtil.VOICE_NOTE_PERMISSIONS);
                }
                break;

            default:
                break;
        }
    }

    private void attachPhoto() {
        // The API level picks the request code, and onActivityResult handles the two codes
        // differently. Below KitKat the plain code is used.
        int imageRequest = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? REQUEST_SELECT_PHOTO : REQUEST_SELECT_PHOTO_KITKAT;
        MediaUtil.startImagePickFromGalleryActivity(getActivity(), imageRequest);
        parent.onOptionMenuSelected();
    }

    private void attachVideo() {
        // Both video codes share one branch in onActivityResult, which opens the trimming dialog.
        int videoRequest = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? REQUEST_SELECT_VIDEO : REQUEST_SELECT_VIDEO_KITKAT;
        MediaUtil.startVideoPickFromGalleryActivity(getActivity(), videoRequest);
        parent.onOptionMenuSelected();
    }

    /**
     * Shared by the direct GIF path and the warning dialog's confirm button. Without storage
     * permission, ID_SEND_GIF is the request code, so a grant leads to navigateToGiphy.
     */
    private void checkGiphyPermissions() {
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
            navigateToGiphy();
        } else {
            EasyPermissions.requestPermissions(this, null, ID_SEND_GIF, PermissionsUtil.SIMPLE_STORAGE);
        }
    }

    public void openCamera() {
        String imageFileName = MediaUtil.createImageFileName();
        // The returned URI must be stored before the result arrives, because the
        // REQUEST_TAKE_PHOTO branches read it from multiMediaUrl rather than from the intent.
        Uri imageUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, imageFileName);
        multiMediaUrl = imageUri;
        parent.onOptionMenuSelected();
    }

    public void openVideoCamera() {
        // No URI is stored here. The data branch for REQUEST_TAKE_VIDEO reads the clip's URI from
        // the returned intent's extra.
        MediaUtil.startVideoCaptureActivity(getActivity(), REQUEST_TAKE_VIDEO);
        parent.onOptionMenuSelected();
    }

    private void recordVoiceNote() {
        //Tell the activity that the audio recording option has been tapped on
        parent.onVoiceNotesMenuSelected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment with the original request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code is the grid item id from onMultiMediaItemSelected or
        // checkGiphyPermissions. Each case repeats the action that was waiting on the permission.
        switch (requestCode) {
            case ID_TAKE_PHOTO:
                openCamera();
                break;

            case ID_TAKE_VIDEO:
                openVideoCamera();
                break;

            case ID_ATTACH_PHOTO:
                attachPhoto();
                break;

            case ID_ATTACH_VIDEO:
                attachVideo();
                break;

            case ID_SEND_STICKER:
                parent.onStickerMenuSelected();
                break;

            case ID_SEND_GIF:
                navigateToGiphy();
                break;

            case ID_SEND_AUDIO:
                recordVoiceNote();
                break;

            default:
                break;
        }
    }

    /**
     * A denial leaves the menu as it was, with no message and no retry.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
