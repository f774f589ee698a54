/*
 * Shows the general settings: the address-book country, a switch for frequent contacts, a theme
 * row for logged-in users and a change-password entry. Values are read from StorageWrapper when
 * the screen opens. The country is chosen in CountryPickerActivity and comes back through
 * onActivityResult, which updates the label and saves the code. The switch writes its state to
 * storage in onCheckedChanged, and row taps are routed through onClick, where the theme and
 * password rows start their own activities.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.data.User;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.PhoneUtils;

import java.util.HashMap;

/**
 * The General setting activity implementation
 */
public class GeneralSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Extra key under which the country picker's chosen region code is read in onActivityResult.
     */
    public static String ADDRESS_BOOK_COUNTRY_CODE_PICK_INTENT = "ADDRESS_BOOK_COUNTRY_CODE";
    /**
     * Request code used to start CountryPickerActivity and to recognise its result.
     */
    public static int REQUEST_COUNTRY_CODE_PICK = 1002;

    private TextView countryCodeTextView;
    private TextView selectedThemeTextView;

    private StorageWrapper storage;
    private SwitchCompat showFrequentContacts;

    /**
     * Maps each stored theme key to its display label; createThemeMap fills it before the current
     * theme is looked up.
     */
    private HashMap<String, String> themesRepo = new HashMap<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        this.setAppTheme();
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_general_settings);

        this.storage = this.gartaBexAPI.getStorage();
        User user = this.gartaBexAPI.getUserService().getLoggedInUser();

        this.createThemeMap();

        this.countryCodeTextView = (TextView) this.findViewById(R.id.address_book_country_value);

        this.findViewById(R.id.address_book_country).setOnClickListener(this);

        String countryCode = this.gartaBexAPI.getStorage().getAddressBookCountryCode();
        // The stored region code is turned into a country name through the parallel country_codes
        // and country_names arrays and into its dialing code, and both fill the label's format
        // string.
        String country = PhoneUtils.getCountryNameForRegionCode(this.getResources().getStringArray(R.array.country_codes),
                this.getResources().getStringArray(R.array.country_names), countryCode);
        int dialingCode = PhoneUtils.getCorrectCountryCode(countryCode);
        this.countryCodeTextView.setText(this.getString(R.string.address_book_country_value, country, String.valueOf(dialingCode)));
        this.showFrequentContacts = (SwitchCompat)this.findViewById(R.id.settings_allow_frequent_contact);
        // The saved state is applied before the listener is attached, so this first setChecked
        // neither calls onCheckedChanged nor writes to storage.
        this.showFrequentContacts.setChecked(storage.isEnabledFrequentContacted());
        this.showFrequentContacts.setOnCheckedChangeListener(this);
        this.findViewById(R.id.settings_allow_frequent_contacts_linearLayout).setOnClickListener(this);
        // The theme row is shown only when a user is logged in; otherwise it is hidden and gets no
        // click handler.
        if (user != null) {
            View enableDarkTheme = this.findViewById(R.id.settings_enable_dark_theme_linearlayout);
            enableDarkTheme.setVisibility(View.VISIBLE);
            enableDarkTheme.setOnClickListener(this);

            selectedThemeTextView  = (TextView) this.findViewById(R.id.theme_selected_value);
            String currentTheme = storage.getCurrentTheme();
            String theme = this.themesRepo.get(currentTheme);
            selectedThemeTextView.setText(getString(R.string.selected_theme_value, theme));
        } else {
            this.findViewById(R.id.settings_enable_dark_theme_linearlayout).setVisibility(View.GONE);
        }

        this.findViewById(R.id.settings_change_password).setOnClickListener(this);

        this.setUpActionBar(this);
    }

    private void createThemeMap() {
        String[] themesKeys = this.getResources().getStringArray(R.array.theme_keys);
        String[] themesNames = this.getResources().getStringArray(R.array.theme_labels);

        // Keys and labels are paired by index, so theme_labels needs at least as many entries as
        // theme_keys, or this loop throws ArrayIndexOutOfBoundsException.
        for (int i=0; i < themesKeys.length; i++) {
            this.themesRepo.put(themesKeys[i], themesNames[i]);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the change-password event is logged with these properties.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("screenname", "Settings");
        switch (view.getId()) {
            case R.id.address_book_country:
                startActivityForResult(new Intent(this, CountryPickerActivity.class), REQUEST_COUNTRY_CODE_PICK);
                break;
            case R.id.settings_allow_frequent_contacts_linearLayout:
                // Tapping the whole row flips the switch, which calls onCheckedChanged and saves
                // the new value.
                showFrequentContacts.setChecked(!showFrequentContacts.isChecked());
                break;
            case R.id.settings_change_password:
                this.gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("settingChangePWTap", properties);
                this.startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.settings_enable_dark_theme_linearlayout:
                this.startActivity(new Intent(this, ThemePickerActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        HashMap<String, String> properties = new HashMap<>();
        // Setting the same value again does not call the listener a second time, because
        // CompoundButton only notifies when the checked state actually changes.
        buttonView.setChecked(isChecked);
        switch (buttonView.getId()) {
            case R.id.settings_allow_frequent_contact:
                gartaBexAPI.getStorage().enableFrequentContacted(isChecked);
                break;
        }

        // The toggle event is logged with an empty property map on every switch change.
        this.gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("appSettingsToggle", properties);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful country pick is handled: the label is rebuilt the same way as in
        // onCreate, and the new code is saved so that onCreate reads it back next time.
        if (requestCode == REQUEST_COUNTRY_CODE_PICK && resultCode == RESULT_OK) {
            String countryCode = data.getStringExtra(ADDRESS_BOOK_COUNTRY_CODE_PICK_INTENT);
            int dialingCode = PhoneUtils.getCorrectCountryCode(countryCode);
            String country = PhoneUtils.getCountryNameForRegionCode(this.getResources().getStringArray(R.array.country_codes),
                    this.getResources().getStringArray(R.array.country_names), countryCode);
            this.countryCodeTextView.setText(this.getString(R.string.address_book_country_value, country, String.valueOf(dialingCode)));
            this.gartaBexAPI.getStorage().saveAddressBookCountryCode(countryCode);
        }
    }

    /**
     * The cast relies on the passed activity being a BaseActivity, which holds for the instance
     * passed from onCreate.
     */
    private void setUpActionBar(AppCompatActivity activity) {
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);
        final ActionBar actionBar = activity.getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        View mActionBarCustomView = this.getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        this.setActionBarTexts(mActionBarCustomView);
        actionBar.setCustomView(mActionBarCustomView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        // Elevation 0 removes the action bar's shadow.
        actionBar.setElevation(0);
        mActionBarCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upIntent = NavUtils.getParentActivityIntent(GeneralSettingActivity.this);
                NavUtils.navigateUpTo(GeneralSettingActivity.this, upIntent);
                overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    private void setActionBarTexts(final View actionbarView) {
        // Returns early on a null view, so the title is only set on an inflated action bar view.
        if (actionbarView == null) {
            return;
        }
        ((TextView) actionbarView.findViewById(R.id.actionbar_title)).setText(
                this.getResources().getString(R.string.general_settings));
    }
}
