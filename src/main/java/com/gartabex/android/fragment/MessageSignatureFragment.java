/*
 * Lets the user turn a message signature on or off and edit its text. The switch state is saved to
 * storage as soon as it changes, and it decides whether the text field accepts input, while a live
 * counter shows the text length. The edited text is not written to storage in this class. Every
 * back path calls notifyMessageSignatureUpdate, which returns the text to the hosting activity as
 * a RESULT_OK extra and finishes that activity. onCreateView fills the views from storage before
 * setListeners runs, so loading the initial values fires no save or analytics event.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.util.Logger;

import java.util.HashMap;

public class MessageSignatureFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
                                                        View.OnClickListener {
    /**
     * Constants
     */
    public static String TAG = "com.gartabex.android.fragment.MessageSignatureFragment";
    /**
     * Extra key under which the edited text goes back to the caller.
     */
    private static String MESSAGE_SIGNATURE_TEXT_INTENT = "MESSAGE_SIGNATURE_TEXT";

    private LinearLayout displaySignatureLinearLayout;
    private SwitchCompat displaySignatureSwitchCompat;

    private EditText messageSignatureEditText;
    private TextView signatureCharacterCountTextView;

    private View viewRoot;

    public static MessageSignatureFragment newInstance() {
        return new MessageSignatureFragment();
    }

    public MessageSignatureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isUserMissing()) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        viewRoot = inflater.inflate(R.layout.fragment_message_signature, container, false);

        // With no user, the bare layout is returned and no view is bound or filled, so the view
        // fields stay null.
        if (isUserMissing()) {
            return viewRoot;
        }

        // Order matters: views are bound first, and the switch and text are set before listeners
        // attach. That way setChecked does not trigger onCheckedChanged, and the count is set once
        // by hand.
        bindUIElements();
        setActionBar();
        setSwitchState();
        setDataInMessageSignatureEditText();
        setSignatureCharacterCountTextView();
        setListeners();

        return viewRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void bindUIElements() {
        displaySignatureLinearLayout = (LinearLayout) viewRoot.findViewById(R.id.display_signature_linear_layout);
        displaySignatureSwitchCompat = (SwitchCompat) viewRoot.findViewById(R.id.settings_message_signature_switch);

        signatureCharacterCountTextView = (TextView) viewRoot.findViewById(R.id.message_signature_text_count_text_view);
        messageSignatureEditText = (EditText) viewRoot.findViewById(R.id.message_signature_edit_text);

    }

    private void setSwitchState() {
        // Both the switch's checked state and the field's enabled state follow the stored flag.
        displaySignatureSwitchCompat.setChecked(gartaBexAPI.getStorage().isMessageSignatureEnabled());

        if (gartaBexAPI.getStorage().isMessageSignatureEnabled()) {
            messageSignatureEditText.setEnabled(true);
        } else {
            messageSignatureEditText.setEnabled(false);
        }
    }

    private void setDataInMessageSignatureEditText() {
        // Set text for editText
        messageSignatureEditText.setText(gartaBexAPI.getStorage().getMessageSignatureText());
        // Put cursor at the end
        messageSignatureEditText.setSelection(messageSignatureEditText.getText().length());
    }

    private void setSignatureCharacterCountTextView() {
        // Sets the initial count. A stored signature "Sent from my phone", for example, shows 18.
        signatureCharacterCountTextView.setText(Integer.toString(messageSignatureEditText.getText().length()));
    }

    /**
     * SetListeners - sets listeners
     */
    private void setListeners() {

        displaySignatureLinearLayout.setOnClickListener(this);
        displaySignatureSwitchCompat.setOnCheckedChangeListener(this);

        messageSignatureEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Uses the length of the whole current text on every change, so typing "abc" into
                // an empty field ends at "3".
                signatureCharacterCountTextView.setText(String.valueOf(s.length()));
            }
        });
    }

    /**
     * Returns the text and finishes the activity, then always returns true.
     */
    public boolean onBackPress() {
        notifyMessageSignatureUpdate(messageSignatureEditText.getText().toString());

        return true;
    }

    /**
     * Same return path for the action bar's home button.
     */
    public void onActionBarBackPress() {
        notifyMessageSignatureUpdate(messageSignatureEditText.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setActionBar - Settings as per required
     */
    private void setActionBar() {
        setHasOptionsMenu(false);

        // The host must be both an AppCompatActivity and a BaseActivity, or these casts throw.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);

        ActionBar actionBar = activity.getSupportActionBar();

        // Places the custom title view at the right, centered vertically.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom, null);

        TextView mTitle = (TextView) mCustomView.findViewById(R.id.actionbar_title);
        mTitle.setText(getResources().getString(R.string.message_signature_text));

        // Setting the custom view
        actionBar.setCustomView(mCustomView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);

        // Zero elevation removes the action bar shadow.
        actionBar.setElevation(0);

        // Setting click listeners for action items
        mCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "action_bar_extended_back in action bar pressed.");
                // The extended back item returns the text the same way as the other back paths.
                notifyMessageSignatureUpdate(messageSignatureEditText.getText().toString());
            }
        });
    }

    private void notifyMessageSignatureUpdate(String updatedMessageSignature) {
        Intent intent = new Intent();
        intent.putExtra(MESSAGE_SIGNATURE_TEXT_INTENT, updatedMessageSignature);
        // Sends RESULT_OK with the text even when the signature is switched off. finish closes the
        // whole hosting activity, not only this fragment.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.settings_message_signature_switch:
                Logger.debug(TAG, "displaySignatureSwitchCompat onCheckChanged isChecked: " + isChecked);
                // The flag is saved at once, unlike the text.
                gartaBexAPI.getStorage().saveMessageSignatureEnabled(isChecked);
                if (isChecked) {
                    messageSignatureEditText.setEnabled(true);
                } else {
                    messageSignatureEditText.setEnabled(false);
                }

                // Logs appSettingsToggle with optin "true" or "false".
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("settingname", "signature");
                params.put("optin", String.valueOf(isChecked));
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("appSettingsToggle", params);

                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.display_signature_linear_layout:
                // Tapping the row saves the inverse of the switch, then flips the switch. Because
                // the listener is attached, setChecked also runs onCheckedChanged, which saves the
                // same value again and logs the toggle event.
                gartaBexAPI.getStorage().saveMessageSignatureEnabled(!displaySignatureSwitchCompat.isChecked());
                displaySignatureSwitchCompat.setChecked(!displaySignatureSwitchCompat.isChecked());
                // Reads the switch after the flip, so the field follows the new state.
                if (!displaySignatureSwitchCompat.isChecked()) {
                    messageSignatureEditText.setEnabled(false);
                } else {
                    messageSignatureEditText.setEnabled(true);
                }
                break;
        }
    }
}
