/*
 * Shows the logged-in user's profile screen (name, user name, balance, an assigned number, email
 * and phone rows with their verification state, and the avatar) and lets the user replace the
 * avatar from the camera, the gallery or a GIF search. onCreateView builds the view once, and
 * displayPersonaValues redraws the data part again on resume and whenever the user service reports
 * a finished fetch, so it clears and refills the contact rows each time. The avatar moves through
 * the three states held in avatarState: a chosen image goes to uploadBitmap, the user service's
 * upload callbacks call setAvatar to download the result, and the image loader's callbacks set the
 * state back to done. Listeners are registered in onCreate and removed in onDestroy, and the
 * avatar state and pending camera URI are carried across recreation through the saved-instance
 * bundle.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.BlockListActivity;
import com.gartabex.android.activity.CheckEmailVerificationActivity;
import com.gartabex.android.activity.CheckPhoneVerificationActivity;
import com.gartabex.android.activity.EarningLedgerActivity;
import com.gartabex.android.activity.FindGifsActivity;
import com.gartabex.android.activity.FriendMatchingInfoActivity;
import com.gartabex.android.activity.SingleImageGalleryActivity;
import com.gartabex.android.activity.UpdateNameActivity;
import com.gartabex.android.activity.VerificationsActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CallbackScrollView;
import com.gartabex.android.view.FontableButton;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Matchable;
import com.gartabex.data.MessageContent;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.UserUtil;
import com.gartabex.util.Util;
import com.gartabex.util.Validator;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers itself as both image loader listener and user listener, so avatar and profile
 * callbacks from those services arrive on this instance, and implements the EasyPermissions
 * callbacks so permission results come back through onPermissionsGranted and onPermissionsDenied.
 */
public class UserProfileFragment extends BaseFragment
                                 implements ImageLoaderListener,
                                            UserListener,
                                            EasyPermissions.PermissionCallbacks {

    public static final String TAG = UserProfileFragment.class.getSimpleName();

    /**
     * Bundle keys are prefixed with the full class name so they cannot clash with other entries
     * written to the same saved-instance bundle.
     */
    private static final String TAG_DIALOG_PROGRESS = UserProfileFragment.class.getName() + ".TAG_DIALOG_PROGRESS";
    private static final String STATE_AVATAR = UserProfileFragment.class.getName() + ".STATE_AVATAR";
    private static final String STATE_PHOTO_URI = UserProfileFragment.class.getName() + ".STATE_PHOTO_URI";

    /**
     * Public dialog tag passed to showDialog when there is no network and matched again in
     * onCreateDialog.
     */
    public static final String NO_CONNECTIVITY_DIALOG_ID = "no_connectivity";

    /**
     * Dialog ids handed to GartaBexCustomDialogFragment.newInstance to pick which kind of dialog
     * it builds.
     */
    private static final int ID_DIALOG_PROGRESS = 1;
    private static final int ID_DIALOG_NO_CONNECTIVITY = 4;

    /**
     * Avatar states read by updateAvatarState: DONE shows the image and hides the progress bar,
     * while UPLOADING and DOWNLOADING hide the image and show the progress bar.
     */
    private static final int AVATAR_STATE_DONE = 1;
    private static final int AVATAR_STATE_UPLOADING = 2;
    private static final int AVATAR_STATE_DOWNLOADING = 3;

    /**
     * Request codes matched in onActivityResult; gallery picks use a separate code before and
     * after KitKat because their results are handled on different paths.
     */
    private static final int REQUEST_SELECT_PHOTO = 1337;
    private static final int REQUEST_TAKE_PHOTO = 1338;
    private static final int REQUEST_SELECT_PHOTO_KITKAT = 1339;
    private static final int REQUEST_SELECT_GIF = 1340;
    private static final int PERMISSIONS_REQUEST = 2674;

    /**
     * Written only through updateAvatarState, saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private int avatarState = AVATAR_STATE_DONE;

    private CallbackScrollView scrollView;
    private ImageView avatarView;
    private User user;
    private View userProfileView;
    /**
     * Set in onPause and cleared in onResume; onFetchUserFailed checks it so no error toast
     * appears while the screen is not in front.
     */
    private boolean isPaused = false;

    // For on activity result of selected or taken photo.
    private Uri photoUri;

    /**
     * Passed as the tag of each avatar upload; onAvatarUploadSuccess and onAvatarUploadFailed act
     * only when the tag is of this type, so uploads started elsewhere do not touch this screen.
     */
    private class UploadAvatarCookie {

        /**
         * Temporary file removed after the upload finishes; null means there is nothing to delete.
         */
        private final File fileToDelete;

        public UploadAvatarCookie(final File fileToDelete) {
            this.fileToDelete = fileToDelete;
        }

    }

    /**
     * Default
     */
    public UserProfileFragment() {
        // Empty
    }

    /**
     * Get the instance.
     *
     * @return UserProfileFragment
     */
    public static Fragment getInstance() {
        // Created without arguments; everything shown is read from the user service once the view
        // exists.
        return new UserProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no user available the fragment skips listener registration and stays inert.
        if (isUserMissing()) {
            return;
        }

        // These registrations last until onDestroy, so callbacks can arrive while paused or after
        // the activity is gone; the callbacks below check getActivity() before touching the UI.
        gartaBexAPI.getUserService().registerUserListener(this);
        gartaBexAPI.getImageLoaderService().addListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getUserService().unRegisterUserListener(this);
        gartaBexAPI.getImageLoaderService().removeListener(this);
        // avatarView is null when the view was never built, for example on the missing-user path.
        // A GIF avatar is recycled here to release the memory GifDrawable holds outside the Java
        // heap.
        Drawable drawable = (avatarView != null) ? avatarView.getDrawable() : null;
        if (drawable != null) {
            if (drawable instanceof GifDrawable) {
                ((GifDrawable) drawable).recycle();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated before the missing-user check so the fragment always returns a layout, even one
        // left unbound.
        userProfileView = inflater.inflate(R.layout.fragment_user_profile_layout, container, false);

        if (isUserMissing()) {
            return userProfileView;
        }
        // The same field is refreshed again in onResume and onFetchUserCompleted before each
        // redraw.
        user = gartaBexAPI.getUserService().getLoggedInUser();

        scrollView = (CallbackScrollView) userProfileView.findViewById(R.id.scroll_view);
        // avatarView must be set before the avatar-state switch below, because updateAvatarState
        // changes visibility only when it is non-null.
        avatarView = (ImageView) userProfileView.findViewById(R.id.user_profile_avatar);
        displayPersonaValues(user.getCurrentPersona());
        setUpListeners();

        // Restores the URI only when the field is still null, so a value this instance already
        // holds takes precedence over the bundle.
        if (savedInstanceState != null && photoUri == null) {
            photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
        }
        // A bundle without the key makes getInt return 0, which matches no case and leaves the
        // views as inflated. Example: a fragment recreated during an upload reads 2, so only the
        // spinner is shown and no new upload starts; a value of 1 starts a fresh avatar download
        // through setAvatar.
        int avatarState = savedInstanceState != null ? savedInstanceState.getInt(STATE_AVATAR) : this.avatarState;
        switch (avatarState) {
            case AVATAR_STATE_DONE:
                setAvatar(userProfileView);
                break;
            case AVATAR_STATE_UPLOADING:
                updateAvatarState(AVATAR_STATE_UPLOADING);
                break;
            case AVATAR_STATE_DOWNLOADING:
                updateAvatarState(AVATAR_STATE_DOWNLOADING);
                break;
        }

        // Runs after scrollView and avatarView are found because both are handed to the fading
        // action bar background.
        setUpActionBar((AppCompatActivity) getActivity());

        final View blockedContactsListBtn = userProfileView.findViewById(R.id.blocked_contact_list_view);
        blockedContactsListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clicks can arrive after the fragment has been detached, so the block list opens
                // only while an activity is present.
                if (getActivity() != null) {
                    final Intent blockListIntent = new Intent(getActivity(), BlockListActivity.class);
                    startActivity(blockListIntent);
                }
            }
        });

        return userProfileView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is fetched without a user, but isPaused is still cleared so the resumed state
        // stays consistent.
        if (isUserMissing()) {
            isPaused = false;
            return;
        }
        // Shows the cached user first, then asks the service for a fresh copy; the result comes
        // back through onFetchUserCompleted or onFetchUserFailed.
        user = gartaBexAPI.getUserService().getLoggedInUser();
        displayPersonaValues(user.getCurrentPersona());
        gartaBexAPI.getUserService().fetchUser(null);
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }



    /**
     * Name, user name and number come from the persona argument, but the contact rows and balance
     * come from the user field, so callers set user before calling.
     */
    private void displayPersonaValues(Persona persona) {

        // Each TPTN contact method shows the number container and writes its formatted address;
        // with several, the last one wins, and with none the container keeps its layout
        // visibility.
        for (ContactMethod cm : persona.getContactMethods()) {

            if (cm.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)) {

                // show
                userProfileView.findViewById(R.id.user_profile_gartabex_number_container).setVisibility(View.VISIBLE);

                // set
                TextView npNumberTextView = (TextView)userProfileView.findViewById(R.id.user_profile_gartabex_number);
                npNumberTextView.setText(PhoneUtils.formatPhoneNumber(cm.getAddress()));
            }

        }

        LinearLayout verifyLayout = (LinearLayout)userProfileView.findViewById(R.id.user_profile_email_container);
        // The method runs on every resume and fetch, so the container is emptied first; without
        // this each redraw would add another copy of every row.
        verifyLayout.removeAllViews();

        // Rows for email and phone matchables that are not deleted.
        for (final Matchable matchable : user.getMatchables()) {
            // EMAIL and PSTN matchables always qualify, while EMAIL_PRIMARY qualifies only when
            // Validator.isEmailValid returns 1 for its value; rows with DELETED status are then
            // skipped.
            if (Matchable.MatchableType.EMAIL.equals(matchable.getType()) || Matchable.MatchableType.PSTN.equals(matchable.getType())
                    || (Matchable.MatchableType.EMAIL_PRIMARY.equals(matchable.getType())
                    && Validator.isEmailValid(matchable.getValue()) == 1)) {

                if (!Matchable.MatchableStatus.DELETED.equals(matchable.getStatus())) {
                    addMatchableRowItem(matchable);
                }
            }
        }

        // counter is the index of the current verification within user.getVerifications() and is
        // advanced for every entry, including those skipped, so it stays aligned with the
        // positions checkDuplicateVerifications compares.
        int counter = 0;
        // Rows for verifications not covered by a matchable, first occurrence of each value only.
        for (Verification verification : user.getVerifications()) {
           if (!userMatchableContainsVerification(verification, user)) {
               if (checkDuplicateVerifications(counter,verification, user.getVerifications()))
                addVerificationRowItem(verification);
           }
            counter++;
        }

        final TextView userTextView = (TextView) userProfileView.findViewById(R.id.user_profile_name);
        userTextView.setText(persona.getDisplayString());

        final TextView userUsernameTextView = (TextView) userProfileView.findViewById(R.id.user_profile_user_name);
        userUsernameTextView.setText(persona.getUserName());

        TextView balanceTextView = (TextView) userProfileView.findViewById(R.id.user_profile_current_balance);
        balanceTextView.setText(UserUtil.fetchFormattedBalance(user));
    }

    /**
     * Finds the first index whose value equals newVer's value ignoring case and returns true only
     * when that index is currentVerPosition. Example: values [a@x, B@y, A@X] give true at position
     * 0 and false at position 2, because the first match for A@X is index 0. Null values throw
     * from equalsIgnoreCase.
     */
    private boolean checkDuplicateVerifications(int currentVerPosition,Verification newVer, List<Verification> oldVer) {
        int duplicateVerPos = -1;
        for (int i=0; i < oldVer.size(); i++) {
            if (oldVer.get(i).getValue().equalsIgnoreCase(newVer.getValue())) {
                if (duplicateVerPos == -1)
                    duplicateVerPos = i;
            }
        }
        if (duplicateVerPos == currentVerPosition)
            return true;
        else
            return false;
    }


    /**
     * Returns true as soon as any matchable's value equals the verification's value ignoring case,
     * and false when the user has no matchables or none match.
     */
    private boolean userMatchableContainsVerification(Verification verification, User user) {
        for (Matchable matchable : user.getMatchables()) {
            if (matchable.getValue().equalsIgnoreCase(verification.getValue())) {
                return true;
            } else if (matchable.getValue().equalsIgnoreCase(verification.getValue()) &&
                    verification.getVerificationType() == Verification.VerificationType.EMAIL &&
                    matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only VERIFIED counts as verified; every other status, including pending ones, gets a verify
     * action.
     */
    private void addMatchableRowItem(final Matchable matchable) {

        final boolean isVerified;
        if(Matchable.MatchableStatus.VERIFIED.equals(matchable.getStatus())) {
            isVerified = true;
        }
        else {
            isVerified = false;
        }

        // Inflated without a parent and added to the email container as the last step.
        View v = View.inflate(getActivity(), R.layout.user_contact_method_row, null);
        TextView value = (TextView) v.findViewById(R.id.user_profile_value);
        value.setText(matchable.getValue());

        Button verifyBtn = (Button) v.findViewById(R.id.user_profile_contact_method_action_verify);
        // Non-primary rows open the friend matching screen for their value; the primary email row
        // gets no row click and a transparent background.
        if(matchable.getType() != Matchable.MatchableType.EMAIL_PRIMARY) {
            v.findViewById(R.id.user_contact_method_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FriendMatchingInfoActivity.class);
                    intent.putExtra("com.gartabex.android.ADDRESS_VALUE", matchable.getValue());
                    getActivity().startActivity(intent);
                }
            });
        }
        else {
            v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        // The click action is attached only to unverified rows, and the button itself is hidden
        // for verified rows just below.
        if(!isVerified) {
            verifyBtn.setText(R.string.user_contact_method_verify);
            verifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVerificationActivity(matchable);
                }
            });
        }

        verifyBtn.setVisibility(isVerified? View.GONE : View.VISIBLE);
        v.findViewById(R.id.user_profile_contact_method_action_verified).setVisibility(isVerified? View.VISIBLE : View.GONE);

        // add to view
        LinearLayout mailContainer = (LinearLayout) userProfileView.findViewById(R.id.user_profile_email_container);
        mailContainer.addView(v);
    }

    /**
     * Email and primary email go to the email check screen, with removal allowed for every email
     * except the primary one; PSTN goes to the phone check screen, and any other type does
     * nothing.
     */
    private void openVerificationActivity(Matchable matchable) {

        if (matchable.getType().equals(Matchable.MatchableType.EMAIL) || matchable.getType().equals(Matchable.MatchableType.EMAIL_PRIMARY)) {
            Intent intent = new Intent(getActivity(), CheckEmailVerificationActivity.class);
            intent.putExtra("com.gartabex.android.AUTHENTICATION", matchable.getValue());
            intent.putExtra("com.gartabex.android.AUTHENTICATION_BUNDLE_ALLOW_REMOVAL", !matchable.getType().equals(Matchable.MatchableType.EMAIL_PRIMARY));
            getActivity().startActivity(intent);
        }
        else if (matchable.getType().equals(Matchable.MatchableType.PSTN)) {
            Intent intent = new Intent(getActivity(), CheckPhoneVerificationActivity.class);
            intent.putExtra("com.gartabex.android.AUTHENTICATION", matchable.getValue());
            getActivity().startActivity(intent);
        }
    }

    /**
     * Both the whole row and its verify button open the same verification screen; the verified
     * marker follows verification.isVerified().
     */
    public void addVerificationRowItem(final Verification verification) {
        // add row view
        View v = View.inflate(getActivity(), R.layout.user_contact_method_row, null);
        TextView value = (TextView) v.findViewById(R.id.user_profile_value);
        value.setText(verification.getValue());

        v.findViewById(R.id.user_contact_method_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVerificationActivity(verification);
            }
        });

        // set click listener on action
        Button verifyBtn = (Button) v.findViewById(R.id.user_profile_contact_method_action_verify);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVerificationActivity(verification);
            }
        });
        v.findViewById(R.id.user_profile_contact_method_action_verified).setVisibility(verification.isVerified() ? View.VISIBLE : View.GONE);

        // add to view
        LinearLayout mailContainer = (LinearLayout) userProfileView.findViewById(R.id.user_profile_email_container);
        mailContainer.addView(v);
    }

    /**
     * A null verification is ignored. A null type makes the switch throw, and that is caught and
     * logged together with any failure starting the activity; types other than EMAIL and PSTN open
     * nothing.
     */
    private void openVerificationActivity(Verification verification) {
        if (verification != null) {
            try {
                Verification.VerificationType type = verification.getVerificationType();
                switch (type) {
                    case EMAIL: {
                        Intent intent = new Intent(getActivity(), CheckEmailVerificationActivity.class);
                        intent.putExtra("com.gartabex.android.AUTHENTICATION", verification.getValue());
                        getActivity().startActivity(intent);
                        break;
                    }
                    case PSTN: {
                        Intent intent = new Intent(getActivity(), CheckPhoneVerificationActivity.class);
                        intent.putExtra("com.gartabex.android.AUTHENTICATION", verification.getValue());
                        getActivity().startActivity(intent);
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu entries come from menu_user_profile and are added before the superclass adds
        // its own.
        inflater.inflate(R.menu.menu_user_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The edit item opens the same photo chooser as the add-photo view.
        if (item.getItemId() == R.id.menu_edit) {
            showChooseDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView when the fragment is recreated.
        outState.putInt(UserProfileFragment.STATE_AVATAR, avatarState);
        outState.putParcelable(STATE_PHOTO_URI, photoUri);
    }

    /**
     * setHasOptionsMenu makes the menu callbacks above run. The hosting activity must be a
     * BaseActivity or the cast throws, and the custom title view is placed right-aligned and
     * vertically centred.
     */
    private void setUpActionBar(AppCompatActivity activity) {
        setHasOptionsMenu(true);
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);

        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();

        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        View newView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom, null);

        setActionBarTexts(newView);

        actionBar.setCustomView(newView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);

        View closeBut = newView.findViewById(R.id.action_bar_extended_back);
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to the parent activity declared for this activity, then overrides the
                // transition so the close animation plays for that navigation.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());

                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });

        // Defined in BaseFragment; it is given the scroll view and the avatar so the bar
        // background can follow scrolling past the avatar.
        setFadingActionBarBackground(actionBar, scrollView, avatarView);
    }

    private void setActionBarTexts(View actionBarView) {
        // A null view leaves the action bar title unset instead of throwing.
        if (actionBarView == null) {
            return;
        }
        TextView text = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        text.setText(getResources().getString(R.string.user_profile));
    }

    private void setUpListeners() {
        ImageView button = (ImageView) userProfileView.findViewById(R.id.user_profile_avatar);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The full-size viewer opens only when the current persona has an avatar URL;
                // otherwise the tap does nothing and a new photo is added through the add-avatar
                // view.
                if (!Util.isEmpty(user.getCurrentPersona().getAvatarUrl())) {
                    Intent intent = new Intent(getActivity(), SingleImageGalleryActivity.class);
                    intent.putExtra(SingleImageGalleryActivity.BUNDLE_URL_IMAGE, user.getCurrentPersona().getAvatarUrl());
                    startActivity(intent);
                }
            }
        });

        LinearLayout changeNameBtn = (LinearLayout) userProfileView.findViewById(R.id.name_row);
        changeNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UpdateNameActivity.class);
                startActivity(intent);
            }
        });

        // Adding an email or a number opens the same verification screen, with the verification
        // type extra selecting which flow it runs.
        FontableButton addEmail = (FontableButton) userProfileView.findViewById(R.id.user_profile_add_email);
        addEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VerificationsActivity.class);
                intent.putExtra("com.gartabex.android.VERIFICATION_TYPE", VerificationsActivity.EMAIL_VERIFICATION);
                startActivity(intent);
            }
        });
        FontableButton addNumber = (FontableButton) userProfileView.findViewById(R.id.user_profile_add_number);
        addNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VerificationsActivity.class);
                intent.putExtra("com.gartabex.android.VERIFICATION_TYPE", VerificationsActivity.PHONE_VERIFCATION);
                startActivity(intent);
            }
        });

        LinearLayout balanceHistoryBtn = (LinearLayout) userProfileView.findViewById(R.id.user_profile_balance_history);
        balanceHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EarningLedgerActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The add-photo view is visible only when there is no avatar URL and the avatar is in DONE.
     * Example: empty URL while DOWNLOADING keeps it hidden until the loader callback sets DONE.
     * Each call sets the click listener again, replacing the earlier one.
     */
    private void changeAddPhotoVisibility() {
        View addAvatar = userProfileView.findViewById(R.id.user_profile_add_avatar);
        addAvatar.setVisibility(
                !Util.isEmpty(user.getCurrentPersona().getAvatarUrl()) || avatarState != AVATAR_STATE_DONE ? View.GONE : View.VISIBLE);

        addAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showChooseDialog();
            }
        });
    }

    private void showChooseDialog() {
        // Without a network connection only the connectivity dialog is shown, and no chooser
        // opens.
        if (!((BaseActivity) getActivity()).getNetworkState()) {
            showDialog(NO_CONNECTIVITY_DIALOG_ID);
            return;
        }

        final AlertDialog.Builder chooseDialog = new AlertDialog.Builder(getActivity());
        chooseDialog.setTitle(R.string.edit_profile_photo)
        .setItems(R.array.profile_photo_array, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the index in profile_photo_array: camera, gallery, GIF search. When a
                // permission is missing, which is reused as the permission request code, so
                // onPermissionsGranted can resume the same choice.
                switch (which) {
                    case 0:
                        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CAPTURE_PICTURE)) {
                            // The returned URI is kept so onActivityResult knows where the camera
                            // wrote the photo.
                            photoUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, MediaUtil.createImageFileName());
                        } else {
                            EasyPermissions.requestPermissions(UserProfileFragment.this, null, which, PermissionsUtil.CAPTURE_PICTURE);
                        }
                        break;
                    case 1:
                        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                            // The SDK level picks the request code, so onActivityResult can take
                            // the pre-KitKat or the KitKat path for the picked image.
                            MediaUtil.startImagePickFromGalleryActivity(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                                    REQUEST_SELECT_PHOTO :
                                    REQUEST_SELECT_PHOTO_KITKAT);
                        } else {
                            EasyPermissions.requestPermissions(UserProfileFragment.this, null, which, PermissionsUtil.SIMPLE_STORAGE);
                        }
                        break;
                    case 2:
                        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                            Intent loadGif = new Intent(getActivity().getApplicationContext(), FindGifsActivity.class);
                            getActivity().startActivityForResult(loadGif, REQUEST_SELECT_GIF);
                        } else {
                            EasyPermissions.requestPermissions(UserProfileFragment.this, null, which, PermissionsUtil.SIMPLE_STORAGE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // On low-end devices or with NO_DATA status only the first two entries are offered,
        // dropping GIF search; calling setItems again replaces both the list and the listener set
        // above.
        if (GeneralUtil.isLowEndDevice(getActivity())
                || MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.NO_DATA) {
            chooseDialog.setItems(Arrays.copyOf(getResources().getStringArray(R.array.profile_photo_array), 2),
                    new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case 0:
                            if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CAPTURE_PICTURE)) {
                                photoUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, MediaUtil.createImageFileName());
                            } else {
                                EasyPermissions.requestPermissions(UserProfileFragment.this, null, which, PermissionsUtil.CAPTURE_PICTURE);
                            }
                            break;
                        case 1:
                            if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.SIMPLE_STORAGE)) {
                                MediaUtil.startImagePickFromGalleryActivity(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                                        REQUEST_SELECT_PHOTO :
                                        REQUEST_SELECT_PHOTO_KITKAT);
                            } else {
                                EasyPermissions.requestPermissions(UserProfileFragment.this, null, which, PermissionsUtil.SIMPLE_STORAGE);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Built only after the item list may have been cut down.
        chooseDialog.create().show();
    }

    /**
     * Sets DOWNLOADING first so the spinner shows; the loader later reports on profileAvatar,
     * which is the same view as avatarView, and onGetAvatarSuccess or onGetAvatarFailed returns
     * the state to DONE. If loading the default background runs out of memory, a plain colour
     * drawable is used instead.
     */
    private void setAvatar(View profileView) {
        updateAvatarState(AVATAR_STATE_DOWNLOADING);
        final ImageView profileAvatar = (ImageView) profileView.findViewById(R.id.user_profile_avatar);
        Drawable defaultDrawable;
        try {
            defaultDrawable = getResources().getDrawable(R.drawable.default_profilebg);
        } catch (OutOfMemoryError e) {
            defaultDrawable = new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke));
        }
        // Width and height both come from profile_avatar_size, so the request is square.
        gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(user.getCurrentPersona()),
                defaultDrawable,
                profileAvatar,
                false, true,
                (int) getResources().getDimension(R.dimen.profile_avatar_size),
                (int) getResources().getDimension(R.dimen.profile_avatar_size));

        changeAddPhotoVisibility();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // JPEG is the default MIME type for camera and gallery images; only the GIF branch changes
        // it.
        Uri uri = null;
        String mimeType = "image/jpeg";
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Without a stored URI, for example after recreation with no saved value, the capture
            // cannot be found and a failure toast is shown. The field is cleared after use so a
            // later result cannot reuse it.
            if (photoUri != null) {
                uri = photoUri;
                photoUri = null;
                // The captured image is announced through MediaUtil.notifyImageCaptured before the
                // upload starts.
                MediaUtil.notifyImageCaptured(getActivity(), uri);
                updateAvatarState(AVATAR_STATE_UPLOADING);
                uploadBitmap(uri, false, mimeType);
            } else {
                Logger.debug(TAG, "Failed to take photo.");
                Toast.makeText(getActivity(), getActivity().getString(R.string.txt_picture_uploading_failed), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            // The pre-KitKat picker returns the chosen image as the intent's data URI.
            if (intent != null && intent.getData() != null) {
                uri = intent.getData();
                updateAvatarState(AVATAR_STATE_UPLOADING);
                uploadBitmap(uri, true, mimeType);
            } else {
                Logger.debug(TAG, "Failed to select photo.");
                Toast.makeText(getActivity(), getActivity().getString(R.string.txt_picture_uploading_failed), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO_KITKAT && resultCode == Activity.RESULT_OK) {
            // URIs recognised by MediaUtil.isGooglePhotosUri go to uploadBitmap with a false flag,
            // other URIs with a true flag, and a missing URI shows the image loading error.
            uri = intent.getData();
            if (uri != null && MediaUtil.isGooglePhotosUri(uri)) {
                uploadBitmap(uri, false, mimeType);
            } else if (uri != null) {
                uri = intent.getData();
                updateAvatarState(AVATAR_STATE_UPLOADING);
                uploadBitmap(uri, true, mimeType);
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_image_loading), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_SELECT_GIF && resultCode == Activity.RESULT_OK) {
            // Takes the first available GIF URL in the order 1 MB, 2 MB, 5 MB. Example: no 1 MB
            // URL but a 2 MB one means the 2 MB file is uploaded; with none, nothing is uploaded
            // and no message is shown.
            Gfycat gfycat = intent.getExtras().getParcelable("gfycat");
            if (gfycat != null) {
                if (gfycat.getGif1mbUrl() != null) {
                    uri = Uri.parse(gfycat.getGif1mbUrl());
                } else if (gfycat.getGif2mbUrl() != null) {
                    uri = Uri.parse(gfycat.getGif2mbUrl());
                } else if (gfycat.getGif5mbUrl() != null) {
                    uri = Uri.parse(gfycat.getGif5mbUrl());
                }

                mimeType = "image/gif";
                if (uri != null) {
                    updateAvatarState(AVATAR_STATE_UPLOADING);
                    uploadBitmap(uri, true, mimeType);
                }
            }
        }
        // The superclass sees every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Runs on gartaBexAPI's executor. The MIME type comes from MediaUtil.getMimeType with
     * deafaultMime as its fallback argument, and the cookie carries no file, so deleteFile later
     * has nothing to remove. The outcome arrives through onAvatarUploadSuccess or
     * onAvatarUploadFailed.
     */
    private void uploadBitmap(final Uri uri, final boolean allowRemoval, final String deafaultMime) {
        // The upload runs through gartaBexAPI.execute rather than directly in the caller.
        gartaBexAPI.execute(new Runnable() {
            @Override
            public void run() {
                gartaBexAPI.getUserService().uploadAvatar(uri.toString(),
                        MediaUtil.getMimeType(getActivity(), uri.toString(), deafaultMime),
                        new UploadAvatarCookie(null));
            }
        });
    }

    @Override
    protected DialogFragment onCreateDialog(final String tag) {
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if (NO_CONNECTIVITY_DIALOG_ID.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_NO_CONNECTIVITY,
                    getString(R.string.error_no_connection_body),
                    getString(R.string.error_no_connection),
                    getString(R.string.btn_ok), true);
        } else {
            return super.onCreateDialog(tag);
        }
    }

    /**
     * The state is always recorded, but the views change only once avatarView exists, so a state
     * set before onCreateView is applied later by the switch there.
     */
    private void updateAvatarState(final int newState) {
        avatarState = newState;
        Logger.debug(TAG, "updateAvatarState: " + avatarState);
        if (avatarView != null) {
            avatarView.setVisibility(avatarState == AVATAR_STATE_DONE ? View.VISIBLE : View.GONE);
            changeAddPhotoVisibility();
            ((ProgressBar) userProfileView.findViewById(R.id.user_profile_loading_progressbar))
                            .setVisibility(avatarState == AVATAR_STATE_DONE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Required by UserListener; this screen has no behaviour for device registration events.
     */
    @Override
    public void onDeviceDeregistered() {
    }

    @Override
    public void onUserDeviceUpdateComplete() {
    }

    @Override
    public void onUserDeviceUpdateFailed(final int statusCode) {
    }

    /**
     * Required by ImageLoaderListener; bitmap results for avatars are not used here.
     */
    @Override
    public void onGetAvatarBitmapFailed(final int errorCode, final Object cookie) {
    }

    @Override
    public void onGetAvatarBitmapSuccess(final Object bitmap, final Object cookie) {
    }

    /**
     * The identity check limits this to the avatar view of this fragment. Only DOWNLOADING is
     * ended, so a failed download cannot cancel the spinner of an upload in progress; DONE hides
     * the spinner and may show the add-photo view.
     */
    @Override
    public void onGetAvatarFailed(final int errorCode, final Object payloadObject) {
        Logger.debug(TAG, "onGetAvatarFailed()");
        if (getActivity() != null && payloadObject == avatarView) {
            if (avatarState == AVATAR_STATE_DOWNLOADING) {
                updateAvatarState(AVATAR_STATE_DONE);
            }
        }
    }

    /**
     * The same check and transition as a failed download: only a download for this fragment's
     * avatar view moves DOWNLOADING to DONE.
     */
    @Override
    public void onGetAvatarSuccess(final Object payloadObject) {
        Logger.debug(TAG, "onGetAvatarSuccess()");
        if (getActivity() != null && payloadObject == avatarView) {
            if (avatarState == AVATAR_STATE_DOWNLOADING) {
                updateAvatarState(AVATAR_STATE_DONE);
            }
        }
    }

    /**
     * Message image and GIF callbacks are required by the interface; the image callbacks further
     * down only log.
     */
    @Override
    public void onGetGifFromMessageFailed(final int errorCode, final MessageContent content) {
    }

    @Override
    public void onGetGifFromMessageSuccess(final MessageContent content) {
    }

    @Override
    public void onGetImageBitmapFromMessageFailed(final int errorCode, final MessageContent content) {
    }

    @Override
    public void onGetImageBitmapFromMessageSuccess(final Object bitmap, final MessageContent content) {
    }

    @Override
    public void onGetImageFailed(final int errorCode, final Object cookie) {
        Logger.debug(TAG, "onGetImageFailed()");
    }

    @Override
    public void onGetImageFromMessageFailed(final int errorCode, final MessageContent content) {
    }

    @Override
    public void onGetImageFromMessageSuccess(final MessageContent content) {
    }

    @Override
    public void onGetImageSuccess(final Object cookie) {
        Logger.debug(TAG, "onGetImageSuccess()");
    }

    @Override
    public void onUploadImageFailed(final int errorCode, final Object cookie) {
        Logger.debug(TAG, "onUploadImageFailed()");
    }

    @Override
    public void onUploadImageSuccess(final ImageUpload imageUpload, final Object cookie) {
        Logger.debug(TAG, "onUploadImageSuccess()");
    }

    @Override
    public void onFetchUserCompleted(final String requestToken) {
        Logger.debug(TAG, "onFetchUserCompleted");
        if (getActivity() != null) {
            user =  gartaBexAPI.getUserService().getLoggedInUser();
            displayPersonaValues(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        }
    }

    @Override
    public void onFetchUserFailed(final String requestToken) {
        // The failure toast appears only while the screen is resumed and attached.
        if (!isPaused && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.user_fetch_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMatchableDeleted() {
    }

    @Override
    public void onErrorDeletingMatchable() {
    }

    @Override
    public void onLedgerUpdated(final List<EarningLedgerResponse.BalanceLedger> ledger) {
    }

    @Override
    public void onUserBalanceUpdated() {
    }

    @Override
    public void onAvatarUploadSuccess(final Object tag) {
        // After a successful upload setAvatar downloads the new avatar, keeping the spinner until
        // the loader callback; then any temporary file is removed.
        Logger.debug(TAG, "onAvatarUploadSuccess()");
        if (getActivity() != null && tag instanceof UploadAvatarCookie) {
            setAvatar(userProfileView);
            deleteFile(((UploadAvatarCookie) tag).fileToDelete);
        }
    }

    @Override
    public void onAvatarUploadFailed(final int error, final Object tag) {
        Logger.debug(TAG, "onAvatarUploadFailed()");
        // On failure the current avatar is loaded again so the spinner ends, the user is told, and
        // any temporary file is removed.
        if (getActivity() != null && tag instanceof UploadAvatarCookie) {
            setAvatar(userProfileView);
            Toast.makeText(getActivity(), getActivity().getString(R.string.txt_picture_uploading_failed), Toast.LENGTH_LONG).show();
            deleteFile(((UploadAvatarCookie) tag).fileToDelete);
        }
    }

    /**
     * A null file means nothing is scheduled. Deletion runs on the executor and is skipped if the
     * fragment has been detached by then; the result of delete() is ignored.
     */
    private void deleteFile(final File fileToDelete) {
        if (fileToDelete != null) {
            gartaBexAPI.execute(new Runnable() {
                @Override
                public void run() {
                    if (fileToDelete != null && getActivity() != null) {
                        //noinspection ResultOfMethodCallIgnored
                        fileToDelete.delete();
                        Logger.debug(TAG, "deleteFile() tmp file was deleted.");
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 0:
                photoUri = MediaUtil.startImageCaptureActivity(getActivity(), REQUEST_TAKE_PHOTO, MediaUtil.createImageFileName());
                break;
            case 1:
                MediaUtil.startImagePickFromGalleryActivity(getActivity(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                        REQUEST_SELECT_PHOTO :
                        REQUEST_SELECT_PHOTO_KITKAT);
                break;
            case 2:
                Intent loadGif = new Intent(getActivity().getApplicationContext(), FindGifsActivity.class);
                getActivity().startActivityForResult(loadGif, REQUEST_SELECT_GIF);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {}

    private void showChooserDialogWithPermissions() {

    }
}
