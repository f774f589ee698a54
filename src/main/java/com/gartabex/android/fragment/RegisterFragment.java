/*
 * Runs the email sign-up screen. It checks the email and password with Validator and enables the
 * register button only while both pass. It then requires the terms checkbox and a password without
 * spaces before calling the user service's registerUser with the country code, locale and package
 * name. The location service fills in the country code through onCountryCodeRetrieved after
 * onCreate asks for it; startRegister falls back to "US" until it arrives. Registration failures
 * come back through onRegistrationFailed, and the two email-taken dialogs lead to LoginActivity.
 * Fields showing the error icon are saved by view id and marked again after re-creation.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.util.PackageUtils;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.FontableAutoCompleteTextView;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.data.User;
import com.gartabex.location.LocationServiceListener;
import com.gartabex.util.Logger;
import com.gartabex.util.Validator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class RegisterFragment extends BaseAuthenticationFragment implements View.OnClickListener, LocationServiceListener, EasyPermissions.PermissionCallbacks {

    private static final boolean SOCIAL_LOGIN_ENABLED = false;
    private static final String TAG = RegisterFragment.class.getName();
    private static final String STATE_EMAIL = "com.gartabex.android.fragment.STATE_EMAIL";
    private static final String STATE_PASSWORD = "com.gartabex.android.fragment.STATE_PASSWORD";
    private static final String STATE_FIELDS_WITH_ERRORS = "com.gartabex.android.fragment.STATE_FIELDS_WITH_ERRORS";

    /**
     * Dialog tags passed to showDialog; onCreateDialog maps each tag to the dialog it builds.
     */
    private static final String FRAGMENT_TAG_ERROR_EMAIL_TAKEN_GARTABEX = "com.gartabex.android.fragment.FRAGMENT_TAG_ERROR_EMAIL_TAKEN_GARTABEX";
    private static final String FRAGMENT_TAG_ERROR_EMAIL_TAKEN_TEXTPLUS = "com.gartabex.android.fragment.FRAGMENT_TAG_ERROR_EMAIL_TAKEN_TEXTPLUS";
    private static final String FRAGMENT_TAG_ERROR_PASSWORD_SPACE = "com.gartabex.android.fragment.FRAGMENT_TAG_ERROR_PASSWORD_SPACE";

    /**
     * Dialog ids handed to GartaBexCustomDialogFragment and read back in
     * onPositiveOrNeutralClicked to tell the two email-taken dialogs apart, since both show the
     * same text.
     */
    private static final int ID_DIALOG_ERROR_EMAIL_TAKEN_GARTABEX = 400;
    private static final int ID_DIALOG_ERROR_EMAIL_TAKEN_TEXTPLUS = 401;
    private static final int ID_DIALOG_ERROR_PASSWORD_SPACE = 402;

    /**
     * Caller ids for isAllNeededDataPresent: REFRESH_MENU skips both the focus/keyboard step and
     * the options-menu invalidation, START_REGISTERING skips only the focus/keyboard step, and any
     * other id runs both.
     */
    private static final int CALLER_ID_EMAIL = 5;
    private static final int CALLER_ID_PASSWORD = 6;
    private static final int CALLER_ID_START_REGISTERING = 7;
    private static final int CALLER_ID_REFRESH_MENU = 8;
    private FontableEditText viewUsername;
    private FontableEditText viewPassword;
    private Drawable formErrorIcon;
    private LinearLayout viewLayoutRoot;
    private LinearLayout socialLoginLinearLayout;
    private CheckBox viewCheckTermsOfUse;
    private View viewCheckTermsOfUseView;
    private FontableButton registerButton;
    private TextView viewTermsOfUse;
    /**
     * View ids of the fields that show the form error icon; rebuilt on save and reapplied by
     * loadInstanceState.
     */
    private ArrayList<Integer> fieldsWithErrors = new ArrayList<Integer>();
    private Handler handler;
    private View viewRoot;
    /**
     * Upper-cased country code from the location service; null until onCountryCodeRetrieved runs.
     */
    private String iso2LetterCountryCode;

    /**
     * Creates a new instance of this fragment.
     *
     * @param isFromPush whether the fragment was opened from a push notification
     * @return A new instance of RegisterFragment.
     */

    public static RegisterFragment newInstance(boolean isFromPush) {
        // The push flag goes into the arguments bundle, which Android keeps across fragment
        // re-creation, unlike a constructor parameter.
        final RegisterFragment fragment = new RegisterFragment();
        final Bundle arguments = new Bundle();
        arguments.putBoolean("com.gogii.gartabex.IS_FROM_PUSH", isFromPush);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_register, null);

        viewLayoutRoot = (LinearLayout) viewRoot.findViewById(R.id.layout_root);
        viewCheckTermsOfUse = (CheckBox) viewRoot.findViewById(R.id.cb_terms_of_use);
        viewTermsOfUse = (TextView) viewRoot.findViewById(R.id.terms_of_use);
        registerButton = (FontableButton) viewRoot.findViewById(R.id.register_btn);
        viewCheckTermsOfUseView = viewRoot.findViewById(R.id.cb_terms_of_use_view);
        viewUsername = (FontableEditText) viewRoot.findViewById(R.id.email);
        viewPassword = (FontableEditText) viewRoot.findViewById(R.id.password);
        formErrorIcon = getResources().getDrawable(R.drawable.form_x);
        socialLoginLinearLayout = (LinearLayout) viewRoot.findViewById(R.id.social_login_linearLayout);
        final TextView optOutTextView = (TextView) viewRoot.findViewById(R.id.ad_opt_out_textView);
        optOutTextView.setOnClickListener(this);

        handler = new Handler();

        setUpTermsOfUseLink();

        final HashMap<String, String> analyticEventHashMap = new HashMap<String, String>();
        analyticEventHashMap.put("screenname", "SignUp");
        // The wider row view forwards its clicks to the checkbox, so tapping anywhere on the row
        // toggles the terms agreement.
        viewCheckTermsOfUseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewCheckTermsOfUse.performClick();
            }
        });

        viewCheckTermsOfUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only unchecking is logged; checking the box sends no event.
                if (!isChecked) {
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("signupAgreeUncheck", analyticEventHashMap);
                }
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startRegister();
            }
        });
        // Saved state is applied before the listeners are wired, and updateMenu runs last so the
        // register button's enabled state matches any restored email text.
        loadInstanceState(savedInstanceState);
        initializeViewListeners();
        setHasOptionsMenu(false);
        updateMenu();
        return viewRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy; the country code arrives later through
        // onCountryCodeRetrieved.
        gartaBexAPI.getLocationService().addLocationServiceListener(this);
        gartaBexAPI.getLocationService().requestCountryCode();
    }

    private void initializeViewListeners() {

        viewUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the keyboard's Next action the email is checked in CALLER_ID_EMAIL mode: no
                // error icons are set, but a failing field gets focus and the keyboard is reshown.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    viewUsername.clearFocus();
                    viewUsername.requestFocus();
                    isAllNeededDataPresent(false, true, CALLER_ID_EMAIL);
                    return true;
                }
                return false;
            }
        });
        viewUsername.setValidation(new FontableEditText.Validation() {
            @Override
            public boolean isValid(final Editable text) {
                // Validator returns 1 for a valid value; any other result counts as invalid.
                return Validator.isRegistrationUsernameValid(text.toString()) == 1;
            }
        });
        // Each edit of either field re-runs the silent check so the register button follows the
        // input as it is typed.
        viewUsername.setTextChangedListener(new FontableEditText.TextChangedListener() {
            @Override
            public void onTextChanged() {
                updateMenu();
            }
        });

        viewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action on the password field acts the same as tapping the register
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startRegister();
                    return true;
                }
                return false;
            }
        });
        viewPassword.setTextChangedListener(new FontableEditText.TextChangedListener() {
            @Override
            public void onTextChanged() {
                updateMenu();
            }
        });

        viewPassword.setValidation(new FontableEditText.Validation() {
            @Override
            public boolean isValid(final Editable editable) {
                return Validator.isPasswordValid(editable.toString()) == 1;
            }
        });

        socialLoginLinearLayout.setVisibility(View.GONE);

    }

    /**
     * Runs the check without error icons or focus changes, so the button is enabled exactly when
     * both fields pass.
     */
    private void updateMenu() {
        if (isAllNeededDataPresent(false, false, CALLER_ID_REFRESH_MENU)) {
            registerButton.setEnabled(true);
        } else {
            registerButton.setEnabled(false);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Email and password are stored by their read values, so the email is already lower-cased.
        outState.putSerializable(STATE_EMAIL, readUsername());
        outState.putSerializable(STATE_PASSWORD, readPassword());
        outState.putSerializable(STATE_FIELDS_WITH_ERRORS, fieldsWithErrors);
        // The list is rebuilt from which of the two fields currently show the error icon.
        fieldsWithErrors.clear();
        if (viewUsername.isErrorDrawableShowing()) {
            fieldsWithErrors.add(R.id.email);
        }
        if (viewPassword.isErrorDrawableShowing()) {
            fieldsWithErrors.add(R.id.password);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the email text and, after layout, the error icons of the saved field ids; a null
     * bundle means a fresh start and does nothing.
     */
    public void loadInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(STATE_FIELDS_WITH_ERRORS) != null) {
                // Posted to the root view so the icons are set once the views are laid out; the
                // activity check skips this if the fragment was torn down first.
                viewRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            Logger.debug(TAG, "loadInstanceState() -> viewRoot.post() -> run(): activity has been destroyed, not setting errors for the fields");
                            return;
                        }
                        fieldsWithErrors = (ArrayList<Integer>) savedInstanceState.getSerializable(STATE_FIELDS_WITH_ERRORS);
                        Drawable formErrorIcon = getResources().getDrawable(R.drawable.form_x);
                        for (Integer viewId : fieldsWithErrors) {
                            // A saved id may belong to any of the three Fontable field types, so
                            // each is tested and an id matching none of them is ignored.
                            if (viewRoot.findViewById(viewId) instanceof FontableTextView) {
                                ((FontableTextView) viewRoot.findViewById(viewId)).setErrorDrawableShowing(true, formErrorIcon);
                            } else if (viewRoot.findViewById(viewId) instanceof FontableEditText) {
                                ((FontableEditText) viewRoot.findViewById(viewId)).setErrorDrawableShowing(true, formErrorIcon);
                            } else if (viewRoot.findViewById(viewId) instanceof FontableAutoCompleteTextView) {
                                ((FontableAutoCompleteTextView) viewRoot.findViewById(viewId)).setErrorDrawableShowing(true, formErrorIcon);
                            }
                        }
                    }
                });
            }
            // An empty or missing saved email leaves the field as inflated.
            if (!TextUtils.isEmpty(savedInstanceState.getString(STATE_EMAIL))) {
                viewUsername.setText(savedInstanceState.getString(STATE_EMAIL));
            }
        }

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate and clears any pending callbacks on the handler so
        // none run after the fragment is gone.
        gartaBexAPI.getLocationService().removeLocationServiceListener(this);
        UIUtils.setSoftKeyboardVisible(getActivity(), getView(), false);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The "signUpNextTap" event is logged on every tap, before validation. Then checks run in
     * order: field validity (with error icons), the terms checkbox, then spaces in the password.
     * Only when all pass is the progress dialog shown and registration sent.
     */
    private void startRegister() {
        final HashMap<String, String> registerAnalyticEventHashMap = new HashMap<String, String>();
        registerAnalyticEventHashMap.put("screenname", "SignUp");
        registerAnalyticEventHashMap.put("signup", "email");
        registerAnalyticEventHashMap.put("note", readUsername());
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("signUpNextTap", registerAnalyticEventHashMap);

        // Error icons are set on failing fields; this call does not move focus or show the
        // keyboard.
        if (!isAllNeededDataPresent(true, false, CALLER_ID_START_REGISTERING)) {
            return;
        }
        if (!viewCheckTermsOfUse.isChecked()) {

            Toast.makeText(getActivity(), getString(R.string.error_agree_with_terms_of_use), Toast.LENGTH_LONG).show();

        } else if (viewPassword.getText().toString().contains(" ")) {

            showDialog(FRAGMENT_TAG_ERROR_PASSWORD_SPACE);

        } else {

            showDialog(TAG_DIALOG_PROGRESS_REGISTER);

            final Calendar bornOn = Calendar.getInstance();
            bornOn.setTimeInMillis(System.currentTimeMillis());
            bornOn.set(Calendar.YEAR, -13);
            bornOn.set(Calendar.DAY_OF_YEAR, -1);
            bornOn.set(Calendar.HOUR_OF_DAY, 0);
            bornOn.set(Calendar.MINUTE, 0);
            bornOn.set(Calendar.SECOND, 0);
            bornOn.set(Calendar.MILLISECOND, 0);
            gartaBexAPI.getStorage().getCountryCode(gartaBexAPI.getUserService());

            // Example: if the location service reported "de", "DE" is sent; if no callback has
            // arrived yet, "US" is used.
            final String iso2LetterCountryCodeFromStorage = iso2LetterCountryCode != null ? iso2LetterCountryCode : "US";

            String packageName = PackageUtils.getPackageName(getActivity());
            Logger.debug(TAG, "Package Name = " + packageName);

            // The locale string comes from the activity's current configuration, so registration
            // reflects the device language at tap time.
            gartaBexAPI.getUserService().registerUser(readUsername(), readPassword(), iso2LetterCountryCodeFromStorage,
                    getActivity().getResources().getConfiguration().locale.toString(), true, packageName);

            // The keyboard is hidden after the request is sent; the result arrives later through
            // onRegistrationSuccess or onRegistrationFailed.
            hideKeyboard(viewLayoutRoot);
        }
    }

    private void setUpTermsOfUseLink() {
        // The terms string is formatted with the remote-config about link and parsed as HTML;
        // LinkMovementMethod makes the link inside it tappable.
        viewTermsOfUse.setText(Html.fromHtml(getString(R.string.terms_of_agreement_2, gartaBexAPI.getFirebaseConfigService().getWebLinkAbout())));
        viewTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns true only when both fields pass. Example: an invalid email with a valid password
     * sets viewToFocus to the email field and returns false; if both fail, the email still gets
     * focus because it is checked first. The requestFocus argument is not read here.
     */
    private boolean isAllNeededDataPresent(boolean setErrorDrawables, boolean requestFocus, int callerId) {
        View viewToFocus = null;

        if (setErrorDrawables) {
            // focus first so that clearFocus() has a focused view to clear
            viewUsername.requestFocus();
            viewUsername.clearFocus();
        }

        boolean passed = true;
        if (Validator.isRegistrationUsernameValid(readUsername()) != 1) {
            if (setErrorDrawables) {
                viewUsername.setErrorDrawableShowing(true, formErrorIcon);
            }
            viewToFocus = viewUsername;
            passed = false;
        }

        // The password fails if it is empty, if the field's own validation rejects it, or if
        // Validator does not return 1.
        if (TextUtils.isEmpty(readPassword()) || !viewPassword.validateField() ||
                Validator.isPasswordValid(readPassword()) != 1) {
            if (setErrorDrawables) {
                viewPassword.setErrorDrawableShowing(true, formErrorIcon);
            }
            passed = false;
            if (viewToFocus == null) {
                viewToFocus = viewPassword;
            }
        }

        // Focus and keyboard handling only runs for callers other than the menu refresh and the
        // register tap.
        if (callerId != CALLER_ID_REFRESH_MENU && callerId != CALLER_ID_START_REGISTERING) {

            if (!passed) {
                viewToFocus.requestFocus();
            }

            // show the keyboard after the layout has handled the focus change
            final View finalViewToFocusOn = viewToFocus;
            viewLayoutRoot.post(new Runnable() {
                @Override
                public void run() {
                    UIUtils.setSoftKeyboardVisible(getActivity(), finalViewToFocusOn, true);
                }
            });
        }
        // Every caller except the menu refresh invalidates the activity's options menu; the null
        // check covers a detached fragment.
        if (callerId != CALLER_ID_REFRESH_MENU) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }
        }
        return passed;
    }

    private String readUsername() {
        return viewUsername.getText() == null ? "" : viewUsername.getText().toString().toLowerCase();
    }

    private String readPassword() {
        return viewPassword.getText() == null ? "" : viewPassword.getText().toString();
    }

    private void hideKeyboard(final View v) {
        UIUtils.setSoftKeyboardVisible(getActivity(), v, false);
    }

    @Override
    public void onClick(View v) {
        // The opt-out text view is the only view this fragment sets as a click listener target; it
        // opens the system settings screen.
        switch (v.getId()) {
            case R.id.google_login:
                onGooglePlusLoginClick();
                break;
            case R.id.facebook_login:
                onFacebookLoginClick();
                break;
            case R.id.ad_opt_out_textView:
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginSuccess(User user, boolean freshData, boolean sendPresence) {
        // Only fresh login data marks the current persona as already asked to find friends, before
        // the base class continues the login.
        if (freshData) {
            gartaBexAPI.getStorage().setHasBeenAskedToFindFriends(user.getCurrentPersona(), true);
        }
        super.onLoginSuccess(user, freshData, sendPresence);
    }

    @Override
    public void onLoginFailed(int userStatusCode, int errorCode) {
        // This only dismisses the general progress dialog; the base class's failure handling is
        // not called.
        dismissDialog(TAG_DIALOG_PROGRESS);

    }

    @Override
    public void onLoggedOut(User user, int statusCode) {
        super.onLoggedOut(user, statusCode);
    }

    @Override
    public void onRegistrationFailed(int statusCode, int errorcode) {

        // The registration progress dialog from startRegister is dismissed first, whatever the
        // status code.
        dismissDialog(TAG_DIALOG_PROGRESS_REGISTER);
        // 5008 shows the textplus email-taken dialog and 5009 the gartabex one, each with an
        // analytics event. Every other status goes to the base class.
        switch (statusCode) {
            case 5008:
                sendEmailAlreadyInUseAnaLyticEvent("FRAGMENT_TAG_ERROR_EMAIL_TAKEN_TEXTPLUS", errorcode);
                showDialog(FRAGMENT_TAG_ERROR_EMAIL_TAKEN_TEXTPLUS);

                break;
            case 5009:
                showDialog(FRAGMENT_TAG_ERROR_EMAIL_TAKEN_GARTABEX);
                sendEmailAlreadyInUseAnaLyticEvent("FRAGMENT_TAG_ERROR_EMAIL_TAKEN_GARTABEX", errorcode);
                break;
            default:
                super.onRegistrationFailed(statusCode, errorcode);
                break;
        }
    }

    @Override
    public void onRegistrationSuccess() {
        super.onRegistrationSuccess();
    }

    @Override
    public void onLocationReceived(Object city) {
    }

    /**
     * Any case from the location service is normalized to upper case, e.g. "us" becomes "US".
     */
    @Override
    public void onCountryCodeRetrieved(String countryCode) {
        this.iso2LetterCountryCode = countryCode.toUpperCase();
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {

        // Both email-taken dialogs share the same texts and buttons and differ only in id. The
        // password dialog has a single OK button.
        if (FRAGMENT_TAG_ERROR_EMAIL_TAKEN_GARTABEX.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_ERROR_EMAIL_TAKEN_GARTABEX,
                    getString(R.string.error_message_registration_failed_email_in_use),
                    getString(R.string.email_in_use_title),
                    getString(R.string.button_dismiss),
                    getString(R.string.sign_in));
        } else if (FRAGMENT_TAG_ERROR_EMAIL_TAKEN_TEXTPLUS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_ERROR_EMAIL_TAKEN_TEXTPLUS,
                    getString(R.string.error_message_registration_failed_email_in_use),
                    getString(R.string.email_in_use_title),
                    getString(R.string.button_dismiss),
                    getString(R.string.sign_in));
        } else if (FRAGMENT_TAG_ERROR_PASSWORD_SPACE.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_ERROR_PASSWORD_SPACE,
                    getString(R.string.no_space_allowed_in_password),
                    getString(R.string.error_password),
                    getString(R.string.btn_ok));
        } else {
            return super.onCreateDialog(tag);
        }
    }

    /**
     * Logs "nonsocialSignUpFail" with the lower-cased email, the dialog tag name as the reason,
     * and the error code as a string.
     */
    private void sendEmailAlreadyInUseAnaLyticEvent(String failureReasone, int errorCode) {
        final HashMap<String, String> analyticEventHashMap = new HashMap<String, String>();
        analyticEventHashMap.put("email", readUsername());
        analyticEventHashMap.put("reason", failureReasone);
        analyticEventHashMap.put("errorcode", String.valueOf(errorCode));
        analyticEventHashMap.put("screenname", "SignUp");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("nonsocialSignUpFail", analyticEventHashMap);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int dialogId) {
        // Both email-taken dialogs open LoginActivity with the entered email; the second also
        // passes the textplus platform. Finishing the activity removes the sign-up screen from the
        // back stack.
        if (dialogId == ID_DIALOG_ERROR_EMAIL_TAKEN_GARTABEX) {
            // open the login screen with the entered email
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("com.gartabex.android.activity.EXTRA_LOGIN_USERNAME", readUsername());
            startActivity(intent);
            getActivity().finish();
        } else if (dialogId == ID_DIALOG_ERROR_EMAIL_TAKEN_TEXTPLUS) {
            // open the login screen with the entered email on the textplus platform
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("com.gartabex.android.activity.EXTRA_LOGIN_USERNAME", readUsername());
            intent.putExtra("com.gartabex.android.activity.EXTRA_PLATFORM", "textplus");
            startActivity(intent);
            getActivity().finish();
        } else {
            // Every other dialog id, including the password-space dialog, is handled by the base
            // class.
            super.onPositiveOrNeutralClicked(dialogFragment, dialogId);
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialogFragment, int dialogId) {
        super.onNegativeClicked(dialogFragment, dialogId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the results and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment, which pass them to the base class.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        super.onPermissionsGranted(requestCode, list);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        super.onPermissionsDenied(requestCode, list);
    }
}
