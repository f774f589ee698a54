/*
 * Drives the landing screen: a paged, country-specific intro with sign-up and login buttons that
 * route to their screens. The country code comes from storage or, if absent, from a
 * location-service callback that then builds the pager, with a progress bar shown until then.
 * Sign-up may first need a SafetyNet reCAPTCHA token that the server must accept before the
 * register permission check runs. Both flows ask for runtime permissions through EasyPermissions
 * and navigate whether they are granted or denied. Page views and taps are logged as analytics
 * events keyed by a page name. The fragment registers as an authentication listener in onCreate
 * and unregisters in onDestroy.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.neovisionaries.i18n.CountryCode;
import com.gartabex.android.R;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.RegisterActivity;
import com.gartabex.android.adapter.AnimatedLandingPageAdapter;
import com.gartabex.android.firebase.FirebaseFunctionsUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.view.CirclePageIndicator;
import com.gartabex.data.User;
import com.gartabex.location.LocationServiceListener;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AnimatedLandingPageFragment extends BaseFragment implements
        View.OnClickListener,
        LocationServiceListener,
        EasyPermissions.PermissionCallbacks,
        AuthenticationListener {

    private static String TAG = "AnimatedLandingPageFragment";

    /**
     * Request code for the register flow; onPermissionsGranted and onPermissionsDenied treat this
     * code as register and every other code as login.
     */
    private static final int PERMISSIONS_REQUEST = 1337;
    /**
     * Request code for the login flow; the permission callbacks only compare against
     * PERMISSIONS_REQUEST, so this value just has to differ from it.
     */
    private static final int PERMISSIONS_REQUEST_LOGIN = 1338;

    private Button loginButton;
    private Button signUpButton;

    private ProgressBar loadingProgressBar;
    /**
     * Null until read from storage or set by onCountryCodeRetrieved; it selects the adapter's
     * content and the analytics name of page 4.
     */
    private CountryCode countryCode;

    private CirclePageIndicator mIndicator;

    private ViewPager viewPager;
    private CompositeDisposable compositeDisposable;

    /**
     * Static method that returns a new instance of this fragment
     *
     * @return fragment The new Fragment!
     */
    public static AnimatedLandingPageFragment newInstance() {
        AnimatedLandingPageFragment animatedLandingPageFragment = new AnimatedLandingPageFragment();

        Bundle args = new Bundle();
        animatedLandingPageFragment.setArguments(args);
        return animatedLandingPageFragment;
    }


    /**
     * Logs a screen view analytics event whenever a new page is selected.
     */
    private ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Builds one event per newly selected page, e.g. selecting position 2 logs screenView
            // with screenname funPhoneCo.
            HashMap<String, String> animatedLandingPageData = new HashMap<String, String>();
            animatedLandingPageData.put("screenname", getScreenName(position));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", animatedLandingPageData);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onLoginSuccess(User user, boolean freshLogin, boolean accountImported) {
        Logger.debug(TAG, "onLoginSuccess");
        // The callback can arrive after the fragment is detached, when getActivity returns null;
        // otherwise a successful login closes the host activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onLoginFailed(int errorCode, int errorDescriptionResId) {
        Logger.debug(TAG, "onLoginFailed: " + errorCode);
    }

    @Override
    public void onLoggedOut(User user, int errorCode) {

    }

    @Override
    public void onRegistrationSuccess() {

    }

    @Override
    public void onRegistrationFailed(int errorCode, int errorDescriptionResId) {

    }

    /**
     * Registers this fragment as an authentication listener.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unRegisterAuthenticationListener in removeListeners, which onDestroy calls,
        // so the user service stops calling back into a destroyed fragment.
        gartaBexAPI.getUserService().registerAuthenticationListener(this);
    }

    /**
     * Inflates the layout file and returns it as a View.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_animated_landing_page_main, null);

        bindUIElements(view);

        /* Grab the cached country code, and request it only if not present */
        countryCode = gartaBexAPI.getStorage().getCountryCode(gartaBexAPI.getUserService());
        // With no cached code the pager stays unbuilt and the progress bar visible until
        // onCountryCodeRetrieved fires; with a cached code the pager is built immediately.
        if (countryCode == null) {
            gartaBexAPI.getLocationService().requestCountryCode();
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            buildViewPager();
        }

        // The page listener is only attached later in addListeners and reports only later
        // selections, so the view of the first page is logged here.
        if (viewPager.getCurrentItem() == 0) {
            HashMap<String, String> animatedLandingPageData = new HashMap<String, String>();
            animatedLandingPageData.put("screenname", getScreenName(viewPager.getCurrentItem()));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", animatedLandingPageData);
        }

        addListeners();
        return view;
    }


    /**
     * Method called when this Fragment's state is Resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Method called when this Fragment's state is Paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Method called when this Fragment's state is Stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Method called when this Fragment's state is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy()");

        System.gc();
        // Undoes both addListeners and the onCreate registration; it dereferences the bound
        // buttons and pager, so it requires that onCreateView has run.
        removeListeners();
    }


    /**
     * Helper method that binds the user-interface (UI) elements to their associated
     * objects.
     */
    private void bindUIElements(View view) {
        mIndicator = view.findViewById(R.id.indicator);
        signUpButton = view.findViewById(R.id.sign_up_button);
        loginButton = view.findViewById(R.id.log_in_button);
        viewPager = view.findViewById(R.id.main_view_pager);
        loadingProgressBar = view.findViewById(R.id.landing_progressbar);
    }


    /**
     * Builds the view pager adapter for the current country code and attaches the page indicator.
     */
    private void buildViewPager() {
        // Also reached from the location callbacks, so the null check skips building when no view
        // has been bound yet; hiding the progress bar here covers that callback path.
        if (viewPager != null) {
            Logger.debug(TAG, "buildViewPager() -> countryCode: " + countryCode);
            loadingProgressBar.setVisibility(View.GONE);
            // A new adapter is made on every call, so a later country-code callback replaces the
            // pages with ones for the new code.
            viewPager.setAdapter(new AnimatedLandingPageAdapter(countryCode, gartaBexAPI, getActivity()));
            mIndicator.setViewPager(viewPager);
        }
    }

    private void addListeners() {
        /* Set the onClickListeners */
        signUpButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
    }

    private void removeListeners() {
        /* Clear the onClickListeners */
        signUpButton.setOnClickListener(null);
        loginButton.setOnClickListener(null);

        viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);

        gartaBexAPI.getUserService().unRegisterAuthenticationListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_up_button:
                // When remote config forces reCAPTCHA, the register permission check runs only
                // after the token passes server verification; otherwise it runs straight away.
                if (gartaBexAPI.getFirebaseConfigService().isSignUpForceRecaptcha()) {
                    verifyUserWithRecaptcha(getActivity());
                } else {
                    launchRegisterScreen();
                }
                break;
            case R.id.log_in_button:
                // Without the pre-login permissions a request is made, and the login screen then
                // opens from onPermissionsGranted or onPermissionsDenied, whichever
                // EasyPermissions reports.
                if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.PRE_LOGIN_PERMISSIONS)) {
                    navigateLoginScreenScreen();
                } else {
                    EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST_LOGIN, PermissionsUtil.PRE_LOGIN_PERMISSIONS);
                }
                break;
            default:
                break;
        }
    }

    private void launchRegisterScreen() {
        // Same pattern as login: with the permissions present the register screen opens now,
        // otherwise it opens from the permission callbacks under PERMISSIONS_REQUEST.
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.REGISTER_TAPPED)) {
            navigateRegisterScreen();
        } else {
            EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST, PermissionsUtil.REGISTER_TAPPED);
        }
    }

    private void verifyUserWithRecaptcha(Activity context) {
        SafetyNetClient client = SafetyNet.getClient(context);

        // Uses the site key from resources; the listeners below are bound to the activity, so the
        // Tasks API drops them when that activity stops.
        Task<SafetyNetApi.RecaptchaTokenResponse> task =
                client.verifyWithRecaptcha(context.getString(R.string.safety_net_recaptcha_key));

        task
                .addOnSuccessListener(context, response -> {
                    // An empty token is ignored entirely: no server call and no dialog, so the
                    // user simply stays on this screen.
                    if (!response.getTokenResult().isEmpty()) {
                        // Validate the user response token on the server
                        verifyTokenOnServer(response.getTokenResult());
                    }
                })
                .addOnFailureListener(context, e -> {
                    // Both failure kinds show the same network error dialog; only the log differs,
                    // with an ApiException logged by its status code name.
                    if (e instanceof ApiException) {
                        // An error occurred when communicating with the
                        // reCAPTCHA service. Refer to the status code to
                        // handle the error appropriately.
                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        Logger.error(TAG, "Error message: " + CommonStatusCodes.getStatusCodeString(statusCode));
                        showRecaptchaNetworkFailDialog();
                    } else {
                        // A different, unknown type of error occurred.
                        Logger.error(TAG, "Unknown type of error: " + e.getMessage());
                        showRecaptchaNetworkFailDialog();
                    }
                });
    }

    private void verifyTokenOnServer(String tokenResponse) {
        // Sends token to Firebase function and check on server side if it is success or not.
        addToDisposables(FirebaseFunctionsUtil.verifyRecaptcha(tokenResponse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // These callbacks run on the main thread through observeOn, while the request
                    // itself runs on the io scheduler set in FirebaseFunctionsUtil; a false
                    // success shows a failure dialog distinct from the network error one.
                    if (response.getSuccess()) {
                        // Recaptcha verification passed, continue with register phone number process
                        launchRegisterScreen();
                    } else {
                        // Recaptcha verification failed, not allow to continue
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        builder.setTitle(R.string.recaptcha_failure_title)
                                .setMessage(R.string.recaptcha_failure_message)
                                .show();
                    }
                }, error ->{
                    // Request or parsing errors end here and show the same dialog as a SafetyNet
                    // failure.
                    Logger.error(TAG, error.getMessage());
                    showRecaptchaNetworkFailDialog();
                }));
    }

    /**
     * Shared by SafetyNet failures and server request errors, so the user sees one message for any
     * failure to complete the check.
     */
    private void showRecaptchaNetworkFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.recaptcha_error_title)
                .setMessage(R.string.recaptcha_error_message)
                .show();
    }


    private void navigateLoginScreenScreen() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);

        // After starting the activity it logs loginTap with the current page, e.g. tapping login
        // on page 1 sends screenname freePhoneCo.
        if (viewPager != null && viewPager.getCurrentItem() >= 0) {
            HashMap<String, String> animatedLandingPageData = new HashMap<String, String>();
            animatedLandingPageData.put("screenname", getScreenName(viewPager.getCurrentItem()));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("loginTap", animatedLandingPageData);
        }
    }

    private void navigateRegisterScreen() {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        startActivity(intent);

        // Logs signUpTap with the current page name, the same way the login path logs loginTap.
        if (viewPager != null && viewPager.getCurrentItem() >= 0) {
            HashMap<String, String> animatedLandingPageData = new HashMap<String, String>();
            animatedLandingPageData.put("screenname", getScreenName(viewPager.getCurrentItem()));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("signUpTap", animatedLandingPageData);
        }
    }

    /**
     * Maps a pager position to an analytics name; position 0 and anything outside 0 to 5 give
     * landingPage. Position 4 depends on the country, e.g. US gives mvnoCo while any other code or
     * a null code gives signInPrompt.
     */
    private String getScreenName(int i) {
        String screenName = "landingPage";
        switch (i) {
            case 0:
                screenName = "landingPage";
                break;

            case 1:
                screenName = "freePhoneCo";
                break;

            case 2:
                screenName = "funPhoneCo";
                break;

            case 3:
                screenName = "cloudPhoneCo";
                break;

            case 4:
                screenName = countryCode == CountryCode.US ? "mvnoCo" : "signInPrompt";
                break;

            case 5:
                screenName = "signInPrompt";
                break;
            default:
                screenName = "landingPage";
                break;
        }
        return screenName;
    }

    @Override
    public void onLocationReceived(Object object) {
        // Rebuilds the pager with whatever countryCode holds at that moment, which may still be
        // null if no code has arrived yet.
        buildViewPager();
    }

    @Override
    public void onCountryCodeRetrieved(String countryCodeString) {
        try {
            // Enum.valueOf is case-sensitive and throws for null or unknown names, e.g. "us"; any
            // such failure falls back to US, so the pager is still built.
            countryCode = CountryCode.valueOf(countryCodeString);
        } catch (Exception e) {
            Logger.error("LandingPageFragment", e);
            countryCode = CountryCode.valueOf("US");
        }
        buildViewPager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a grant for the register request notifies the contacts service; every other code,
        // including PERMISSIONS_REQUEST_LOGIN, opens login.
        if (requestCode == PERMISSIONS_REQUEST) {
            gartaBexAPI.getContactsService().onPermissionsGrated();
            navigateRegisterScreen();
        } else {
            navigateLoginScreenScreen();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial still opens the same screen as a grant; only the contacts notification is
        // skipped.
        if (requestCode == PERMISSIONS_REQUEST) {
            navigateRegisterScreen();
        } else {
            navigateLoginScreenScreen();
        }
    }
}
