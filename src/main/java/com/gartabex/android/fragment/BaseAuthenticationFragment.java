/*
 * Base fragment for login and sign-up screens that turns authentication results from the user
 * service into navigation, error dialogs and analytics events. It registers itself as the
 * authentication listener in onCreate and unregisters in onDestroy. On login success it checks the
 * login permission set through EasyPermissions. If any are missing, it keeps the registration and
 * migration flags in fields and requests the permissions, and the grant or deny callback later
 * reads those fields to open the home screen. Failure codes map to a message, title and reason
 * string, and repeated login failures switch to a password-recovery dialog; two flags survive
 * recreation through the saved-state bundle.
 */
package com.gartabex.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gartabex.android.R;
import com.gartabex.android.activity.BrowserActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.PasswordRecoverActivity;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.data.User;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.util.Logger;
import com.gartabex.util.UserUtil;
import com.pushspring.sdk.PushSpring;

import java.util.HashMap;
import java.util.List;

import me.kiip.sdk.Kiip;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements three callback interfaces: authentication results from the user service, button and
 * cancel events from the custom dialogs, and permission results from EasyPermissions.
 */
public class BaseAuthenticationFragment extends BaseFragment implements AuthenticationListener,
        GartaBexCustomDialogFragmentInterface, EasyPermissions.PermissionCallbacks {

  private static final String TAG = BaseAuthenticationFragment.class.getName();

  /**
   * Passed to the Google Play services error dialog as its request code.
   */
  private static final int GOOGLE_PLAY_ERROR_REQUEST = 1;
  private static final int GOOGLE_PLAY_ERROR_DIALOG = 2;
  private static final int GOOGLE_PLAY_TOKEN_REQUEST = 3;
  /**
   * Request code for the browser activity that runs the Facebook OAuth flow.
   */
  private static final int AUTHENTICATION_LOGIN_REQUEST = 1337;
  /**
   * Filters permission callbacks so only the login permission request started in onLoginSuccess
   * leads to navigation.
   */
  private static final int PERMISSIONS_REQUEST = 2674;

  private static final String GOOGLE_OAUTH_REQUEST = "oauth2:server:client_id:%s:api_scope:%s";
  private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID";
  private static final String[] SCOPE_LIST = {"https://www.googleapis.com/auth/plus.login", "profile", "email"};

  /**
   * Bundle keys under which onSaveInstanceState writes the two flags that onCreate reads back.
   */
  private static final String KEY_IS_AUTHENTICATING = "com.textplus.android.KEY_IS_AUTHENTICATING";
  private static final String KEY_IS_RESOLVING_ERROR = "com.textplus.android.KEY_IS_RESOLVING_ERROR";

  /**
   * Serves both as the argument key for the Google error code and as the fragment tag for the
   * error dialogs that showGoogleErrorDialog and showErrorDialog display.
   */
  private static final String DIALOG_ERROR = "com.textplus.android.DIALOG_ERROR";

  private Handler uiHandler;

  /**
   * While true, onGooglePlusLoginClick returns at once; the value is restored from the saved state
   * after recreation.
   */
  private boolean isAuthenticating;
  private boolean isResolvingError;
  /**
   * When shouldInvalidateToken is set and a token is held, both onLoginSuccess and onLoginFailed
   * invalidate it through GoogleAuthUtil before doing anything else.
   */
  private String googleToken;
  private boolean shouldInvalidateToken;
  /**
   * Counts login failures for this fragment instance; it is not saved in the bundle, so a
   * recreated fragment starts again at zero.
   */
  private int loginErrorCount;

  public static final String BUNDLE_PROVIDER_ID = "com.gartabex.android.provider";
  public static final String BUNDLE_CODE_ID = "com.gartabex.android.code";

  /**
   * Tags handed to showDialog and dismissDialog; onCreateDialog turns each into the matching
   * dialog fragment.
   */
  protected final static String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
  protected final static String TAG_DIALOG_PROGRESS_REGISTER = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS_REGISTER";
  protected final static String TAG_DIALOG_ERROR = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_ERROR";
  protected final static String TAG_DIALOG_THIRD_LOGIN_ERROR = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_THIRD_LOGIN_ERROR";


  /**
   * Dialog ids passed to GartaBexCustomDialogFragment and returned in the click callbacks, where
   * onPositiveOrNeutralClicked checks for the third-failure id.
   */
  protected static final int ID_DIALOG_PROGRESS = 1;
  protected static final int ID_DIALOG_ERROR = 2;
  protected static final int ID_DIALOG_THIRD_LOGIN_ERROR = 3;

  /**
   * Analytics event name used by showErrorDialog; each failure callback sets it before showing the
   * dialog, and it stays empty until the first failure.
   */
  private String loginSignUpFailureEvent = "";
  /**
   * Hold the onLoginSuccess flags across the asynchronous permission request, because the
   * permission callbacks receive only a request code and the permission list.
   */
  private boolean wasThereUserRegistration = false;
  private boolean wasUserMigrated = false;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A Handler created with no arguments binds to the looper of the calling thread, here the
    // thread running onCreate.
    uiHandler = new Handler();
    if (savedInstanceState != null) {
      isAuthenticating = savedInstanceState.getBoolean(KEY_IS_AUTHENTICATING);
      isResolvingError = savedInstanceState.getBoolean(KEY_IS_RESOLVING_ERROR);
    }
    setHasOptionsMenu(true);
    // Paired with unRegisterAuthenticationListener in onDestroy so the user service stops calling
    // back into a destroyed fragment.
    gartaBexAPI.getUserService().registerAuthenticationListener(this);

    // Reset on every creation, so the three-failure rule counts only within this instance.
    loginErrorCount = 0;
  }

  @Override
  public void onResume() {
    super.onResume();

    // If a login already completed while the screen was in the background, the host activity is
    // closed rather than shown again.
    if (gartaBexAPI.getUserService().isLoggedIn()) {
      getActivity().finish();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Shows the Google Play services error dialog for the code stored under DIALOG_ERROR in its
   * arguments.
   */
  public static class ErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      int errorCode = getArguments().getInt(DIALOG_ERROR);
      return GooglePlayServicesUtil.getErrorDialog(errorCode,
          getActivity(), GOOGLE_PLAY_ERROR_REQUEST);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // Reports the dismissal only when the dialog is nested in a parent fragment; otherwise
      // nothing is notified.
      if (getParentFragment() != null) {
        ((BaseAuthenticationFragment) getParentFragment()).onDialogDismissed();
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The settings menu appears only when the debug override flag is on.
    if (GeneralUtil.shouldOverrideDebug) {
      inflater.inflate(R.menu.general, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_settings:
        startActivity(new Intent(getActivity(), SettingsActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Returns at once while an authentication is in progress. When Google Play services are not
   * available, the status code is passed to the error dialog so the user can resolve it.
   */
  protected void onGooglePlusLoginClick() {
    if (isAuthenticating) {
      return;
    }
    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    if (errorCode != ConnectionResult.SUCCESS) {
      showGoogleErrorDialog(errorCode);
    }
  }

  protected void onFacebookLoginClick() {
    // Builds the Facebook OAuth dialog URL from the app id and the redirect URI supplied by the
    // user service. BrowserActivity reads the URL from the intent extra, and its result returns to
    // onActivityResult under AUTHENTICATION_LOGIN_REQUEST.
    String url = String.format("https://www.facebook.com/dialog/oauth?client_id=%s&redirect_uri=%s",
        "YOUR_FACEBOOK_APP_ID", gartaBexAPI.getUserService().getFacebookUrl());
    Intent intent = new Intent(getActivity(), BrowserActivity.class);
    intent.putExtra("com.gartabex.android.AUTHENTICATION_URL", url);
    startActivityForResult(intent, AUTHENTICATION_LOGIN_REQUEST);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results from the browser and Google flows are logged here with their request and result
    // codes.
    Logger.debug(TAG, "onActivityResult() " + requestCode + " resultCode " + resultCode);
  }

  /**
   * Maps an authentication error code to a dialog message, title and analytics reason; serverError
   * plays no part in the choice and is only sent to analytics. For example, code 5010 gives the
   * wrong-username-or-password message, the sign-in title and reason
   * LOGIN_FAILED_WRONG_USERNAME_OR_PASSWORD, while an unlisted code such as 42 falls to the
   * default generic message and title.
   */
  private void showErrorDialog(int code, int serverError) {
    String message;
    String title;
    String reason;
    switch (code) {
      case -1:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_GENERAL_ERROR";
        break;
      case 9:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_EMAIL_EMPTY";
        break;
      case 5:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_EMAIL_FORMAT_INVALID";
        break;
      case 4:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_EMAIL_TOO_SHORT";
        break;
      case 3:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_EMAIL_TOO_LONG";
        break;

      case 2:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_PASSWORD_EMPTY";
        break;
      // Unlike the other field-validation codes, a too-short password gets its own message and the
      // sign-in title.
      case 7:
        message = getString(R.string.error_short_password);
        title = getString(R.string.title_error_sign_in);
        reason = "REASON_PASSWORD_TOO_SHORT";
        break;
      case 6:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_PASSWORD_TOO_LONG";
        break;

      case 17:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_FIRSTNAME_EMPTY";
        break;
      case 13:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_FIRSTNAME_TOO_SHORT";
        break;
      case 15:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_LASTNAME_TOO_SHORT";
        break;
      case 14:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_FIRSTNAME_TOO_LONG";
        break;
      case 18:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_LASTNAME_EMPTY";
        break;
      case 16:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_LASTNAME_TOO_LONG";
        break;
      case 8:
        message = getString(R.string.error_register_too_young);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_AGE_FAILED";
        break;
      // Codes from 5001 to 5013 are server-side results: registration failures carry the sign-up
      // title and login failures the sign-in title.
      case 5002:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_GETTING_TICKET_FAILED";
        break;
      case 5007:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_GETTING_USER_URL_FAILED";
        break;
      case 5003:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_CREATING_USER_FAILED";
        break;
      case 5004:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_REQUESTING_USER_FAILED";
        break;
      case 5012:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_UNKNOWN_SERVER_ERROR";
        break;
      case 5011:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_BAD_DATA";
        break;
      case 5009:
        message = getString(R.string.error_register_username_already_exists);
        title = getString(R.string.title_error_sign_up);
        reason = "REGISTER_FAILED_USERNAME_TAKEN_GARTABEX";
        break;

      case 5001:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_in);
        reason = "LOGIN_FAILED_GETTING_TICKET_FAILED";
        break;
      case 5006:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_in);
        reason = "LOGIN_FAILED_GETTING_USER_URL_FAILED";
        break;
      case 5005:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error_sign_in);
        reason = "LOGIN_FAILED_REQUESTING_USER_FAILED";
        break;
      case 5010:
        message = getString(R.string.error_login_wrong_username_or_password);
        title = getString(R.string.title_error_sign_in);
        reason = "LOGIN_FAILED_WRONG_USERNAME_OR_PASSWORD";
        break;
      case 5013:
        message = getString(R.string.user_banned_message);
        title = getString(R.string.title_error_sign_in);
        reason = "LOGIN_USER_BANNED";
        break;

      case 10:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_PSTN_TOO_LONG";
        break;
      case 11:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_PSTN_TOO_SHORT";
        break;
      case 12:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_PSTN_EMPTY";
        break;
      case 19:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_TPTN_TOO_LONG";
        break;
      case 20:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_TPTN_TOO_SHORT";
        break;
      case 21:
        message = getString(R.string.error_register_bad_data);
        title = getString(R.string.title_error_sign_up);
        reason = "REASON_TPTN_EMPTY";
        break;

      default:
        message = getString(R.string.error_register_login_unknown_error);
        title = getString(R.string.title_error);
        reason = "DEFAULT_LOGIN_ERROR";
        break;
    }

    // A single-button dialog with the error id; its button and cancel callbacks only dismiss it.
    GartaBexCustomDialogFragment dialog = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR, message, title, getString(R.string.btn_ok));

    // report error log to analytics
    EditText emailEditText = (EditText) getActivity().findViewById(R.id.email);
    // Analytics are sent only when the host layout has an email field, and the event name comes
    // from whichever failure callback ran last.
    if (emailEditText != null) {
      String email = emailEditText.getText().toString();
      HashMap<String, String> hm = new HashMap<String, String>();
      hm.put("email", email);
      hm.put("reason", reason);
      hm.put("errorcode", String.valueOf(serverError));
      // The screen name is added only for the two known failure events; any other event name is
      // logged without it.
      if (loginSignUpFailureEvent.equalsIgnoreCase("nonsocialSignUpFail")) {
        hm.put("screenname", "SignUp");
      } else if (loginSignUpFailureEvent.equalsIgnoreCase("loginErr")) {
        hm.put("screenname", "Login");
      }
      // Marks events from a session opened from a push notification, per the boolean argument on
      // this fragment.
      if (this.getArguments() != null && this.getArguments().getBoolean("com.gogii.gartabex.IS_FROM_PUSH", false)) {
        hm.put("note", "localNotificationShown");
      }
      gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(loginSignUpFailureEvent, hm);
    }
    // Shown under the same tag the Google error dialog uses, so showGoogleErrorDialog looks up
    // this tag as well.
    dialog.show(getFragmentManager(), DIALOG_ERROR);
  }

  /**
   * Avoids stacking Google error dialogs by reusing the tag lookup. getShowsDialog is true by
   * default for a DialogFragment, so an existing fragment under the tag normally causes an early
   * return; otherwise the old one is dismissed and a new one carries the error code in its
   * arguments.
   */
  private void showGoogleErrorDialog(int errorCode) {
    Logger.debug(TAG, "showErrorDialog()");
    ErrorDialogFragment f = (ErrorDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_ERROR);
    if (f != null) {
      if (f.getShowsDialog()) {
        return;
      }
      f.dismiss();
    }
    f = new ErrorDialogFragment();
    Bundle args = new Bundle();
    args.putInt(DIALOG_ERROR, errorCode);
    f.setArguments(args);
    f.show(getFragmentManager(), DIALOG_ERROR);
  }

  /**
   * Clears the resolving flag and dismisses any error dialog still under the tag. The fragment
   * manager is null once this fragment is detached, hence the check.
   */
  public void onDialogDismissed() {
    isResolvingError = false;
    if (getFragmentManager() != null) {
      ErrorDialogFragment dialogFragment = (ErrorDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_ERROR);
      if (dialogFragment != null) {
        dialogFragment.dismiss();
      }
    }
  }

  @Override
  public void onLoginSuccess(User user, boolean wasThereUserReg, boolean wasUserMigrated) {
    Logger.debug(TAG, "onLoginSuccess(" + wasThereUserReg + ")");
    if (shouldInvalidateToken && googleToken != null) {
      GoogleAuthUtil.invalidateToken(getActivity(), googleToken);
    }
    if (getActivity() != null) {

      // With every login permission already granted, the home screen opens at once and no
      // permission callback follows.
      if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.LOGIN_PERMISSIONS)) {
        navigateHomeScreenAfterPermissions(wasThereUserReg, wasUserMigrated);
      } else {
        wasThereUserRegistration = wasThereUserReg;
        // The parameter shadows the field of the same name, so the field needs the explicit this.
        this.wasUserMigrated = wasUserMigrated;
        // A null rationale is passed; the answer arrives in onRequestPermissionsResult with
        // PERMISSIONS_REQUEST.
        EasyPermissions.requestPermissions(this, null,
            PERMISSIONS_REQUEST, PermissionsUtil.LOGIN_PERMISSIONS);
      }

    }
    Crashlytics.setUserIdentifier(user.getUserId());
    Crashlytics.setUserEmail(UserUtil.getVerifiedEmailAddress(user));
    Crashlytics.setUserName(UserUtil.getUsername(user));

    // Each third-party SDK call sits in its own try so one failure neither skips the other nor
    // escapes the authentication callback.
    try {
      Logger.debug(TAG, "User is logged in – Pushspring transmission allowed");
      PushSpring.sharedPushSpring().setTransmissionAllowed(true);
    } catch (Exception e) {
      Logger.error(TAG, e);
    }
    try {
      Kiip.getInstance().setUserId(user.getUserId());
      Kiip.getInstance().setEmail(UserUtil.getVerifiedEmailAddress(user));
    } catch (Exception e) {
      Logger.error(TAG, e);
    }
  }

  /**
   * Opens the home screen and closes the authentication activity. The invite-friends extra is set
   * when either flag is true: for example registration false with migration true gives
   * INVITE_FRIENDS true, WAS_MIGRATED true and the registration extra false.
   */
  private void navigateHomeScreenAfterPermissions(boolean wasThereUserReg, boolean wasUserMigrated) {
    Intent intent = new Intent(getActivity(), HomeActivity.class);
    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity in the task and clears the
    // activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (wasThereUserReg || wasUserMigrated) {
      intent.putExtra("com.android.gartabex.INVITE_FRIENDS", true);
    }

    intent.putExtra("com.android.gartabex.WAS_MIGRATED", wasUserMigrated);
    intent.putExtra("com.android.gartabex.INTETN_WAS_REGISTRATION", wasThereUserReg);

    EditText emailEditText = (EditText) getActivity().findViewById(R.id.email);
    if (emailEditText != null) {
      String email = emailEditText.getText().toString();
      HashMap<String, String> hm = new HashMap<String, String>();
      hm.put("email", email);
      hm.put("screenname", "Login");
      if (this.getArguments() != null && this.getArguments().getBoolean("com.gogii.gartabex.IS_FROM_PUSH", false)) {
        hm.put("note", "localNotificationShown");
      }
      // A registration already logs its own sign-up success event in onRegistrationSuccess, so the
      // login-success event is skipped for it.
      if (!wasThereUserReg) {
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("nonsocialLoginSuccess", hm);
      }
    }

    // Pending fresh-install and logout reminder alarms are cancelled before the home screen
    // starts.
    gartaBexAPI.getAlarmService().cancelFreshInstallAlarmNotification();
    gartaBexAPI.getAlarmService().cancelLogoutAlarmNotification();

    startActivity(intent);
    // Finishing the host activity keeps Back from returning to the login screen.
    getActivity().finish();
  }

  @Override
  public void onLoginFailed(int code, int serverError) {
    Logger.debug(TAG, "onLoginFailed(" + code + ")");
    dismissDialog(TAG_DIALOG_PROGRESS);
    if (shouldInvalidateToken && googleToken != null) {
      GoogleAuthUtil.invalidateToken(getActivity(), googleToken);
    }
    loginSignUpFailureEvent = "loginErr";

    loginErrorCount++;

    if (loginErrorCount < 3) {
      // The mapped error dialog needs a context for its strings and a fragment manager, so it is
      // shown only while the fragment is attached.
      if (getActivity() != null && isAdded()) {
        showErrorDialog(code, serverError);
      }
    } else {
      showDialog(TAG_DIALOG_THIRD_LOGIN_ERROR);
    }

  }

  @Override
  public void onLoggedOut(User user, int code) {
    Logger.debug(TAG, "onLoggedout(" + code + ")");
  }

  @Override
  public void onRegistrationSuccess() {
    Logger.debug(TAG, "onRegistrationSuccess()");
    if (getActivity() != null) {
      EditText emailEditText = (EditText) getActivity().findViewById(R.id.email);
      if (emailEditText != null) {
        String email = emailEditText.getText().toString();
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("email", email);
        hm.put("screenname", "SignUp");
        if (this.getArguments() != null && this.getArguments().getBoolean("com.gogii.gartabex.IS_FROM_PUSH", false)) {
          hm.put("note", "localNotificationShown");
        }
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("nonsocialSignUpSuccess", hm);
      }
    }
  }

  @Override
  public void onRegistrationFailed(int code, int serverError) {
    // When detached, the whole handler is skipped, including dismissing the progress dialog.
    if (getActivity() != null) {
      Logger.debug(TAG, "onRegistrationFailed(" + code + ") httpErrorCode " + serverError);
      dismissDialog(TAG_DIALOG_PROGRESS);
      loginSignUpFailureEvent = "nonsocialSignUpFail";
      showErrorDialog(code, serverError);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Turns off GPS through the location service before cleaning up callbacks.
    gartaBexAPI.getLocationService().turnOffGps();

    if (uiHandler != null) {
      // A null token removes every pending callback and message on the handler, so none runs after
      // destruction.
      uiHandler.removeCallbacksAndMessages(null);
    }
    gartaBexAPI.getUserService().unRegisterAuthenticationListener(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The flags are written before the superclass saves its state, under the keys onCreate reads.
    outState.putBoolean(KEY_IS_AUTHENTICATING, isAuthenticating);
    outState.putBoolean(KEY_IS_RESOLVING_ERROR, isResolvingError);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int dialogId) {
    Logger.debug(TAG, "onPositiveOrNeutralClicked()");
    // This dialog opens password recovery
    if (dialogId == ID_DIALOG_THIRD_LOGIN_ERROR) {
      startActivity(new Intent(getActivity(), PasswordRecoverActivity.class));
    }

    fragment.dismiss();
  }

  @Override
  public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int dialogId) {
    Logger.debug(TAG, "onPositiveOrNeutralClicked()");
    fragment.dismiss();
  }

  @Override
  public void setUpGartaBexDialog(GartaBexCustomDialogFragment fragment) {
    Logger.debug(TAG, "onNegativeClicked()");
  }

  @Override
  public void onCancel(GartaBexCustomDialogFragment fragment, int resultCode) {
    Logger.debug(TAG, "onCancel()");
    fragment.dismiss();
  }

  @Override
  protected DialogFragment onCreateDialog(String tag) {

    if (TAG_DIALOG_PROGRESS.equals(tag)) {
      return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
    } else if (TAG_DIALOG_PROGRESS_REGISTER.equals(tag)) {
      return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, getString(R.string.creating_account), false, true);
    } else if (TAG_DIALOG_THIRD_LOGIN_ERROR.equals(tag)) {
      return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_THIRD_LOGIN_ERROR,
          getString(R.string.error_third_sign_in),
          getString(R.string.title_error_sign_in),
          getString(R.string.more_try_again),
          getString(R.string.forgot_password));
    }

    return super.onCreateDialog(tag);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the login permission request is forwarded to EasyPermissions, which then calls
    // onPermissionsGranted or onPermissionsDenied on this fragment.
    if (requestCode == PERMISSIONS_REQUEST) {
      EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    if (requestCode == PERMISSIONS_REQUEST) {
      Logger.debug(TAG, "onPermissionsGranted " + wasThereUserRegistration + "  " + wasUserMigrated);
      navigateHomeScreenAfterPermissions(wasThereUserRegistration, wasUserMigrated);
      gartaBexAPI.getContactsService().onPermissionsGrated();
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    if (requestCode == PERMISSIONS_REQUEST) {
      Logger.debug(TAG, "onPermissionsDenied " + wasThereUserRegistration + "  " + wasUserMigrated);
      navigateHomeScreenAfterPermissions(wasThereUserRegistration, wasUserMigrated);
    }
  }

}
