/*
 * Signs a user in with a username or phone number and a password, then hands the credentials to
 * the user service. onCreateView binds the views, prefills the username from the arguments and
 * attaches listeners, and a text watcher keeps the login button enabled only while both fields
 * hold text. startEmailLogin is reached from the login button or the keyboard's Done action. It
 * shows a progress dialog and passes a parsed number when the username looks like a phone number.
 * The fragment listens to the location service between onCreate and onDestroy, so
 * onCountryCodeRetrieved can fill in the country code sent with the login.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.android.R;
import com.gartabex.android.activity.PasswordRecoverActivity;
import com.gartabex.android.util.UIUtils;
import com.gartabex.location.LocationServiceListener;
import com.gartabex.util.PhoneUtils;

import java.util.HashMap;

public class LoginFragment extends BaseAuthenticationFragment implements View.OnClickListener, LocationServiceListener {

    private static final String ARG_LOGIN_USERNAME = "com.gartabex.android.fragment.ARG_LOGIN_USERNAME";
    private static final String ARG_PLATFORM = "com.gartabex.android.fragment.ARG_PLATFORM";

    private EditText viewUserName;
    private EditText viewPassword;
    private Button viewLoginBtn;

    private FrameLayout viewFbLoginBtn;
    private FrameLayout viewGoogleLoginBtn;
    private ImageView viewProfileIcon;
    private ImageView viewPasswordIcon;
    private LinearLayout socialLoginLinearLayout;
    /**
     * Upper-cased country code from the location service. It stays null until
     * onCountryCodeRetrieved runs, and in that case startEmailLogin falls back to "US".
     */
    private String iso2LetterCountryCode;

    private boolean textplusValues = true;
    /**
     * Compile-time switch. While it is false, initViewListeners hides the social login row, though
     * its buttons still get click listeners in onCreateView.
     */
    private static final boolean SOCIAL_LOGIN_ENABLED = false;

    /**
     * Like the overload below, but the arguments also carry the platform. The username key is
     * written only when the name is non-empty, so a null or empty name leaves the field blank.
     */
    public static LoginFragment newInstance(String name, String platform, boolean isFromPush) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(name)) {
            args.putString(ARG_LOGIN_USERNAME, name);
        }
        args.putBoolean("com.gogii.gartabex.IS_FROM_PUSH", isFromPush);
        args.putString(ARG_PLATFORM, platform);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no platform entry, so reading ARG_PLATFORM from these arguments gives null.
     */
    public static LoginFragment newInstance(String name, boolean isFromPush) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(name)) {
            args.putString(ARG_LOGIN_USERNAME, name);
        }
        args.putBoolean("com.gogii.gartabex.IS_FROM_PUSH", isFromPush);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts with an empty username field.
     */
    public static LoginFragment newInstance(boolean isFromPush) {
        return newInstance(null, isFromPush);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so location callbacks such as
        // onCountryCodeRetrieved reach this fragment only while it exists.
        gartaBexAPI.getLocationService().addLocationServiceListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getLocationService().removeLocationServiceListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, null);

        viewUserName = (EditText) view.findViewById(R.id.email);
        viewPassword = (EditText) view.findViewById(R.id.password);

        viewLoginBtn = (Button) view.findViewById(R.id.login_btn);
        viewLoginBtn.setOnClickListener(this);

        viewFbLoginBtn = (FrameLayout) view.findViewById(R.id.btn_facebook_sign_in);
        viewFbLoginBtn.setOnClickListener(this);

        viewGoogleLoginBtn = (FrameLayout) view.findViewById(R.id.btn_google_plus_sign_in);
        viewGoogleLoginBtn.setOnClickListener(this);

        viewProfileIcon = (ImageView)view.findViewById(R.id.profile_icon);

        viewPasswordIcon = (ImageView)view.findViewById(R.id.password_icon);

        socialLoginLinearLayout = (LinearLayout) view.findViewById(R.id.social_login_linearLayout);

        TextView tapHereTextView = (TextView) view.findViewById(R.id.tap_here_textView);
        tapHereTextView.setText(Html.fromHtml(getString(R.string.trouble_logging_in_text)));
        tapHereTextView.setOnClickListener(this);

        TextView adOptOutTextView = (TextView) view.findViewById(R.id.ad_opt_out_textView);
        adOptOutTextView.setOnClickListener(this);

        // The prefill happens before initViewListeners attaches the text watcher. This setText
        // therefore does not run the watcher, and the login button keeps whatever enabled state
        // the layout gives it.
        if (!TextUtils.isEmpty(getArguments().getString(ARG_LOGIN_USERNAME))) {
            viewUserName.setText(getArguments().getString(ARG_LOGIN_USERNAME));
        }

        initViewListeners();

        // Focus goes to the username field in both branches. Only on low-density screens
        // (DENSITY_LOW, 120 dpi) is the soft keyboard hidden; on all others it is shown.
        if (getResources().getDisplayMetrics().densityDpi== DisplayMetrics.DENSITY_LOW){
            viewUserName.requestFocus();
            UIUtils.setSoftKeyboardVisible(getActivity(),viewUserName,false);
        }else {
            viewUserName.requestFocus();
            UIUtils.setSoftKeyboardVisible(getActivity(),viewUserName,true);
        }
        
        return view;
    }

    private void initViewListeners() {
        TextWatcher watch = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputed after every edit of either field. For example, username "user1" with
                // an empty password disables the button, and typing one password character enables
                // it.
                final boolean enabled = !TextUtils.isEmpty(readPassword()) && !TextUtils.isEmpty(readUsername());
                viewLoginBtn.setEnabled(enabled);
            }
        };

        viewUserName.addTextChangedListener(watch);
        viewPassword.addTextChangedListener(watch);

        viewUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    viewProfileIcon.setImageResource(R.drawable.profile_icon_selected);

                    int color;
                    // Tints the icon with the theme's colorPrimary, or with next_plus_accent when
                    // the theme does not define that attribute. recycle hands the TypedArray back,
                    // as the framework requires after obtainStyledAttributes.
                    int[] attrs = new int[] { R.attr.colorPrimary /* index 0 */};
                    TypedArray ta = getContext().obtainStyledAttributes(attrs);
                    color = ta.getColor(0, ContextCompat.getColor(getContext(), R.color.next_plus_accent));
                    ta.recycle();

                    viewProfileIcon.setColorFilter(color);
                } else {
                    viewProfileIcon.setImageResource(R.drawable.profile_icon_default);
                    viewProfileIcon.clearColorFilter();
                }
            }
        });

        viewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    viewPasswordIcon.setImageResource(R.drawable.password_icon_selected);

                    int color;
                    // Same tinting as the username icon, applied to the password icon.
                    int[] attrs = new int [] { R.attr.colorPrimary /* index 0 */};
                    TypedArray ta = getContext().obtainStyledAttributes(attrs);
                    color = ta.getColor(0, ContextCompat.getColor(getContext(), R.color.next_plus_accent));
                    ta.recycle();

                    viewPasswordIcon.setColorFilter(color);
                } else {
                    viewPasswordIcon.setImageResource(R.drawable.password_icon_default);
                    viewPasswordIcon.clearColorFilter();
                }
            }
        });

        viewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard submits without going through the button, which is why
                // startEmailLogin repeats the empty-field check. Returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UIUtils.setSoftKeyboardVisible(getActivity(), viewPassword, false);
                    startEmailLogin();
                    return true;
                }
                return false;
            }
        });

        socialLoginLinearLayout.setVisibility(SOCIAL_LOGIN_ENABLED ? View.VISIBLE : View.GONE);
    }

    private String readUsername() {
        return viewUserName.getText().toString();
    }

    private String readPassword() {
        return viewPassword.getText().toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void startEmailLogin() {
        // Guards the keyboard path, which ignores the button's enabled state.
        if (TextUtils.isEmpty(readUsername()) || TextUtils.isEmpty(readPassword())) {
            return;
        }
        showDialog(TAG_DIALOG_PROGRESS);
        gartaBexAPI.getStorage().getCountryCode(gartaBexAPI.getUserService());

        // Uses the last code delivered by onCountryCodeRetrieved, else "US". The locale string
        // comes from the current configuration, for example "en_US".
        String countryCode = iso2LetterCountryCode != null ? iso2LetterCountryCode : "US";
        String textplusLocale = getActivity().getResources().getConfiguration().locale.toString();

        // A username that looks like a phone number is parsed with the address-book country as the
        // default region. With region "US", "415 555 0100" parses to country code 1 and national
        // number 4155550100 before getPhoneNumberE164 formats it. If parsing throws, the raw text
        // is sent as in the else branch.
        if(PhoneUtils.isValidPhoneNumber(readUsername())){
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber enteredNumber = phoneUtil.parse(readUsername(), gartaBexAPI.getStorage().getAddressBookCountryCode());
                String number = PhoneUtils.getPhoneNumberE164(enteredNumber);

                gartaBexAPI.getUserService().login(number, readPassword(), countryCode, textplusLocale);
            } catch (NumberParseException e) {
                e.printStackTrace();
                gartaBexAPI.getUserService().login(readUsername(), readPassword(), countryCode, textplusLocale);
            }
        } else {
            gartaBexAPI.getUserService().login(readUsername(), readPassword(), countryCode, textplusLocale);
        }
    }

    @Override
    public void onClick(View view) {

        // Shared analytics parameters for the login and forgot-password events.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screenname", "Login");

        switch (view.getId()) {

            case R.id.btn_google_plus_sign_in:
                onGooglePlusLoginClick();
                break;

            case R.id.btn_facebook_sign_in:
                onFacebookLoginClick();
                break;

            case R.id.login_btn:
                startEmailLogin();
                // Logged after startEmailLogin, whether or not that method returned early.
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("loginAttempt", params);
                break;

            case R.id.tap_here_textView: {
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("forgotTap", params);
                Intent intent = new Intent(getActivity(), PasswordRecoverActivity.class);

                // The username is forwarded to the recovery screen only when non-empty.
                if (!TextUtils.isEmpty(viewUserName.getText().toString())) {
                    intent.putExtra("com.gartabex.gartabex.USERNAME", viewUserName.getText().toString());
                }
                startActivity(intent);
                break;
            }

            case R.id.ad_opt_out_textView: {
                // Opens the device's system Settings screen.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onCountryCodeRetrieved(String countryCode) {
        // Stored upper-cased, so "us" becomes "US".
        this.iso2LetterCountryCode = countryCode.toUpperCase();
    }

    /**
     * Only the country-code callback is used; location objects are ignored.
     */
    @Override
    public void onLocationReceived(Object object) {
    }
}
