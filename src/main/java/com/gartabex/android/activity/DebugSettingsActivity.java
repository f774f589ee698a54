/*
 * Builds a debug screen that reads and writes developer overrides through the storage wrapper of
 * gartaBexAPI. onCreate fills each widget from storage and attaches its listener, so switches and
 * edit texts write their values back as they change, and the click and checked handlers route by
 * view id. Picking an environment goes from PickerDialog to onEnvPicked, which repoints the API
 * endpoint, persists the choice and sets the message service address again. A Firebase
 * configuration listener is registered in onCreate and removed in onDestroy, and it reports sync
 * results as toasts.
 */
package com.gartabex.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.fragment.SettingsFragment;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.android.xmpp.XmppWrapper;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.gartabex.data.User;
import com.gartabex.messaging.impl.MessageServiceImpl;
import com.gartabex.network.UrlHelper;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.lang.reflect.Method;
import java.math.BigDecimal;

public class DebugSettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String DIALOG_PICK_ENV = "DIALOG_PICK_ENV";

	private static final String TAG_ENVIRONMENT = SettingsFragment.class.getName()+"TAG_ENV";

	/**
	 * Held in a field so that the same instance registered in onCreate can be unregistered in
	 * onDestroy; its callbacks only show toasts, using the application context.
	 */
	private FireBaseConfigurationListener fireBaseConfigurationListener = new FireBaseConfigurationListener() {
		@Override
		public void onFireBaseConfigurationLoaded() {
			Toast.makeText(getApplicationContext(), "Firebase config refresh success.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFireBaseConfigurationLoadingFailed() {
			Toast.makeText(getApplicationContext(), "Firebase config refresh fail.", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setAppTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_settings);

		final StorageWrapper storage = gartaBexAPI.getStorage();

		UserService userService = gartaBexAPI.getUserService();
		User loggedInUser = userService.getLoggedInUser();

		TextView version = (TextView) findViewById(R.id.settings_version_number);
		version.setText(String.valueOf(GeneralUtil.getAppVersion(this)));

		// The environment row only gets a click listener when no user is logged in; with a
		// logged-in user, tapping it does nothing and onClick never sees its id.
		if (loggedInUser == null) {
			findViewById(R.id.settings_environment).setOnClickListener(this);
		}

		TextView environmentValue = (TextView) findViewById(R.id.settings_environment_value);
		environmentValue.setText(storage.getEnvironment().toString());

		SwitchCompat entitlementCheck = (SwitchCompat) findViewById(R.id.settings_entitlement_check);
		// The listener is attached before setChecked, so restoring a stored true fires
		// onCheckedChanged, which saves that same value back when GeneralUtil.shouldOverrideDebug
		// is set; a stored false leaves the switch unchanged and fires nothing. The later switches
		// follow the same order.
		entitlementCheck.setOnCheckedChangeListener(this);
		entitlementCheck.setChecked(storage.areEntitlementChecksEnabled());

		findViewById(R.id.settings_refresh_firebase_config).setOnClickListener(this);

		FontableEditText countryCode = (FontableEditText) findViewById(R.id.settings_country_code_edittext);
		countryCode.setText(Util.getCountryCode(gartaBexAPI).getAlpha2());
		// Every edit saves the raw current text at once, an empty field included, as the country
		// code override.
		countryCode.setTextChangedListener(new FontableEditText.TextChangedListener() {
			public void onTextChanged() {
				gartaBexAPI.getStorage().saveCountryCode(countryCode.getText().toString());
			}
		});

		FontableEditText imsi = (FontableEditText) findViewById(R.id.settings_imsi_edittext);
		imsi.setText(gartaBexAPI.getStorage().getIMSI());
		// Same pattern as the country code: each edit persists the field's current text, here as
		// the IMSI.
		imsi.setTextChangedListener(new FontableEditText.TextChangedListener() {
			public void onTextChanged() {
				gartaBexAPI.getStorage().saveIMSI(imsi.getText().toString());
			}
		});

		FontableEditText simSerial = (FontableEditText) findViewById(R.id.settings_sim_serial_edittext);
		simSerial.setText(gartaBexAPI.getStorage().getSimSerial());
		simSerial.setTextChangedListener(new FontableEditText.TextChangedListener() {
			public void onTextChanged() {
				gartaBexAPI.getStorage().saveSimSerial(simSerial.getText().toString());
			}
		});

		findViewById(R.id.crash_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// BigDecimal division by zero throws ArithmeticException, and nothing here catches
				// it, so tapping this row ends the app with an uncaught exception.
				BigDecimal.TEN.divide(BigDecimal.ZERO);
			}
		});

		findViewById(R.id.xmpp_reconnect_delay).setOnClickListener(v -> {
			try {
				// The casts expect the message service to be a MessageServiceImpl wrapping an
				// XmppWrapper; the declared getReconnectDelay method is made accessible, invoked
				// and its result logged under TAG_ENVIRONMENT. Any failure, a failed cast
				// included, is swallowed and nothing is logged.
				XmppWrapper wrapper = (XmppWrapper) ((MessageServiceImpl) gartaBexAPI.getMessageService()).getMessageWrapper();
				Method m = wrapper.getClass().getDeclaredMethod("getReconnectDelay");
				m.setAccessible(true);
				Logger.debug(TAG_ENVIRONMENT, "XmppDelay: " + m.invoke(wrapper));
			} catch (Exception e) {
				//ignore
			}
		});

		SwitchCompat singleTicketCheck = (SwitchCompat) findViewById(R.id.settings_single_ticket_check);
		singleTicketCheck.setOnCheckedChangeListener(this);
		singleTicketCheck.setChecked(storage.isSingleTicketCheck());

		SwitchCompat forceEmptyToken = (SwitchCompat) findViewById(R.id.settings_force_empty_push_token);
		forceEmptyToken.setOnCheckedChangeListener(this);
		forceEmptyToken.setChecked(storage.isForceEmptyPushToken());

		SwitchCompat forceInvalidToken = (SwitchCompat) findViewById(R.id.settings_force_invalid_push_token);
		forceInvalidToken.setOnCheckedChangeListener(this);
		forceInvalidToken.setChecked(storage.isForceInvalidPushToken());

		SwitchCompat forceBanners = (SwitchCompat) findViewById(R.id.settings_force_banners);
		forceBanners.setOnCheckedChangeListener(this);
		forceBanners.setChecked(storage.isForceBannersEnabled());

		// This registration pairs with the unregister in onDestroy; a refresh started from the
		// settings_refresh_firebase_config row reports its outcome through this listener.
		gartaBexAPI.getFirebaseConfigService().registerFireBaseConfigurationListener(fireBaseConfigurationListener);
		setUpActionBar(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.settings_environment:

				// Shown under the tag DIALOG_PICK_ENV; the chosen row calls back into onEnvPicked
				// on this activity.
				PickerDialog dialog = PickerDialog.newInstance();
				dialog.show(getSupportFragmentManager(), DIALOG_PICK_ENV);
				break;
            case R.id.settings_refresh_firebase_config:

                // Starts a config sync whose success or failure arrives as a toast via
                // fireBaseConfigurationListener.
                gartaBexAPI.getFirebaseConfigService().syncConfig();

                break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {

		int id = button.getId();
		switch (id) {
			case R.id.settings_entitlement_check:
				// The entitlement flag changes both in EntitlementUtil's live state and in
				// storage, and only while GeneralUtil.shouldOverrideDebug is true; otherwise the
				// switch moves but nothing is saved.
				if(GeneralUtil.shouldOverrideDebug) {
					EntitlementUtil.enableChecks(isChecked);
					gartaBexAPI.getStorage().saveEntitlementCheck(isChecked);
				}
				break;
			case R.id.settings_single_ticket_check:
			    if(GeneralUtil.shouldOverrideDebug) { //prod env should not be altered in this way
                    // With a logged-in user the switch is forced back off and nothing is saved.
                    // setChecked(false) re-enters this method with false, takes the same branch,
                    // and since the button is already unchecked no further callback follows.
                    if (!gartaBexAPI.getUserService().isLoggedIn()) {
                        gartaBexAPI.getStorage().saveSingleTicketCheck(isChecked);
                    } else {
                        button.setChecked(false);
                    }
                }
				break;
            case R.id.settings_force_empty_push_token:
				// The push-token and banner switches save directly, without the
				// shouldOverrideDebug or login checks used above.
				gartaBexAPI.getStorage().enableForceEmptyPushToken(isChecked);
				break;
            case R.id.settings_force_invalid_push_token:
				gartaBexAPI.getStorage().enableForceInvalidPushToken(isChecked);
				break;
			case R.id.settings_force_banners:
				gartaBexAPI.getStorage().setForceBannersEnabled(isChecked);
				break;
		}
	}

	/**
	 * Initializes the action bar.
	 */
	private void setUpActionBar(AppCompatActivity mActivity) {

		// The custom title view sits at the right edge, vertically centred; its back control
		// navigates up to the declared parent activity and plays the closing slide animation.
		setHomeButtonVisibility(true, true);
		ActionBar mActionBar = mActivity.getSupportActionBar();
		ActionBar.LayoutParams ab = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		View mCustomView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
		setActionBarTexts(mCustomView);

		mActionBar.setCustomView(mCustomView, ab);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setElevation(0);
		mCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent upIntent = NavUtils.getParentActivityIntent(DebugSettingsActivity.this);
				NavUtils.navigateUpTo(DebugSettingsActivity.this, upIntent);
				overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
			}
		});
	}

	/**
	 * Initializes the action bar items.
	 * 
	 * @param customView View
	 */
	private void setActionBarTexts(View customView) {

		// A null view leaves the action bar without a title text.
		if (customView == null) {
			return;
		}

		TextView title = (TextView) customView.findViewById(R.id.actionbar_title);
		title.setText(getResources().getString(R.string.label_settings));
	}

	public static class PickerDialog extends DialogFragment {

		static PickerDialog newInstance() {
			return new PickerDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The tapped position indexes UrlHelper.Environments.values(), so the entries array
			// must list labels in the same order as the enum constants; a row past the enum's
			// length would throw ArrayIndexOutOfBoundsException.
			final String[] labels = getResources().getStringArray(R.array.settings_environment_entries);
			getResources().getIntArray(R.array.settings_environment_values);
			
			builder.setTitle("Pick server environment");
			builder.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					((DebugSettingsActivity) getActivity()).onEnvPicked(UrlHelper.Environments.values()[position]);
				}
			});

			return builder.create();
		}
	}

	private void onEnvPicked(UrlHelper.Environments env) {
		// Order here: the API endpoint changes first, then the label and the stored environment,
		// and last the message service is given its XMPP domain and port, read back from itself
		// after the endpoint change.
		gartaBexAPI.setServerEndpoint(env);
		((TextView) findViewById(R.id.settings_environment_value)).setText(env.toString());
		gartaBexAPI.getStorage().saveEnvironment(env);
		gartaBexAPI.getMessageService().setAddressAndPort(gartaBexAPI.getMessageService().getXmppServerDomain(), gartaBexAPI.getMessageService().getXmppPort());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener on destroy stops later config results from showing toasts for this
		// closed screen.
		gartaBexAPI.getFirebaseConfigService().unregisterFireBaseConfigurationListener(fireBaseConfigurationListener);
	}
}
