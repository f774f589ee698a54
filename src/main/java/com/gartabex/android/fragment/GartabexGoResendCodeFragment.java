/*
 * Lets a logged-in user ask the MVNO service to resend a code to an email address, with the field
 * pre-filled from the user's email matchables or pending email verifications. onCreateView sets up
 * a custom action bar, inflates and wires the views, then fills the field. The text watcher keeps
 * the request button enabled only while the validator accepts the text. A button tap logs an
 * analytics event and calls resendCode, whose callback shows a success or error dialog through the
 * base fragment's tag-based dialog methods, and dialog button callbacks route by dialog ID.
 */
package com.gartabex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.WebActivity;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Matchable;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.mvno.MvnoService;
import com.gartabex.util.Validator;

import java.util.HashMap;
import java.util.List;

public class GartabexGoResendCodeFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

	/**
	 * TAG prefixes the three dialog tags below, keeping them distinct from tags used elsewhere.
	 */
	public static String TAG = "com.gartabex.android.fragment.GartabexGoResendCodeFragment";

	private enum Result {
		SUCCESS,
		ERROR,
	}

	/**
	 * Dialog button callbacks receive these IDs, while showDialog, onCreateDialog and
	 * dismissDialog use the tags. Each ID pairs with the tag of the same suffix.
	 */
	private static final int DIALOG_ID_ERROR = 1000;
	private static final int DIALOG_ID_INFORMATION = 1001;
	private static final int DIALOG_ID_SUCCESS = 1002;

	private static final String DIALOG_TAG_ERROR = TAG + ".DIALOG_TAG_ERROR";
	private static final String DIALOG_TAG_INFORMATION = TAG + ".DIALOG_TAG_INFORMATION";
	private static final String DIALOG_TAG_SUCCESS = TAG + ".DIALOG_TAG_SUCCESS";

	private ActionBar actionBar;
	private TextView actionBarTextView;

	private View gartabexGoResendCodeView;

	private Button buttonResendCode;
	private EditText editTextResendCode;
	private TextView supportInformationLink;

	public static GartabexGoResendCodeFragment newInstance() {
		return new GartabexGoResendCodeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before inflation and casts the host to AppCompatActivity and BaseActivity, so the
		// host activity must be both.
		setActionBar();
		gartabexGoResendCodeView = inflater.inflate(R.layout.fragment_nextplusgo_resend_code, container, false);
		bindUiElements(gartabexGoResendCodeView);
		// The watcher was added in bindUiElements, so this setText fires afterTextChanged and the
		// button's enabled state matches the pre-filled email from the start.
		editTextResendCode.setText(getUserEmail());
		return gartabexGoResendCodeView;
	}

	private void bindUiElements(View gartabexGoResendCodeView) {
		buttonResendCode = (Button) gartabexGoResendCodeView.findViewById(R.id.btn_request_code);
		editTextResendCode = (EditText) gartabexGoResendCodeView.findViewById(R.id.edittext_email_address);
		supportInformationLink = (TextView) gartabexGoResendCodeView.findViewById(R.id.textview_review_link);
		// Html.fromHtml renders markup from the string resource. The whole TextView is the click
		// target for the support information dialog.
		supportInformationLink.setText(Html.fromHtml(getString(R.string.text_support_review)));

		buttonResendCode.setOnClickListener(this);
		editTextResendCode.addTextChangedListener(this);
		supportInformationLink.setOnClickListener(this);
	}

	private void setActionBar() {
		setHasOptionsMenu(false);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		((BaseActivity)activity).setHomeButtonVisibility(true, true);

		actionBar = activity.getSupportActionBar();
		// Inflated with no parent, because the layout params are supplied to setCustomView
		// instead.
		View customActionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);

		actionBar.setCustomView(customActionBarView, params);
		actionBarTextView = (TextView) customActionBarView.findViewById(R.id.actionbar_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setElevation(0);

		actionBarTextView.setText(getText(R.string.npgo_actionbar_resend));
		// Tapping the title navigates up to the parent activity declared for the host, the same as
		// the home button.
		actionBarTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do it like the app icon
				Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
				NavUtils.navigateUpTo(getActivity(), upIntent);
			}
		});
	}

	/**
	 * Returns the email to display in the email edit text.
	 * @return an empty string if no email was found
	 */
	private String getUserEmail() {
		String email = "";
		User user = gartaBexAPI.getUserService().getLoggedInUser();
		// The first email or primary email matchable that is not deleted wins, in list order.
		for (Matchable matchable : user.getMatchables()) {
			if ((Matchable.MatchableType.EMAIL.equals(matchable.getType()) || Matchable.MatchableType.EMAIL_PRIMARY.equals(matchable.getType())) && (!Matchable.MatchableStatus.DELETED.equals(matchable.getStatus()))) {
				email = matchable.getValue();
				break;
			}
		}
		// Fallback: an unverified email verification qualifies when no matchable of any type has
		// its value and it is the first list entry with that value. There is no break, so the last
		// qualifying entry wins. Example: values [a, b, A] give a at 0 and b at 1, while A at 2
		// repeats index 0, so the result is b.
		if (email.isEmpty()) {
			// i is the position of the current verification, compared in
			// checkDuplicateVerifications with the index of the first entry sharing its value.
			int i = 0;
			for (Verification verification : user.getVerifications()) {
				if (verification.getVerificationType() == Verification.VerificationType.EMAIL && !verification.isVerified()
						&& !userMatchableContainsVerification(verification, user) && checkDuplicateVerifications(i, verification, user.getVerifications())) {
					email = verification.getValue();
				}
				i++;
			}
		}
		return email;
	}

	/**
	 * The first check already returns true for any case-insensitive value match, whatever the
	 * matchable's type or status.
	 */
	private boolean userMatchableContainsVerification(Verification verification, User user) {
		for (Matchable matchable : user.getMatchables()) {
			if (matchable.getValue().equalsIgnoreCase(verification.getValue())) {
				return true;
			}
			if (matchable.getValue().equalsIgnoreCase(verification.getValue())
					&& verification.getVerificationType() == Verification.VerificationType.EMAIL && matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when i is the lowest index whose value equals the verification's, ignoring
	 * case. found keeps that lowest index and stays -1 with no match. Example: values [x, y, X]
	 * with X at i=2 give found=0, so the result is false.
	 */
	public boolean checkDuplicateVerifications(int i, Verification verification, List<Verification> verificationList) {
		int found = -1;
		for (int index = 0; index < verificationList.size(); index++) {
			if (verificationList.get(index).getValue().equalsIgnoreCase(verification.getValue())) {

				if (found == -1) {
					found = index;
				}
			}
		}

		if (found == i) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the multi-line text of the support dialog, or an empty string when there is no user
	 * service or logged-in user. Only TPTN and EMAIL contact methods are listed, in persona order.
	 */
	private String getSupportInformation() {
		StringBuffer supportInformation = new StringBuffer();
		if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().getLoggedInUser() != null) {
			User user = gartaBexAPI.getUserService().getLoggedInUser();
			supportInformation.append("Username: ");
			supportInformation.append(user.getUserId());
			supportInformation.append("\n");
			for (ContactMethod contactMethod : user.getCurrentPersona().getContactMethods()) {
				if (ContactMethod.ContactMethodType.TPTN == contactMethod.getContactMethodType()) {
					supportInformation.append("TPTN: ");
					supportInformation.append(contactMethod.getAddress());
					supportInformation.append("\n");
				} else if (ContactMethod.ContactMethodType.EMAIL == contactMethod.getContactMethodType()) {
					supportInformation.append("Email: ");
					supportInformation.append(contactMethod.getAddress());
					supportInformation.append("\n");
				}
			}

			// Country, version name and version code follow the contact lines, one per line.
			supportInformation.append("Registered Country: ");
			supportInformation.append(user.getCountry());
			supportInformation.append("\n");

			supportInformation.append("App Version: ");
			supportInformation.append(gartaBexAPI.getDeviceConfiguration().getVersionName());
			supportInformation.append("\n");

			supportInformation.append("Build: ");
			supportInformation.append(gartaBexAPI.getDeviceConfiguration().getVersionCode());
			supportInformation.append("\n");
		}
		return supportInformation.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_request_code:
			// Hide the keyboard once the email is submitted
			hideKeyboard(getActivity(), v);
			// The email is sent as typed. The button can only be tapped once the validator has
			// accepted the text.
			String email = editTextResendCode.getText().toString();
			HashMap<String, String> eventParams = new HashMap<>();
			// Parameters are filled only when the activity is attached and the telephony service
			// exists. Otherwise the event is logged with an empty map. The map returned by
			// populateMvnoAnalyticsParameters replaces the local one.
			if (getActivity() != null) {
				TelephonyManager telMngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

				if (telMngr != null) {
					eventParams.put("simstatus",
							MvnoUtil.getAnalyticsSimStatusString(telMngr.getSimState()));
					eventParams.put("email", email);
					eventParams = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(), eventParams);
				}
			}
			gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
					.buildLogEvent("mvnoRequestCodeTap", eventParams);
			// The callback may arrive after the fragment is removed, which showResult guards with
			// isAdded.
			gartaBexAPI.getMvnoService().resendCode(email, new MvnoService.ResendCodeListener() {
				@Override
				public void onResendCodeCompleted(boolean sent) {
					showResult(sent ? Result.SUCCESS : Result.ERROR);
				}
			});
			break;
		case R.id.textview_review_link:
			// The dialog text comes from getSupportInformation when onCreateDialog builds it.
			showDialog(DIALOG_TAG_INFORMATION);
			break;
		}
	}

	/** The success dialog once the server sends the code, else the e-mail-unavailable one; nothing once the screen is gone. */
	private void showResult(Result result) {
		if (isAdded()) {
			showDialog(result == Result.SUCCESS ? DIALOG_TAG_SUCCESS : DIALOG_TAG_ERROR);
		}
	}

	@Override
	protected DialogFragment onCreateDialog(String tag) {
		// Tags are compared ignoring case, and unknown tags fall through to the base class.
		if (DIALOG_TAG_ERROR.equalsIgnoreCase(tag)) {
			return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_ERROR, getString(R.string.error_email_unavailable), getString(R.string.error_title), getString(R.string.btn_ok),
					getString(R.string.button_faq));
		} else if (DIALOG_TAG_INFORMATION.equalsIgnoreCase(tag)) {
			return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_INFORMATION, getSupportInformation(), getString(R.string.title_support_information),
					getString(R.string.button_close));
		} else if (DIALOG_TAG_SUCCESS.equalsIgnoreCase(tag)) {
			return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_SUCCESS, getString(R.string.npgo_resend_dialog_body), getString(R.string.npgo_resend_dialog_title), getString(R.string.btn_ok));
		}
		return super.onCreateDialog(tag);

	}

	@Override public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogID) {
		// On the error dialog the positive or neutral button opens the FAQ page in WebActivity,
		// with the URL from the Firebase config service. The negative button dismisses the dialog.
		if (DIALOG_ID_ERROR == dialogID) {
			//Take to fAQ
			Intent webActivityIntent = new Intent(getActivity(), WebActivity.class);
			webActivityIntent.putExtra(WebActivity.EXTRA_WEB_URL, gartaBexAPI.getFirebaseConfigService().getWebLinkFaq());
			startActivity(webActivityIntent);
		} else if (DIALOG_ID_INFORMATION == dialogID) {
			dismissDialog(DIALOG_TAG_INFORMATION);
		} else if (DIALOG_ID_SUCCESS == dialogID) {
			// Dismisses the dialog and finishes the host activity, ending the resend screen.
			dismissDialog(DIALOG_TAG_SUCCESS);
			getActivity().finish();
		} else {
			super.onPositiveOrNeutralClicked(dialog, dialogID);
		}
	}

	@Override public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogID) {
		if (DIALOG_ID_ERROR == dialogID) {
			dismissDialog(DIALOG_TAG_ERROR);
		} else {
			super.onNegativeClicked(dialog, dialogID);
		}
	}

	/**
	 * Required by TextWatcher. Only afterTextChanged acts.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only a validator result of 1 enables the button, and any other value disables it. This
		// runs on every edit.
		if (Validator.isEmailValid(s.toString()) == 1) {
			buttonResendCode.setEnabled(true);
		} else {
			buttonResendCode.setEnabled(false);
		}
	}
}
