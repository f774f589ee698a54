/*
 * Binds four settings switches and a message signature row to stored preferences, writing each
 * change to storage and logging an analytics event for it. Tapping a row's surrounding layout
 * flips its switch, which fires onCheckedChanged, so the storage write and event come from that
 * listener; the invite and calling rows also write storage before flipping. The push type read at
 * creation is kept and compared in onDestroy, so a change to incoming calls triggers one device
 * update when the screen goes away. The signature is edited in MessageSignatureActivity and comes
 * back through onActivityResult.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.push.PushHelper;
import com.gartabex.android.push.RegisterForPushService;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

import java.util.HashMap;

/**
 * This activity handles the settings for the messaging and calling features regarding some notifications
 */
public class MessagingCallingSettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static final String TAG = MessagingCallingSettingsActivity.class.getSimpleName();

    private SwitchCompat allowCalling;
    private SwitchCompat invitePrompt;
    private SwitchCompat replaceEmoji;
    private SwitchCompat smartReply;

    private TextView messageSignatureTextView;
    /**
     * Request code that ties the result from MessageSignatureActivity back to onActivityResult.
     */
    private static int REQUEST_MESSAGE_SIGNATURE_PICK = 1004;
    private static String MESSAGE_SIGNATURE_TEXT_INTENT = "MESSAGE_SIGNATURE_TEXT";

    /**
     * Push type as stored when the screen opened; onDestroy compares it with the current value to
     * decide whether the device registration needs updating.
     */
    private int shouldReceiveCalls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_calling_settings);
        StorageWrapper storage = gartaBexAPI.getStorage();
        shouldReceiveCalls = gartaBexAPI.getStorage().getPushType();

        allowCalling = (SwitchCompat) findViewById(R.id.settings_allow_calling);
        // Push type 2 means incoming calls are allowed and shows the switch on; any other value
        // shows it off, and the switches write back 2 or 1.
        allowCalling.setChecked(storage.getPushType() == 2);
        allowCalling.setOnCheckedChangeListener(this);
        findViewById(R.id.settings_allow_calling_linearLayout).setOnClickListener(this);

        invitePrompt = (SwitchCompat) findViewById(R.id.settings_invite_prompt);
        invitePrompt.setChecked(storage.enabledInvitePrompt());
        invitePrompt.setOnCheckedChangeListener(this);
        findViewById(R.id.settings_invite_prompt_linearLayout).setOnClickListener(this);

        replaceEmoji = (SwitchCompat) findViewById(R.id.settings_allow_emoji_replacement);
        replaceEmoji.setChecked(storage.isEmojiReplacementEnable());
        replaceEmoji.setOnCheckedChangeListener(this);
        findViewById(R.id.settings_allow_emoji_replacement_linearLayout).setOnClickListener(this);

        smartReply = (SwitchCompat) findViewById(R.id.settings_smart_reply);
        smartReply.setChecked(storage.isSmartReplyEnabled());
        smartReply.setOnCheckedChangeListener(this);
        View smartReplyLayout = findViewById(R.id.settings_smart_reply_linearLayout);
        smartReplyLayout.setOnClickListener(this);

        // When remote config disables smart reply, the row is hidden but not removed, so its
        // switch still holds the stored value.
        smartReplyLayout.setVisibility(gartaBexAPI.getFirebaseConfigService().isSmartReplyEnabled() ? View.VISIBLE : View.GONE);

        findViewById(R.id.message_signature_linear_layout).setOnClickListener(this);
        messageSignatureTextView = (TextView)findViewById(R.id.message_signature_value);
        messageSignatureTextView.setText(gartaBexAPI.getStorage().getMessageSignatureText());

        // The signature row appears only for a logged-in user.
        if(gartaBexAPI.getUserService().getLoggedInUser() != null) {
            findViewById(R.id.message_signature_linear_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.message_signature_linear_layout).setVisibility(View.GONE);
        }
        setUpActionBar(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. Nothing happens unless the push type changed while this
        // screen was open, and only a logged-in user is updated.
        if (shouldReceiveCalls != gartaBexAPI.getStorage().getPushType()) {
            if (gartaBexAPI.getUserService().isLoggedIn()) {
                // With a stored FCM token, the device record is updated directly with the new push
                // type; without one, RegisterForPushService is started to obtain a token instead.
                if (!TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken())) {
                    gartaBexAPI.getUserService().updateDevice(gartaBexAPI.getUserService().getLoggedInUser(),
                            GeneralUtil.getAppNetworkId(getApplicationContext()),
                            GeneralUtil.getAppVersion(getApplicationContext()),
                            GeneralUtil.getAppVersionName(getApplicationContext()),
                            gartaBexAPI.getStorage().getFcmPushToken(), PushHelper.getPushType(),
                            PushHelper.getCurrentPlatform(), Build.VERSION.RELEASE);
                } else {
                    startService(new Intent(this, RegisterForPushService.class));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.settings_allow_calling_linearLayout:
                // Flipping the switch on the next line triggers onCheckedChanged, which writes the
                // push type again from the new checked state, so that later write is the value
                // left in storage. For example, a switch checked before the tap gives 2 here, then
                // 1 once the switch turns off.
                gartaBexAPI.getStorage().setPushType(allowCalling.isChecked() ? 2 : 1);
                allowCalling.setChecked(!allowCalling.isChecked());
                break;
            case R.id.settings_invite_prompt_linearLayout:
                gartaBexAPI.getStorage().saveInvitePrompt(!invitePrompt.isChecked());
                invitePrompt.setChecked(!invitePrompt.isChecked());
                break;
            case R.id.settings_allow_emoji_replacement_linearLayout:
                // The emoji replacement and smart reply rows only flip their switch; storing the
                // setting is left to onCheckedChanged.
                replaceEmoji.setChecked(!replaceEmoji.isChecked());
                break;
            case R.id.message_signature_linear_layout:
                Intent signatureIntent = new Intent(this, MessageSignatureActivity.class);
                startActivityForResult(signatureIntent, REQUEST_MESSAGE_SIGNATURE_PICK);
                break;
            case R.id.settings_smart_reply_linearLayout:
                smartReply.setChecked(!smartReply.isChecked());
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case fills the map with the setting name and the new opt-in state; an id with no
        // case leaves the map empty, yet the event below is still logged.
        HashMap<String, String> attrMap = new HashMap<>();
        buttonView.setChecked(isChecked);
        switch(buttonView.getId()) {
            case R.id.settings_allow_calling:
                attrMap.clear();
                // Reads the switch rather than isChecked, which gives the same value here because
                // the switch was just set to isChecked.
                gartaBexAPI.getStorage().setPushType(allowCalling.isChecked() ? 2 : 1);
                attrMap.put("settingname", "incall");
                attrMap.put("optin", Boolean.toString(allowCalling.isChecked()));
                break;
            case R.id.settings_invite_prompt:
                attrMap.clear();
                gartaBexAPI.getStorage().saveInvitePrompt(isChecked);
                attrMap.put("settingname", "invprompt");
                attrMap.put("optin", Boolean.toString(isChecked));
                break;
            case R.id.settings_allow_emoji_replacement:
                gartaBexAPI.getStorage().enableEmojiReplacement(isChecked);
                attrMap.put("settingname", "emojireplace");
                attrMap.put("optin", Boolean.toString(isChecked));
                break;
            case R.id.settings_smart_reply:
                attrMap.put("settingname", "smartreply");
                attrMap.put("optin", Boolean.toString(isChecked));
                gartaBexAPI.getStorage().enableSmartReply(isChecked);
                break;
            case R.id.settings_wake_screen:
                attrMap.clear();
                gartaBexAPI.getStorage().saveEnableWakeScreen(isChecked);
                attrMap.put("settingname", "wkscreen");
                attrMap.put("optin", Boolean.toString(isChecked));
                break;
            default:
                break;
        }
        // One appSettingsToggle event is logged for each checked change, including those started
        // by row taps in onClick.
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("appSettingsToggle", attrMap);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only a successful signature pick is handled here; any other result goes to the
        // superclass.
        if(resultCode == RESULT_OK && requestCode == REQUEST_MESSAGE_SIGNATURE_PICK) {
            Logger.debug(TAG, "MessageSignature Obtained: " + data.getStringExtra(MESSAGE_SIGNATURE_TEXT_INTENT));
            String responseMessageText = data.getStringExtra(MESSAGE_SIGNATURE_TEXT_INTENT);
            messageSignatureTextView.setText(responseMessageText);

            // The stored text is compared ignoring case, so a change only in letter case is saved
            // below without showing the toast.
            if(!responseMessageText.equalsIgnoreCase(gartaBexAPI.getStorage().getMessageSignatureText())) {
                Toast.makeText(getApplicationContext(), getString(R.string.message_signature_update_text), Toast.LENGTH_SHORT).show();
            }

            //replace the message signature text in storage with the one set by the user
            gartaBexAPI.getStorage().saveMessageSignatureText(responseMessageText);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Puts a custom view with the screen title and an extended back control into the action bar,
     * aligned right.
     */
    private void setUpActionBar(AppCompatActivity appCompatActivity){
        ((BaseActivity)appCompatActivity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        final View customActionBarView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(customActionBarView);
        actionBar.setCustomView(customActionBarView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0.0f);

        customActionBarView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigates up to the declared parent activity and plays the closing slide
                // animation.
                Intent upIntent = NavUtils.getParentActivityIntent(MessagingCallingSettingsActivity.this);
                NavUtils.navigateUpTo(MessagingCallingSettingsActivity.this, upIntent);
                overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }


    private void setActionBarTexts(View actionBarView) {
        // A null view leaves the action bar title unset.
        if (actionBarView == null) {
            return;
        }
        TextView headerTV = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        headerTV.setText(getResources().getString(R.string.message_amp_calling_settings));
    }
}
