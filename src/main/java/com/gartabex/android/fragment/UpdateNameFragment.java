/*
 * Lets the logged-in user edit the first and last name of the current persona. The fields are
 * prefilled from the logged-in user, and text watchers show an error icon on a field whenever
 * Validator rejects its content. Save validates the trimmed values, shows a progress dialog,
 * disables the button and calls updatePersonaName tagged with TAG. The outcome arrives through
 * UserListener callbacks, registered in onCreate and removed in onDestroy. Only callbacks whose
 * identifier equals TAG act: success finishes the activity, and failure dismisses the dialog,
 * re-enables Save and shows a toast.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.Validator;

import java.util.List;

public class UpdateNameFragment extends BaseFragment implements UserListener {

    /**
     * Also sent as the request identifier to updatePersonaName. The fetch callbacks compare
     * against it to ignore results of other requests.
     */
    public static final String TAG = "com.gartabex.android.fragment.UpdateNameFragment";
    /**
     * Dialog tag formed from BaseAuthenticationFragment's simple name plus a suffix.
     * onCreateDialog maps it to the progress dialog.
     */
    protected static final String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    /**
     * Dialog id passed to GartaBexCustomDialogFragment.newInstance for the progress dialog.
     */
    protected static final int ID_DIALOG_PROGRESS = 1;


    private Button saveButton;
    /**
     * Loaded once in onCreateView and shared by both text watchers.
     */
    private Drawable formErrorIcon;
    private FontableEditText nameEditext;
    private FontableEditText lasNameEditext;

    public static Fragment getInstance() {
        return new UpdateNameFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's whole lifetime, not just its view's, and is matched by
        // the unregister in onDestroy.
        gartaBexAPI.getUserService().registerUserListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getUserService().unRegisterUserListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_update_name, container, false);
        // Loaded before the listeners that use it are attached.
        formErrorIcon = getResources().getDrawable(R.drawable.form_x);

        // Binding must run first, since every later step dereferences the view fields.
        bindUiElements(view);
        setActionBar();
        setInitialInfo();
        setListeners();
        return view;
    }

    private void setListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed before both validation and sending, so "  Ann " is checked
                // and saved as "Ann".
                final String firstName = nameEditext.getText().toString().trim();
                final String lastName = lasNameEditext.getText().toString().trim();
                int isFirstNameValid = Validator.isFirstNameValid(firstName);
                int isLastNameValid = Validator.isLastNameValid(lastName);
                // a validator result of 1 means valid input
                if (isFirstNameValid == 1 && isLastNameValid == 1) {
                    // For invalid input nothing happens here, since the watchers already show the
                    // icons. For valid input the button stays disabled while the request is
                    // pending, so repeated taps can't send duplicates; only onFetchUserFailed
                    // re-enables it.
                    showDialog(TAG_DIALOG_PROGRESS);
                    gartaBexAPI.getUserService().updatePersonaName(firstName, lastName, TAG);
                    saveButton.setEnabled(false);
                }
            }
        });
        // Attached after setInitialInfo has set the text, so the prefilled names do not trigger
        // the check; only later edits do.
        nameEditext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the raw text as typed, on every edit. Any result other than 1 shows the
                // shared error icon.
                final int validatorResult = Validator.isFirstNameValid(s.toString());
                if (validatorResult != 1) {
                    nameEditext.setErrorDrawableShowing(true, formErrorIcon);
                } else {
                    nameEditext.setErrorDrawableShowing(false);
                }
            }
        });
        lasNameEditext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the last name, using isLastNameValid.
                final int validatorResult = Validator.isLastNameValid(s.toString());
                if (validatorResult != 1) {
                    lasNameEditext.setErrorDrawableShowing(true, formErrorIcon);
                } else {
                    lasNameEditext.setErrorDrawableShowing(false);
                }
            }
        });
    }

    private void setInitialInfo() {
        // Each link is null-checked, and when no one is logged in both fields stay empty.
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
            nameEditext.setText(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getFirstName());
            lasNameEditext.setText(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getLastName());
        }
    }

    private void bindUiElements(View view) {
        nameEditext = (FontableEditText) view.findViewById(R.id.first_name_editText);
        lasNameEditext = (FontableEditText) view.findViewById(R.id.last_name_editText);
        saveButton = (Button) view.findViewById(R.id.save_name_button);
    }

    private void setActionBar() {
        setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        View mActionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
        // The whole custom action bar view, not just its title, navigates up to the parent
        // activity.
        mActionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });
        final TextView actionBarTitle = (TextView) mActionBarView.findViewById(R.id.actionbar_title);
        // Hides the default title, so the custom view's text is the only one shown.
        actionBar.setDisplayShowTitleEnabled(false);

        actionBarTitle.setText(getResources().getString(R.string.name_title));
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            // The flags after the null argument are passed through unchanged to the custom dialog.
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        }
        // Other tags fall back to the base class.
        return super.onCreateDialog(tag);
    }

    @Override
    public void onFetchUserCompleted(String identifier) {
        // A result for another identifier, or one arriving after the fragment has left its
        // activity, is ignored.
        if (TAG.equals(identifier) && getActivity() != null) {
            dismissDialog(TAG_DIALOG_PROGRESS);
            // Success closes the hosting activity rather than just this fragment.
            getActivity().finish();
        }
    }

    @Override
    public void onFetchUserFailed(String identifier) {
        if (TAG.equals(identifier) && getActivity() != null) {
            dismissDialog(TAG_DIALOG_PROGRESS);
            // Re-enables Save so the user can retry, after the dialog is closed.
            saveButton.setEnabled(true);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_changeing_name), Toast.LENGTH_SHORT).show();
        }
    }

    //Unused methods
    @Override
    public void onUserDeviceUpdateComplete() {
    }

    @Override
    public void onUserDeviceUpdateFailed(int reason) {
    }

    @Override
    public void onAvatarUploadFailed(int failureCode, Object payload) {
    }

    @Override
    public void onAvatarUploadSuccess(Object payload) {
    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledgerData) {
    }

    @Override
    public void onUserBalanceUpdated() {
    }

    @Override
    public void onMatchableDeleted() {
    }

    @Override
    public void onErrorDeletingMatchable() {
    }

    @Override
    public void onDeviceDeregistered() {
    }
}
