package com.gartabex.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.adapter.EmojitonesAdapter;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.fragment.EarnCreditsDialogFragment;
import com.gartabex.android.fragment.InviteInputMessageDialogFragment;
import com.gartabex.android.fragment.GartaBexCustomDialogFragment;
import com.gartabex.android.handler.CallingServiceHandler;
import com.gartabex.android.handler.EmojitonesResponseHandler;
import com.gartabex.android.interfaces.EarningCreditsDialogInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.provider.DialFeedbackProvider;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.billing.impl.RatePlanImpl;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Emojitone;
import com.gartabex.data.Entitlement;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.RegexUtils;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.linphone.core.ErrorInfo;

import pl.droidsonroids.gif.GifImageView;

import pub.devrel.easypermissions.EasyPermissions;

public class InCallActivity extends BaseActivity implements View.OnClickListener,
        GartaBexCustomDialogFragmentInterface,
        GartaBexCustomInviteDialogFragmentInterface, EarningCreditsDialogInterface,
        EasyPermissions.PermissionCallbacks {

    public static final float PROXIMITY_THRESHOLD = 5.0f;
    private static final String TAG = "InCallActivity";
    public static final String EXTRA_CALL_ADDRESS = InCallActivity.class.getPackage() + ".EXTRA_CALL_ADDRESS";
    public static final String EXTRA_CALL_KIND = InCallActivity.class.getPackage() + ".EXTRA_CALL_KIND";
    private static final int TIME_OUT_CALL = 25000;
    private static final int INTERVAL = 1000;

    private static final int ICON_ID_UNKNOWN = -1;

    private static final int PERMISSIONS_REQUEST = 7331;

    private static final int REQUEST_CALLING_PERMISSION = 8331;

    private static final String INCOMING_CALL_KIND = "INCOMING_CALL";
    private static final String OUTGOING_CALL_KIND = "OUTGOING_CALL";

    protected static final int ID_DIALOG_ERROR_402 = 402;
    protected static final int ID_DIALOG_ERROR_403 = 403;
    protected static final int ID_DIALOG_ERROR_404 = 404;
    protected static final int ID_DIALOG_ERROR_488 = 488;
    protected static final int ID_DIALOG_ERROR_500 = 500;
    protected static final int ID_DIALOG_ERROR_X00 = 502;
    protected static final int ID_DIALOG_INVITE = 501;
    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 5;
    protected static final int ID_DIALOG_EARNING_ERROR = 6;

    protected static final String TAG_DIALOG_ERROR_402 = InCallActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_402";
    protected static final String TAG_DIALOG_ERROR_403 = InCallActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_403";
    protected static final String TAG_DIALOG_ERROR_404 = InCallActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_404";
    protected static final String TAG_DIALOG_ERROR_488 = InCallActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_488";
    protected static final String TAG_DIALOG_ERROR_500 = InCallActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_500";
    protected static final String TAG_DIALOG_INVITE = InCallActivity.class.getSimpleName() + "TAG_DIALOG_INVITE";
    protected static final String TAG_DIALOG_ERROR_X00 = InCallActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_500";
    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = InCallActivity.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final String TAG_DIALOG_EARNING_ERROR = InCallActivity.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";

    protected static final int ID_DIALOG_NO_CALL_SUPPORT = 10;
    protected static final String TAG_DIALOG_NO_CALL_SUPPORT = InCallActivity.class.getSimpleName() + "TAG_DIALOG_NO_CALL_SUPPORT";
    protected static final String TAG_DIALOG_PROGRESS = InCallActivity.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    private static final int ID_DIALOG_PROGRESS = 1;

    private SensorManager sensorManager;
    private Sensor mProximity;

    private PowerManager mPowerManager;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock proximityWakeLock;

    private final String BUNDLE_DIALPAD_STATE = "com.android.gartabex.BUNDLE_DIALPAD_STATE";
    private final String BUNDLE_MUTE_STATE = "com.android.gartabex.BUNDLE_MUTE_STATE";
    private final String BUNDLE_EMOJITONES_STATE = "com.android.gartabex.BUNDLE_EMOJITONES_STATE";
    private final String BUNDLE_SPEAKER_STATE = "com.android.gartabex.BUNDLE_SPEAKER_STATE";

    private AudioManager audioManager;
    private TextView callerName;
    private TextView callType;

    private ImageButton mBtnAcceptCall;
    private ImageButton mBtnDeclineCall;

    private ImageButton mBtnEndCall;

    private EditText mDigits;
    private ImageButton mBtnIncallKeypad;
    private View incallKeypad;

    private ImageButton mBtnEmojitones;

    private ImageButton mBtnSource;
    private View audioSourceContainer;
    private CallStackWrapper.AudioSource lastAudioSource;

    private View mIncomingCallLayout;

    private Chronometer callDuration;

    private ImageButton mBtnMute;
    private boolean speakerEnabled;
    private boolean muteEnabled;
    private boolean dialpadShown;
    private String callKind;

    private View callDetailHolder;

    private TextView incomingCall;

    private GartaBexCustomDialogFragment errorDialog;
    private Dialog creditDialog;
    private ImageView hdIcon;
    private GifImageView callerAvatar;

    private boolean isNPCall;

    private String callAddress = null;

    private DialFeedbackProvider mDialFeedback;

    private GartaBexCall gartaBexCall = null;
    private CountDownTimer activityFinishTimer;
    private boolean emojitoneShown = false;
    private LinearLayout emojitonesLinearLayout;
    private RecyclerView emojitonesRecyclerView;
    private View mBtnFree;
    private ImageButton mBtnEndCallSmall;
    private View mBtnMinutesLeft;
    private TextView minutesLeft;
    private long mins = -1;
    private String ratePlanCost;
    private double callRate = -1;

    private Handler mHandler = new Handler();
    private Handler callTimeoutTask;

    private boolean recreating = false;

    private boolean isCallAnswered = false;
    private boolean isCallRejected = false;
    private UserListenerWithPhone userListenerWithPhone = null;

    private AtomicBoolean isPlaying = new AtomicBoolean(false);
    private MediaPlayer mediaPlayer;
    private int previousMusicStreamVolume = -1;

    private EarningServiceListener earningServiceListener =
            new EarningServiceListener() {
                @Override
                public void onVideoCredited(int reward) {

                }

                @Override
                public void onShowVideo() {
                    Logger.debug(TAG, "onShowVideo");
                }

                @Override
                public void onShowOfferWall() {
                    Logger.debug(TAG, "onShowOfferWall");
                }

                @Override
                public void onShowGameDemo() {

                }

                @Override
                public void onShowVideoError(final EarningErrorCode errorCode) {
                    Logger.debug(TAG, "onShowVideoError, errorCode: " + errorCode);
                    if (errorCode == EarningErrorCode.NO_VIDEO) {
                        Logger.debug(TAG, "No Videos in Inventory.: " + errorCode + ", show Dialog.");
                        showFragmentDialog(ID_DIALOG_EARNING_NO_INVENTORY);
                    } else {
                        if (errorCode == EarningErrorCode.FAILED) {
                            gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getApplicationContext(), InCallActivity.this), false);
                        }
                        Logger.debug(TAG, "Error no videos found.: " + errorCode + ", show Dialog.");
                        showFragmentDialog(ID_DIALOG_EARNING_ERROR);
                    }
                }
                @Override
                public void onShowOfferWallError(final EarningErrorCode errorCode) {
                    Logger.debug(TAG, "onShowOfferWallError, errorCode: " + errorCode);
                    if (errorCode == EarningErrorCode.NO_OFFER_WALL) {
                        Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode + ", show Dialog.");
                        showFragmentDialog(ID_DIALOG_EARNING_NO_INVENTORY);
                    } else {
                        Logger.debug(TAG, "Error No Offer wall: " + errorCode + ", show Dialog.");
                        showFragmentDialog(ID_DIALOG_EARNING_ERROR);
                    }
                }

                @Override
                public void onVideoClosed() {
                    Logger.debug(TAG, "onVideoClosed.");
                    finish();
                }

                @Override
                public void onShowOfferWallClosed() {
                    Logger.debug(TAG, "onShowOfferWallClosed");
                    finish();
                }

                @Override
                public void onGameDemoFinished() {

                }

                @Override
                public void onGameDemoError(EarningErrorCode errorCode) {

                }
            };

    private EmojitonesResponseHandler emojitonesResponseHandler = new EmojitonesResponseHandler() {
        @Override
        public void onSuccess(List<Emojitone> emojitones) {
            super.onSuccess(emojitones);

            Logger.debug(TAG, "onSuccess " + emojitones.size());
            if (emojitones != null) {
                createEmojisView(emojitones);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            Logger.debug(TAG, "onStart");
            findViewById(R.id.dialog_progressbar).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            Logger.debug(TAG, "onFinish");
            findViewById(R.id.dialog_progressbar).setVisibility(View.GONE);

            emojitonesRecyclerView.setVisibility(View.VISIBLE);
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            isPlaying.set(false);
            if(mediaPlayer.equals(InCallActivity.this.mediaPlayer)){
                InCallActivity.this.mediaPlayer.reset();
            }
        }
    };
    private Chronometer.OnChronometerTickListener onChronometerTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            Logger.debug(TAG, "onChronometerTick mins " + mins);
            if (mins > 0) {
                long base = chronometer.getBase();
                Logger.debug(TAG, "onChronometerTick base " + base);
                long elapsedMillis = SystemClock.elapsedRealtime() - base;
                long minutesElapsed = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
                Logger.debug(TAG, "onChronometerTick minutesElapsed " + minutesElapsed);
                if (minutesElapsed > 0 && (mins - minutesElapsed >= 0)) {
                    minutesLeft.setText(String.valueOf(mins - minutesElapsed));
                }
            }
        }
    };

    CallingServiceHandler baseCallingServiceHandler = new CallingServiceHandler() {

        @Override
        protected void onReceiveIncomingCall(GartaBexCall call) {

        }

        @Override
        protected void onConnectCall(GartaBexCall call) {
            if (call != null) {
                Logger.debug(TAG, "onConnectCall " + call);
                if (callDuration != null) {
                    callDuration.setVisibility(View.VISIBLE);
                }

                if(mIncomingCallLayout != null) {
                    mIncomingCallLayout.setVisibility(View.GONE);
                }

                if (callTimeoutTask != null) {
                    callTimeoutTask.removeMessages(1);
                    callTimeoutTask.removeCallbacksAndMessages(null);
                }

                if(mBtnEndCall != null) {
                    mBtnEndCall.setVisibility(View.VISIBLE);
                }

                if (incomingCall != null) {
                    incomingCall.setVisibility(View.GONE);
                }

                if (isNPCall) {
                    hdIcon.setVisibility(View.VISIBLE);
                } else {
                    hdIcon.setVisibility(View.GONE);
                }

                if (callDuration != null) {
                    callDuration.setBase(SystemClock.elapsedRealtime());
                    callDuration.setOnChronometerTickListener(onChronometerTickListener);
                    callDuration.start();
                }

                if (callTimeoutTask != null) {
                    callTimeoutTask.removeMessages(1);
                    callTimeoutTask.removeCallbacksAndMessages(null);
                }

                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                    proximityWakeLock.acquire();
                }

                if (mBtnEmojitones != null && call.isIncomingCall() &&
                        mBtnEmojitones.getVisibility() == View.GONE) {
                    mBtnEmojitones.setVisibility(View.VISIBLE);
                    mBtnEmojitones.setOnClickListener(InCallActivity.this);
                }
            }
        }

        @Override
        protected void onCallUpdated(GartaBexCall call) {
            super.onCallUpdated(call);
            triggerCallerAvatarLoadIfNeeded(gartaBexCall, callAddress);
            if (callerName != null && callerName.getText() != null && callerName.getText().toString().
                    equalsIgnoreCase(getResources().getString(R.string.unknown_contact))) {
                callerName.setText(getCallerName(call));
            }
        }

        @Override
        protected void onEndCall(GartaBexCall call) {
            super.onEndCall(gartaBexCall);
            if (gartaBexCall != null
                    && gartaBexCall.getOtherPartyAddress() != null
                    && !gartaBexCall.getOtherPartyAddress().equalsIgnoreCase(call.getOtherPartyAddress())) {
                return;
            }

            if (callDuration != null) {
                callDuration.stop();
            }
            Logger.debug(TAG, "onEndCall " + call.getCallState());
            gartaBexCall = call;
            if (isCallAnswered && !isCallRejected) {
                HashMap<String, String> analyticsMap = makeInCallHashmapForAnalytics();
                analyticsMap.put("rate", ratePlanCost == null ? "0" : ratePlanCost);
                analyticsMap.put("currency", gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType());
                Long callDurationInSeconds = callDuration != null ?
                        (SystemClock.elapsedRealtime() - callDuration.getBase()) / 1000 : 0L;
                analyticsMap.put("duration", String.valueOf(callDurationInSeconds));

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("voiceCallCompleted", analyticsMap);
            }

            if (callDuration != null) {
                callDuration.setText(getString(R.string.call_end_button));
            }

            if (errorDialog == null && creditDialog == null) {
                try {
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 250);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                } catch (RuntimeException e) {
                    if (GeneralUtil.shouldOverrideDebug) {
                        Logger.debug(TAG, e.toString());
                    }
                }
                finish();
            }

            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        }

        @Override
        protected void onReceiveCallError(Object error) {
            Logger.debug(TAG, "onReceiveCallError");
            if (activityFinishTimer != null) {
                activityFinishTimer.cancel();
            }
            ErrorInfo err = (ErrorInfo) error;

            if (err.getProtocolCode() == ID_DIALOG_ERROR_402) {

                if (callRate != -1) {
                    MvnoUtil.Status mvnoStatus = MvnoUtil.getMvnoStatus(gartaBexAPI, getApplicationContext());
                    if (mvnoStatus != MvnoUtil.Status.NO_DATA) {
                        showTopUpTab();
                    } else {
                        showFragmentDialog(ID_DIALOG_ERROR_402);
                    }
                } else {
                    String calleeNumber = gartaBexCall != null ?
                            (JidUtil.verifyAndSplitJid(gartaBexCall.getOtherPartyAddress())[0]) : "";

                    String currencyType = "USD";
                    Collection<Entitlement> userEntitlements = null;
                    Persona loggedInPersona = null;

                    if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
                        loggedInPersona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                        userEntitlements = gartaBexAPI.getUserService().getLoggedInUser().getEntitlements();
                        currencyType = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();
                    }

                    String originNumber = "";
                    String entitlements = "";

                    if (loggedInPersona != null) {
                        for (ContactMethod contactMethod : loggedInPersona.getContactMethods()) {
                            if (contactMethod != null) {
                                if (contactMethod.getContactMethodType()
                                        .equals(ContactMethod.ContactMethodType.TPTN)) {
                                    originNumber = contactMethod.getAddress();
                                }
                            }
                        }
                    }

                    if (userEntitlements != null) {
                        for (Entitlement userEntitlement : userEntitlements) {
                            if (!userEntitlement.isExpired()) {
                                entitlements += userEntitlement.getCode() + ",";
                            }
                        }
                        if (entitlements.length() > 0) {
                            entitlements = entitlements.substring(0, entitlements.length() - 1);
                        }
                    }

                    if (gartaBexCall != null) {
                        FetchRatePlanAndFundTask fetchRatePlanAndFundTask = new FetchRatePlanAndFundTask(
                                originNumber, calleeNumber, currencyType, entitlements, gartaBexCall.isIncomingCall() ?
                                GartaBexCall.CallType.TERMINATION : GartaBexCall.CallType.ORIGINATION);
                        fetchRatePlanAndFundTask.execute();
                    }
                }

            } else {
                HashMap<String, String> analyticsMap = new HashMap<>();
                analyticsMap.put("errorCode", String.valueOf(err.getProtocolCode()));
                analyticsMap.put("packid", err.getDetails());
                analyticsMap.put("stickerid", err.getPhrase());
                analyticsMap.put("vendorid", err.getReason().toString());
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("callError", analyticsMap);

                switch (err.getProtocolCode()) {
                    case ID_DIALOG_ERROR_402:
                        showFragmentDialog(ID_DIALOG_ERROR_402);
                        break;
                    case ID_DIALOG_ERROR_403:
                        showFragmentDialog(ID_DIALOG_ERROR_403);
                        break;
                    case ID_DIALOG_ERROR_404:
                        showFragmentDialog(ID_DIALOG_ERROR_404);
                        break;
                    case ID_DIALOG_ERROR_488:
                        showFragmentDialog(ID_DIALOG_ERROR_488);
                        break;
                    case ID_DIALOG_ERROR_500:
                        showFragmentDialog(ID_DIALOG_ERROR_500);
                        break;
                    default:
                        errorDialog = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_500,
                                String.format(getString(R.string.calling_error_X00_description), err.getProtocolCode()),
                                getString(R.string.calling_error_403_title),
                                getString(R.string.calling_error_dismiss_button),
                                getString(R.string.calling_error_support_button),
                                false);
                        showFragmentDialog(errorDialog, ID_DIALOG_ERROR_X00);
                        break;
                }
            }
        }

        @Override
        protected void onAudioSourceChanged(CallStackWrapper.AudioSource source,
                                            boolean speakerEnabled) {
            Logger.debug(TAG, "onAudioSourceChanged " + source);
            lastAudioSource = source;
            int resourceIconId = getAudioSourceIconId(source, speakerEnabled);
            if (mBtnSource != null && resourceIconId != ICON_ID_UNKNOWN) {
                mBtnSource.setImageResource(resourceIconId);
            } else {
                if (mBtnSource != null) {
                    mBtnSource.setImageResource(R.drawable.ac_speaker);
                    mBtnSource.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
                }
            }
            if (gartaBexAPI.getCallingService().isBluetoothConnected()) {
                setAudioSourceOnAudioSourceContainer(source);
            }
        }

        @Override
        protected void onSetupError(Integer status) {
            Logger.debug(TAG, "Error code " + status);
            if (status == 152) {
                showFragmentDialog(ID_DIALOG_NO_CALL_SUPPORT);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_call_activity);
        mDigits = (EditText) findViewById(R.id.incall_digits);

        if (getIntent() != null &&
                getIntent().getSerializableExtra(EXTRA_CALL_ADDRESS) != null) {
            callAddress = getIntent().getStringExtra(EXTRA_CALL_ADDRESS);
            callKind = getIntent().getStringExtra(EXTRA_CALL_KIND);
        }
        gartaBexAPI.getCallingService().addCallingListener(baseCallingServiceHandler);
        gartaBexCall = gartaBexAPI.getCallingService().getCall(callAddress);
        Logger.debug(TAG, "onCreate(): gartaBexCall is null? " + (gartaBexCall == null));
        if (gartaBexCall == null) {
            gartaBexAPI.getNotificationHandler().clearCallingNotification();
            finish();
            return;
        }

        mDialFeedback = new DialFeedbackProvider(this, false);

        findViewById(R.id.one).setOnClickListener(this);
        findViewById(R.id.two).setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);
        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.five).setOnClickListener(this);
        findViewById(R.id.six).setOnClickListener(this);
        findViewById(R.id.seven).setOnClickListener(this);
        findViewById(R.id.eight).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        findViewById(R.id.star).setOnClickListener(this);
        findViewById(R.id.zero).setOnClickListener(this);
        findViewById(R.id.pound).setOnClickListener(this);

        mDigits.requestFocus();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "InCallActivity");

        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.message_other_dark_color));
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);
        show();

        gartaBexAPI.getEmojitonesService().registerEmojitonesListener(emojitonesResponseHandler);

        emojitonesLinearLayout = (LinearLayout) findViewById(R.id.emojitones_linearLayout);
        emojitonesRecyclerView = (RecyclerView) findViewById(R.id.emojtones_recyclerView);
        emojitonesRecyclerView.setLayoutManager(new GridLayoutManager(this, 6));

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_DIALPAD_STATE)) {
                dialpadShown = savedInstanceState.getBoolean(BUNDLE_DIALPAD_STATE);
            } else {
                dialpadShown = false;
            }
            if (savedInstanceState.containsKey(BUNDLE_MUTE_STATE)) {
                muteEnabled = savedInstanceState.getBoolean(BUNDLE_MUTE_STATE);
            } else {
                muteEnabled = false;
            }
            if (savedInstanceState.containsKey(BUNDLE_EMOJITONES_STATE)) {
                emojitoneShown = savedInstanceState.getBoolean(BUNDLE_EMOJITONES_STATE);
            } else {
                emojitoneShown = false;
            }

        } else {
            if (gartaBexCall != null && (!gartaBexCall.getCallState().equals(GartaBexCall.CallState.INCOMING))) {
                if (gartaBexAPI.getStorage().isEmojiTonesVisible()) {
                    showEmojitones();
                }
            } else {
                hideEmojitones();
            }
        }
        checkingForCallingPermission();
        if (gartaBexAPI.getCallingService().isBluetoothConnected()) {
            gartaBexAPI.getCallingService().setAudioSource(CallStackWrapper.AudioSource.BLUETOOTH);
            setAudioSourceOnAudioSourceContainer(CallStackWrapper.AudioSource.BLUETOOTH);
        }

        gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getApplicationContext(), this), false);
        recreating = false;
    }

    private void checkingForCallingPermission(){
        if(!EasyPermissions.hasPermissions(this, PermissionsUtil.CALLING_PERMISSIONS)){
            EasyPermissions.requestPermissions(this,
                    getString(R.string.calling_audio_permission_dialog_title),
                    getString(R.string.calling_audio_permission_dialog_message),
                    REQUEST_CALLING_PERMISSION,
                    PermissionsUtil.CALLING_PERMISSIONS);
        }
    }

    private void createEmojisView(List<Emojitone> emojitones) {
        EmojitonesAdapter emojitonesAdapter =
                new EmojitonesAdapter(this, gartaBexAPI, getLayoutInflater(),emojitones);

        emojitonesRecyclerView.setAdapter(emojitonesAdapter);
        emojitonesAdapter.notifyDataSetChanged();
        emojitonesAdapter.setOnEmojitoneClicked(new EmojitonesAdapter.OnEmojitoneClicked() {
            @Override
            public void onEmojitoneClicked(int position, Emojitone mEmojitone) {
                if (isPlaying.compareAndSet(false, true)) {
                    boolean isActiveCall = gartaBexAPI.getCallingService().isActiveCall();
                    Logger.debug(TAG, "activecall " + isActiveCall);
                    File emojitoneAudioFile = gartaBexAPI.getCaching().findEmojitoneAudioFile(mEmojitone);
                    boolean isAudioNull = emojitoneAudioFile == null;
                    Logger.debug(TAG, "emojitoneAudioFile  " + isAudioNull);

                    if (emojitoneAudioFile != null && emojitoneAudioFile.exists() && emojitoneAudioFile.length() > 0) {
                        Logger.debug(TAG, "emojitoneAudioFile " + emojitoneAudioFile);
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(InCallActivity.this, Uri.parse(emojitoneAudioFile.getAbsolutePath()));
                        if(mediaPlayer != null){
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            checkEmojitonesAudioVolume();
                            mediaPlayer.start();
                            mediaPlayer.setOnCompletionListener(onCompletionListener);
                            if (isActiveCall) {
                                gartaBexAPI.getCallingService().playEmojitone(emojitoneAudioFile);
                            }
                        }else{
                            isPlaying.set(false);
                        }
                    } else {
                        Logger.debug(TAG, "error no file found.");
                        isPlaying.set(false);
                    }
                    HashMap<String, String> aHashMap = new HashMap<String, String>();
                    aHashMap.put("callType", isNPCall ? "APP" : "PSTN");
                    aHashMap.put("callid", gartaBexAPI.getCallingService().getCallID());
                    aHashMap.put("stickerid", mEmojitone.getId());
                    aHashMap.put("screenname", "InCallScreen");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("emojitoneTapped", aHashMap);
                } else {
                    Logger.debug(TAG, "alreayd playing a sound");
                }
            }
        });
    }

    // ##### Window display methods #####
    private void show() {
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    private void hide() {
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (gartaBexCall == null) {
            finish();
            gartaBexAPI.getNotificationHandler().clearCallingNotification();
            return;
        }

        Logger.debug(TAG, "onResume ");

        isNPCall = true;
        callDetailHolder = findViewById(R.id.call_detail_holder);
        mBtnMute = (ImageButton) findViewById(R.id.button_mute);
        mBtnMute.setOnClickListener(this);

        mBtnEndCall = (ImageButton) findViewById(R.id.button_end_call);
        mBtnEndCall.setOnClickListener(this);


        mBtnIncallKeypad = (ImageButton) findViewById(R.id.button_dialpad);
        mBtnIncallKeypad.setOnClickListener(this);
        incallKeypad = findViewById(R.id.incall_keypad);

        mBtnMinutesLeft = findViewById(R.id.button_minutes);
        mBtnMinutesLeft.setOnClickListener(this);

        minutesLeft = (TextView) findViewById(R.id.text_minute_left);

        mBtnFree = findViewById(R.id.button_free);
        mBtnFree.setOnClickListener(this);


        mBtnMinutesLeft.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
        mBtnFree.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));


        // checking incoming call stuff
        mIncomingCallLayout = findViewById(R.id.btn_incoming_call_layout);
        mBtnAcceptCall = (ImageButton) findViewById(R.id.button_incoming_accept_call);
        mBtnAcceptCall.setOnClickListener(this);
        mBtnDeclineCall = (ImageButton) findViewById(R.id.button_incoming_decline_call);
        mBtnDeclineCall.setOnClickListener(this);
        mBtnEmojitones = (ImageButton) findViewById(R.id.button_emojitones);
        if (gartaBexCall != null && gartaBexCall.isIncomingCall() &&
                gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING) {
            mBtnEmojitones.setVisibility(View.GONE);
        } else {
            mBtnEmojitones.setVisibility(View.VISIBLE);
            mBtnEmojitones.setOnClickListener(this);
        }
        callerAvatar = (GifImageView) findViewById(R.id.caller_avatar);
        callerName = (TextView) findViewById(R.id.text_caller_name);
        callerName.setText(getCallerName(gartaBexCall));
        triggerCallerAvatarLoadIfNeeded(gartaBexCall, callAddress);

        callType = (TextView) findViewById(R.id.text_call_type);
        callType.setText(getCallerType(gartaBexCall));

        callDuration = (Chronometer) findViewById(R.id.text_call_timer);

        setProximitySensor();
        hdIcon = (ImageView) findViewById(R.id.hd_call_icon);
        if (isNPCall) {
            hdIcon.setVisibility(View.VISIBLE);
        } else {
            hdIcon.setVisibility(View.GONE);
        }

        incomingCall = (TextView) findViewById(R.id.text_incoming_call);
        Logger.debug(TAG, "gartaBexCall " + gartaBexCall.getCallState() + " gartaBexCall.isIncomingCall() "
                + gartaBexCall.isIncomingCall());
        if (gartaBexCall.isIncomingCall() && gartaBexCall.getCallState() != GartaBexCall.CallState.CONNECTED) {

            incomingCall.setText(getResources().getString(R.string.incoming_call_text));
            incomingCall.setVisibility(View.VISIBLE);
            callDuration.setVisibility(View.GONE);
            mIncomingCallLayout.setVisibility(View.VISIBLE);
            if (gartaBexAPI.getCallingService().getCallSize() <= 1) {
                mBtnAcceptCall.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.btn_incomingcall_accept));
            } else {
                mBtnAcceptCall.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.btn_incomingcall_swap));
            }
            mBtnEndCall.setVisibility(View.GONE);
            startIncomingCallTimer();
        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTED) {
            incomingCall.setVisibility(View.GONE);

            long callDurationTimer = gartaBexAPI.getStorage().getCallConnectedTime();
            Logger.debug(TAG, "callConnectedTime " + callDurationTimer);


            if (callDurationTimer != -1) {
                callDuration.setVisibility(View.VISIBLE);
                callDuration.setBase(callDurationTimer);
                callDuration.setOnChronometerTickListener(onChronometerTickListener);
                callDuration.start();
            }

            if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                Logger.debug(TAG, "onResume() -- isHeld: " + proximityWakeLock.isHeld());
                proximityWakeLock.acquire();
            } else {
                Logger.debug(TAG, "onResume() -- wakelock is null");
            }

            mIncomingCallLayout.setVisibility(View.GONE);
            mBtnEndCall.setVisibility(View.VISIBLE);
        } else {
            incomingCall.setText(getResources().getString(R.string.notification_dialing));
            mIncomingCallLayout.setVisibility(View.GONE);
            mBtnEndCall.setVisibility(View.VISIBLE);
            isCallAnswered = true;
            isCallRejected = false;
        }
        audioSourceContainer = findViewById(R.id.container_source_selection);
        mBtnSource = (ImageButton) findViewById(R.id.button_source);

        mBtnSource.setOnClickListener(sourceSwitchListener);

        findViewById(R.id.textview_source_bluetooth).setOnClickListener(sourceSelectionListener);
        findViewById(R.id.textview_source_speaker).setOnClickListener(sourceSelectionListener);
        findViewById(R.id.textview_source_default).setOnClickListener(sourceSelectionListener);
        overridePendingTransition(R.anim.zoom_out, R.anim.zoom_in);
        changeInCallUi();
        mDialFeedback.resume();

        if (gartaBexAPI.getCallingService().isBluetoothConnected()) {
            mBtnSource.setImageResource(R.drawable.ac_sources);
        } else {
            Logger.debug(TAG, "speakerEnabled " + speakerEnabled);
            if (speakerEnabled) {
                mBtnSource.setImageResource(R.drawable.ac_speaker_active);
                mBtnSource.setBackgroundColor(getResources().getColor(R.color.call_source_background));
            } else {
                mBtnSource.setImageResource(R.drawable.ac_speaker);
                mBtnSource.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
            }
        }

        muteEnabled = gartaBexAPI.getCallingService().isMicMuted();
        Logger.debug(TAG, "muteEnabled " + muteEnabled);
        if (muteEnabled) {
            if (gartaBexCall.isIncomingCall() && gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING) {
                mBtnMute.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
                mBtnMute.setImageResource(R.drawable.ac_mute);

            } else {
                mBtnMute.setBackgroundColor(getResources().getColor(R.color.call_source_background));
                mBtnMute.setImageResource(R.drawable.ac_mute_active);

            }
        } else {
            mBtnMute.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
            mBtnMute.setImageResource(R.drawable.ac_mute);
        }
    }

    private void setAudioSourceOnAudioSourceContainer(CallStackWrapper.AudioSource source) {
        TextView bluetooth = (TextView) findViewById(R.id.textview_source_bluetooth);
        TextView speaker = (TextView) findViewById(R.id.textview_source_speaker);
        TextView regular = (TextView) findViewById(R.id.textview_source_default);
        Drawable tick = getResources().getDrawable(R.drawable.ic_checked_invite);

        switch (source) {
            case BLUETOOTH: {
                bluetooth.setCompoundDrawablesWithIntrinsicBounds(null, null, tick, null);
                speaker.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                regular.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            break;
            case SPEAKER: {
                bluetooth.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                speaker.setCompoundDrawablesWithIntrinsicBounds(null, null, tick, null);
                regular.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            break;
            case EARPIECE: {
                bluetooth.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                speaker.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                regular.setCompoundDrawablesWithIntrinsicBounds(null, null, tick, null);
            }
            break;
        }
    }

    private void startIncomingCallTimer() {
        callTimeoutTask = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.debug(TAG, "dialogs "+ (errorDialog == null) +" "+(creditDialog == null));

                if (gartaBexCall.isIncomingCall() && gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING) {
                    gartaBexAPI.getCallingService().declineCall(gartaBexCall);
                    finish();
                }
            }
        };
    }

    private void setProximitySensor(){
        if(mPowerManager != null){
            try {
                Class clsPowerManager = mPowerManager.getClass();
                Field f = android.os.PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                int fieldProximityFlag = f.getInt(null);
                boolean useProximityWakeLock;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    Method isSupported = clsPowerManager.getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE);
                    Object obj = isSupported.invoke(mPowerManager, fieldProximityFlag);

                    useProximityWakeLock = ((Boolean)obj).booleanValue();
                    Logger.debug(TAG, "Use 4.2 detection way for proximity sensor detection. Result is " + useProximityWakeLock);
                } else {
                    Method getSupportedWakeLocks = clsPowerManager.getDeclaredMethod("getSupportedWakeLockFlags");
                    Object obj = getSupportedWakeLocks.invoke(mPowerManager);

                    int values = ((Integer)obj).intValue();
                    Logger.debug(TAG, "Proxmity flags supported : " + values);

                    useProximityWakeLock = ((values & fieldProximityFlag) != 0);
                }

                if (useProximityWakeLock) {
                    Log.d(TAG, ">>> We can use native screen locker !!");

                    proximityWakeLock = mPowerManager.newWakeLock(fieldProximityFlag,
                            String.format("%1$s.%2$s", getPackageName(), "proximityWakeLock"));

                    proximityWakeLock.setReferenceCounted(false);
                }
            } catch (Exception e) {
                Logger.error(TAG + "Impossible to get power manager supported wake lock flags", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        gartaBexAPI.getCallingService().removeCallingListener(baseCallingServiceHandler);
        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
        if (callTimeoutTask != null) {
            callTimeoutTask.removeMessages(1);
            callTimeoutTask.removeCallbacksAndMessages(null);
        }

        if (!isCallAnswered && !isCallRejected && gartaBexCall != null) {
            HashMap<String, String> hashmap = makeInCallHashmapForAnalytics();
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inboundCallUnanswered", hashmap);
        }

        if (userListenerWithPhone != null) {
            gartaBexAPI.getUserService().unRegisterUserListener(userListenerWithPhone);
        }

        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            Logger.debug(TAG, "onDestroy() -- isHeld: " + proximityWakeLock.isHeld());
            proximityWakeLock.release();
        } else {
            Logger.debug(TAG, "onDestroy() -- wakelock is null");
        }

        gartaBexAPI.getEmojitonesService().unregisterEmojitonesListener(emojitonesResponseHandler);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        mDialFeedback.pause();
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying.set(false);
        }
        if(audioManager != null){
            Logger.debug(TAG, "previousMusicStreamVolume " + previousMusicStreamVolume);
            if(previousMusicStreamVolume > -1){
                Logger.debug(TAG, "restoring the audio");
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC
                        , previousMusicStreamVolume,
                        0);
                previousMusicStreamVolume = -1;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent " + GeneralUtil.showIntentData(intent));
        if (intent != null && intent.getSerializableExtra(EXTRA_CALL_ADDRESS) != null) {
            callAddress = intent.getStringExtra(EXTRA_CALL_ADDRESS);
            callKind = intent.getStringExtra(EXTRA_CALL_KIND);
            Logger.debug(TAG, "onNewIntent callAddress ");

            gartaBexAPI.getCallingService().addCallingListener(baseCallingServiceHandler);
            gartaBexCall = gartaBexAPI.getCallingService().getCall(callAddress);

            if (gartaBexCall != null) {
                Logger.debug(TAG, "new call " + gartaBexCall.getOtherPartyAddress());

                if (gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING && gartaBexCall.isIncomingCall()) {
                    if (emojitoneShown) {
                        hideEmojitones();
                    }
                }

                Drawable defaultContactIcon = getResources().getDrawable(R.drawable.ic_default_profile);
                if(callerAvatar != null) {
                    callerAvatar.setImageDrawable(defaultContactIcon);
                }
                speakerEnabled = false;
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if(gartaBexCall.isIncomingCall()
                        && gartaBexCall.getCallState() != GartaBexCall.CallState.CONNECTED){
                    Logger.debug(TAG, "Incoming call Lets Mute sound.");
                    gartaBexAPI.getCallingService().stopRingerSoundOnPressingVolumeButton();
                }else {
                    Logger.debug(TAG, "Lets raise the volume of the call.");
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                            , AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if(gartaBexCall.isIncomingCall()
                                && gartaBexCall.getCallState() != GartaBexCall.CallState.CONNECTED){
                    Logger.debug(TAG, "Incoming call Lets Mute sound.");
                    gartaBexAPI.getCallingService().stopRingerSoundOnPressingVolumeButton();
                }else{
                    Logger.debug(TAG, "Lets decrease the volume of the call.");
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                            ,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    private HashMap<String, String> makeInCallHashmapForAnalytics() {
        HashMap<String, String> aHashmap = new HashMap<String, String>();
        aHashmap.put("screenname", "InCallScreen");
        String otherPartyPhoneNumber = "";
        String mTptn = "";
        if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns().isEmpty()) {
            mTptn = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns().get(0).getPhoneNumber();
        }

        String mCountrycode = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
        String mJid = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();

        String otherPartyJid = "";
        if (!isNPCall) {

            if (gartaBexCall.getOtherPartyAddress().startsWith("+")
                    && gartaBexCall.getOtherPartyAddress().contains("@")) {
                StringTokenizer caller = new StringTokenizer(gartaBexCall.getOtherPartyAddress(), "@");
                otherPartyPhoneNumber = caller.nextToken();
            }
            aHashmap.put("otherphonenumber", otherPartyPhoneNumber);
            aHashmap.put("othertncountry", getCountryCode(otherPartyPhoneNumber));
        } else {

            if ((gartaBexCall.getCaller() != null)
                    && (gartaBexCall.getCaller().getJidContactMethod() != null)) {
                otherPartyJid = gartaBexCall.getCaller().getJidContactMethod().getAddress();
            } else if(gartaBexCall.getOtherPartyAddress() != null
                    && JidUtil.isJid(gartaBexCall.getOtherPartyAddress())
                    && EmergencyNumber.isEmergencyContact(JidUtil.formatJidNodeAsPstn(gartaBexCall.getOtherPartyAddress()))){
                otherPartyJid = JidUtil.formatJidNodeAsPstn(gartaBexCall.getOtherPartyAddress());
            }
            aHashmap.put("otherjid", otherPartyJid);
        }

        aHashmap.put("tncountry", mCountrycode);
        aHashmap.put("phonenumber", mTptn);
        aHashmap.put("calltype", isNPCall ? "APP" : "PSTN");
        aHashmap.put("jid", mJid);
        if (isCallAnswered && !isCallRejected && !gartaBexAPI.getCallingService().getCallID().isEmpty()) {
            aHashmap.put("sipcallid", gartaBexAPI.getCallingService().getCallID());
        }

        if(callKind.equals(INCOMING_CALL_KIND)){
            aHashmap.put("direction", "inbound");
        }else{
            aHashmap.put("direction","outbound");
        }

        return aHashmap;
    }

    private void showDialpad() {
        dialpadShown = true;
        mBtnIncallKeypad.setBackgroundColor(getResources().getColor(R.color.call_source_background));
        incallKeypad.setVisibility(View.VISIBLE);
        mBtnIncallKeypad.setImageResource(R.drawable.ac_keyboard_active);
    }

    private void hideDialpad() {
        dialpadShown = false;
        mBtnIncallKeypad.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
        incallKeypad.setVisibility(View.GONE);
        mBtnIncallKeypad.setImageResource(R.drawable.ac_keyboard);

    }

    private void showEmojitones() {
        emojitonesLinearLayout.setVisibility(View.VISIBLE);
        emojitoneShown = true;
        gartaBexAPI.getStorage().setEmojiTonesVisible(emojitoneShown);
        if (mBtnEmojitones == null) {
            mBtnEmojitones = (ImageButton) findViewById(R.id.button_emojitones);
        }

        if (mBtnEmojitones != null) {
            mBtnEmojitones.setBackgroundColor(getResources().getColor(R.color.call_source_background));
            mBtnEmojitones.setImageDrawable(getResources().getDrawable(R.drawable.ic_emojitone_active));
        }

        if(emojitonesRecyclerView.getAdapter() == null) {
            Logger.debug(TAG, "adapter null");
            List<Emojitone> emojitones = gartaBexAPI.getEmojitonesService().fetchEmojitones();
            Logger.debug(TAG, "emojitones " +  (emojitones == null ? " null" : emojitones.size()));

            if (emojitones == null || emojitones.isEmpty()) {
                Logger.debug(TAG, "empty emojitones");
                emojitonesRecyclerView.setVisibility(View.GONE);
            } else {
                Logger.debug(TAG, "non empty emojitones");
                createEmojisView(emojitones);
            }
        } else {
            emojitonesRecyclerView.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("callType", isNPCall ? "APP" : "PSTN");
        map.put("callid", gartaBexAPI.getCallingService().getCallID());
        map.put("screenname", "InCallScreen");

        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("emojitoneMenuOpened", map);

    }

    private void hideEmojitones() {
        if (mBtnEmojitones == null) {
            mBtnEmojitones = (ImageButton) findViewById(R.id.button_emojitones);
        }

        mBtnEmojitones.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
        mBtnEmojitones.setImageDrawable(getResources().getDrawable(R.drawable.ic_emojitone_inactive));
        emojitoneShown = false;
        gartaBexAPI.getStorage().setEmojiTonesVisible(emojitoneShown);

        emojitonesLinearLayout.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.button_incoming_accept_call) {
            if (callDuration != null) {
                callDuration.setVisibility(View.VISIBLE);
                callDuration.setText(getString(R.string.connecting));
            }
            if (gartaBexCall != null) {
                gartaBexAPI.getCallingService().answerCall(gartaBexCall);
            }

            isCallAnswered = true;

            if (gartaBexAPI.getCallingService().getCallSize() > 1) {
                mIncomingCallLayout.setVisibility(View.GONE);
                callDuration.stop();
            }

            HashMap<String, String> hashmap = makeInCallHashmapForAnalytics();
            if (gartaBexAPI.getCallingService().getCallSize() <= 1) {
                hashmap.put("reason", "INITIAL");
            } else {
                hashmap.put("reason", "HANGUP_ANSWER");
            }
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("answerCallTapped", hashmap);

        } else if (id == R.id.button_incoming_decline_call) {
            if (gartaBexCall != null) {
                gartaBexAPI.getCallingService().declineCall(gartaBexCall);
                isCallAnswered = false;
                isCallRejected = true;

                HashMap<String, String> hashmap = makeInCallHashmapForAnalytics();
                if (gartaBexAPI.getCallingService().getCallSize() <= 1) {
                    hashmap.put("isfirst", "true");
                } else {
                    hashmap.put("isfirst", "false");
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inboundCallRejected", hashmap);
            }
            finish();

        } else if (id == R.id.button_end_call) {
            if (gartaBexCall != null) {
                gartaBexAPI.getCallingService().endCall(gartaBexCall);

                if (errorDialog instanceof EarnCreditsDialogFragment) {
                    if (creditDialog == null) {
                        callDuration.setText(getString(R.string.call_end_button));

                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 250);
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    }
                }

            }
        } else if (id == R.id.button_mute) {
            if (gartaBexCall != null) {
                if (!muteEnabled) {
                    muteEnabled = true;
                    mBtnMute.setBackgroundColor(getResources().getColor(R.color.call_source_background));
                    gartaBexAPI.getCallingService().muteMicrophone(muteEnabled);
                    mBtnMute.setImageResource(R.drawable.ac_mute_active);

                } else {
                    muteEnabled = false;
                    mBtnMute.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
                    gartaBexAPI.getCallingService().muteMicrophone(muteEnabled);
                    mBtnMute.setImageResource(R.drawable.ac_mute);
                }
            }
        } else if (id == R.id.button_dialpad) {
            if (gartaBexCall != null) {
                if (!dialpadShown) {
                    if (emojitoneShown) {
                        hideEmojitones();
                    }
                    showDialpad();
                } else {
                    hideDialpad();
                }
            }
        } else if (id == R.id.button_emojitones) {
            if (!emojitoneShown) {
                if (dialpadShown) {
                    hideDialpad();
                }
                if(EasyPermissions.hasPermissions(this, PermissionsUtil.SIMPLE_STORAGE)) {
                    showEmojitones();
                } else {
                    EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST, PermissionsUtil.SIMPLE_STORAGE);
                }
            } else {
                hideEmojitones();
            }
        } else if (id == R.id.button_minutes) {
            mBtnMinutesLeft.setBackgroundColor(getResources().getColor(R.color.call_source_background));
            Intent intent = new Intent(this, StoreActivity.class);
            intent.putExtra("com.android.gartabex.store.NAVIGATE", "0");
            startActivity(intent);
        } else if (id == R.id.button_free) {
            // nothing to do for the free call button
        } else if (id == R.id.one) {
            mDialFeedback.giveFeedback(1, 100);
            keyPressed(KeyEvent.KEYCODE_1);
            gartaBexAPI.getCallingService().sendDTMF('1');
        } else if (id == R.id.two) {
            keyPressed(KeyEvent.KEYCODE_2);
            gartaBexAPI.getCallingService().sendDTMF('2');
            mDialFeedback.giveFeedback(2, 100);
        } else if (id == R.id.three) {
            keyPressed(KeyEvent.KEYCODE_3);
            gartaBexAPI.getCallingService().sendDTMF('3');
            mDialFeedback.giveFeedback(3, 100);
        } else if (id == R.id.four) {
            keyPressed(KeyEvent.KEYCODE_4);
            gartaBexAPI.getCallingService().sendDTMF('4');
            mDialFeedback.giveFeedback(4, 100);
        } else if (id == R.id.five) {
            keyPressed(KeyEvent.KEYCODE_5);
            gartaBexAPI.getCallingService().sendDTMF('5');
            mDialFeedback.giveFeedback(5, 100);
        } else if (id == R.id.six) {
            keyPressed(KeyEvent.KEYCODE_6);
            gartaBexAPI.getCallingService().sendDTMF('6');
            mDialFeedback.giveFeedback(6, 100);
        } else if (id == R.id.seven) {
            keyPressed(KeyEvent.KEYCODE_7);
            gartaBexAPI.getCallingService().sendDTMF('7');
            mDialFeedback.giveFeedback(7, 100);
        } else if (id == R.id.eight) {
            keyPressed(KeyEvent.KEYCODE_8);
            gartaBexAPI.getCallingService().sendDTMF('8');
            mDialFeedback.giveFeedback(8, 100);
        } else if (id == R.id.nine) {
            keyPressed(KeyEvent.KEYCODE_9);
            gartaBexAPI.getCallingService().sendDTMF('9');
            mDialFeedback.giveFeedback(9, 100);
        } else if (id == R.id.zero) {
            keyPressed(KeyEvent.KEYCODE_0);
            gartaBexAPI.getCallingService().sendDTMF('0');
            mDialFeedback.giveFeedback(0, 100);
        } else if (id == R.id.pound) {
            keyPressed(KeyEvent.KEYCODE_POUND);
            gartaBexAPI.getCallingService().sendDTMF('#');
            mDialFeedback.giveFeedback(11, 100);
        } else if (id == R.id.star) {
            keyPressed(KeyEvent.KEYCODE_STAR);
            gartaBexAPI.getCallingService().sendDTMF('*');
            mDialFeedback.giveFeedback(10, 100);
        }
    }

    private void keyPressed(int keyCode) {

        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigits.onKeyDown(keyCode, event);
    }

    private String getCountryCode(String address) {
        String countryCode = "";

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber phoneNumber = phoneNumberUtil.parse(PhoneUtils.getPhoneNumberE164(address), null);
            countryCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        if (countryCode == null || countryCode.equalsIgnoreCase("")) {
            countryCode = "US";
        }

        return countryCode;
    }

    private String getCallerName(GartaBexCall gartaBexCall) {
        if (gartaBexCall == null) {
            return getString(R.string.unknown_contact);
        }

        Logger.debug(TAG, "getCallerName " + gartaBexCall.getDisplayString());
        if (RegexUtils.isRestrictedPhoneNumber(gartaBexCall.getDisplayString())) {
            return getResources().getString(R.string.restricted_caller);
        }

        String callerName = null;
        if (gartaBexCall.getCaller() != null) {
            callerName = gartaBexCall.getCaller().getDisplayString();
        }

        if (TextUtils.isEmpty(callerName)) {
            callerName = gartaBexCall.getDisplayString();
        }

        if (callerName.startsWith("+") && callerName.contains("@")) {
            StringTokenizer caller = new StringTokenizer(callerName, "@");
            callerName = caller.nextToken();
        }
        if (PhoneUtils.isValidPhoneNumber(callerName)) {
            // try to determine if it's a contact from address book
            ContactMethod cm = gartaBexAPI.getContactsService().getContactMethodFromPhone(PhoneUtils.getPhoneNumberE164(callerName));
            if (cm != null && !cm.getDisplayString().isEmpty()) {
                callerName = cm.getDisplayString();
            }

            if (PhoneUtils.isValidPhoneNumber(PhoneUtils.getPhoneNumberE164(callerName))
                    && cm != null) {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    PhoneNumber num = phoneUtil.parse(cm.getDisplayString(), gartaBexAPI.getStorage().getAddressBookCountryCode());
                    callerName = phoneUtil.format(num, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                    Logger.error("Telefone", "NumberParseException was thrown: " + e.toString());
                }
            }

        }
        return TextUtils.isEmpty(callerName) || JidUtil.isJid(callerName) ? getString(R.string.unknown_contact) : callerName;
    }

    private String getCallerType(GartaBexCall gartaBexCall) {
        if (gartaBexCall == null) {
            return getString(R.string.unknown_contact);
        }

        String callerName = "";
        String number = "";
        String callType = null;
        if (gartaBexCall.getDisplayString() != null) {
            callerName = gartaBexCall.getCaller() != null ? gartaBexCall.getCaller().getDisplayString() : callerName;
            if (TextUtils.isEmpty(callerName)) {
                callerName = gartaBexCall.getDisplayString();
            }

            if (gartaBexCall.getOtherPartyAddress().startsWith("+")
                    && gartaBexCall.getOtherPartyAddress().contains("@")) {
                StringTokenizer caller = new StringTokenizer(gartaBexCall.getOtherPartyAddress(), "@");
                number = caller.nextToken();
            }

            if (PhoneUtils.isValidPhoneNumber(PhoneUtils.getPhoneNumberE164(number))) {
                isNPCall = false;

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                ContactMethod phoneCm = gartaBexAPI.getContactsService().getContactMethodFromPhone(PhoneUtils.getPhoneNumberE164(number));

                if (phoneCm != null && !PhoneUtils.isValidPhoneNumber(phoneCm.getDisplayString())) {
                    callType = TextUtil.getContactMethodLabel(phoneCm.getContactMethodType(), this);
                } else {
                    String mCountry = "";
                    try {
                        PhoneNumber pnNumberProto = phoneUtil.parse(PhoneUtils.getPhoneNumberE164(number), null);
                        mCountry = phoneUtil.getRegionCodeForNumber(pnNumberProto);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }

                    callType = PhoneUtils.getCountryNameForRegionCode(
                            getResources().getStringArray(R.array.country_codes)
                            , getResources().getStringArray(R.array.country_names),
                            mCountry);
                }

            } else {
                isNPCall = true;
                callType = getResources().getString(R.string.app_name);
            }

        }
        return TextUtils.isEmpty(callType) ? getString(R.string.unknown_contact) : callType;
    }

    private String getSkuID() {
        String skuID = "";
        String mCountry = "";

        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()
                && gartaBexAPI.getUserService().getLoggedInUser() != null) {
            mCountry = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
            if (!TextUtils.isEmpty(mCountry)) {
                Logger.debug(TAG, "getSkuID() mCountry is : " + mCountry);
                if (mCountry.equalsIgnoreCase("US")) {
                    skuID = getString(R.string.sku_id_usa_calling_credit_pack_99_cents);
                } else if (mCountry.equalsIgnoreCase("CA")) {
                    skuID = getString(R.string.sku_id_canada_calling_credit_pack_99_cents);
                } else {
                    skuID = getString(R.string.sku_id_row_calling_credit_pack_99_cents);
                }
            } else {
                Logger.debug(TAG, "getSkuID() mCountry is Blank!!!!!");
                skuID = getString(R.string.sku_id_row_calling_credit_pack_99_cents);
            }
        }
        return skuID;
    }

    private void showTopUpTab() {
        HomeActivity.startActivity(this, 0);
        finish();
        overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }

    private int getAudioSourceIconId(CallStackWrapper.AudioSource source, boolean speakerOn) {
        if (mBtnSource == null) {
            mBtnSource = (ImageButton) findViewById(R.id.button_source);
            if (mBtnSource == null) {
                return -1;
            }
        }
        boolean bluetoothConnected = gartaBexAPI.getCallingService().isBluetoothConnected();

        switch (source) {
            case BLUETOOTH: {
                speakerEnabled = false;
                return bluetoothConnected ? R.drawable.ac_sources : R.drawable.ac_speaker;
            }
            case SPEAKER: {
                if (bluetoothConnected) {
                    return R.drawable.ac_sources;
                } else {
                    if(speakerOn) {
                        speakerEnabled = true;
                        mBtnSource.setBackgroundColor(getResources().getColor(R.color.call_source_background));
                        return R.drawable.ac_speaker_active;
                    } else {
                        speakerEnabled = false;
                        mBtnSource.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
                        return R.drawable.ac_speaker;
                    }

                }
            }
            case EARPIECE: {
                if (bluetoothConnected) {
                    speakerEnabled = false;
                    return R.drawable.ac_sources;
                } else {
                    mBtnSource.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
                    speakerEnabled = false;
                    return R.drawable.ac_speaker;
                }
            }
            default:
                Logger.debug(TAG, "onAudioSourceChanged(): unknown audio source");
                return -1;
        }
    }

    @Override
    @Nullable
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    @Nullable
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    private void showAudioSourceContainer() {
        if (audioSourceContainer != null && audioSourceContainer.getVisibility() != View.VISIBLE) {
            audioSourceContainer.setVisibility(View.VISIBLE);
            mBtnSource.setBackgroundColor(getResources().getColor(R.color.call_source_background));
            mBtnSource.setImageResource(R.drawable.ac_sources_active);
        }
    }

    private void hideAudioSourceContainer() {
        if (audioSourceContainer != null && audioSourceContainer.getVisibility() == View.VISIBLE) {
            audioSourceContainer.setVisibility(View.GONE);
            mBtnSource.setBackgroundColor(getResources().getColor(R.color.radio_button_unselected_color));
            mBtnSource.setImageResource(R.drawable.ac_sources);
        }
    }


    private void triggerCallerAvatarLoadIfNeeded(GartaBexCall call, String address) {
        Persona callerPersona = null;
        Contact callerContact = null;
        if (address != null) {
            final ContactMethod contactMethod = gartaBexAPI.getContactsService().getContactMethodByJid(address);
            if (contactMethod != null) {
                if (contactMethod.getPersona() != null) {
                    callerPersona = contactMethod.getPersona();
                }

                if (contactMethod.getContact() != null) {
                    callerContact = contactMethod.getContact();
                }
            }
        }

        if (call != null) {
            if (callerPersona != null) {
                call.setCaller(callerPersona);
            } else if (callerContact != null) {
                call.setCaller(callerContact);
            }

            if (call.getCaller() != null && !TextUtils.isEmpty(call.getCaller().getAvatarUrl())) {
                List<String> avatarURLs = new ArrayList<>();
                avatarURLs.add(call.getCaller().getAvatarUrl());
                callerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                gartaBexAPI.getImageLoaderService().getAvatar(avatarURLs, getResources().getDrawable(R.drawable.ic_default_profile),
                        callerAvatar, false, true, callerAvatar.getWidth(), callerAvatar.getHeight());
            }
        }
    }

    private void changeInCallUi() {
        if (!isNPCall) {
            mBtnMinutesLeft.setVisibility(View.VISIBLE);
            mBtnFree.setVisibility(View.GONE);

            String callerNumber = "";
            callerNumber = gartaBexCall.getOtherPartyAddress();
            if (callerNumber.startsWith("+")
                    && callerNumber.contains("@")) {
                StringTokenizer caller = new StringTokenizer(callerNumber, "@");
                callerNumber = caller.nextToken();
            }

            userListenerWithPhone = new UserListenerWithPhone(PhoneUtils.getPhoneNumberE164(callerNumber));
            gartaBexAPI.getUserService().registerUserListener(userListenerWithPhone);
            gartaBexAPI.getUserService().refreshUserBalance();

        } else {
            mBtnMinutesLeft.setVisibility(View.GONE);
            mBtnFree.setVisibility(View.VISIBLE);
            callDetailHolder.setBackgroundColor((getResources().getColor(R.color.next_plus_color)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.radio_button_selected_color));
            }
        }

    }

    private void getCallRate(final String callerNumber) {
        String user_call_origin_number = "";
        String user_call_dest_number = "";
        String currencyType = "";
        String userEntitlements = "";

        Persona loggedInPersona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
        Collection<Entitlement> entitlements = gartaBexAPI.getUserService().getLoggedInUser().getEntitlements();

        for (ContactMethod contactMethod : loggedInPersona.getContactMethods()) {
            if (contactMethod.getContactMethodType()
                    .equals(ContactMethod.ContactMethodType.TPTN)) {
                user_call_origin_number = contactMethod.getAddress();
            }
        }

        for (Entitlement userEntitlement : entitlements) {
            if (!userEntitlement.isExpired()) {
                userEntitlements += userEntitlement.getCode() + ",";
            }
        }

        if (userEntitlements.length() > 0) {
            userEntitlements = userEntitlements.substring(0, userEntitlements.length() - 1);
        }
        Logger.debug("", "****user entitlements**** " + userEntitlements);
        user_call_dest_number = callerNumber;
        currencyType = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType().equalsIgnoreCase("") ?
                "USD" : gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();

        GartaBexCall.CallType type = null;
        if (gartaBexCall == null || !gartaBexCall.isIncomingCall()) {
            type = GartaBexCall.CallType.ORIGINATION;
        } else {
            type = GartaBexCall.CallType.TERMINATION;
        }
        FetchRateFromServerAndShowAsyncTask fetchRateFromServerAndShowAsyncTask = new FetchRateFromServerAndShowAsyncTask(
                user_call_origin_number,
                user_call_dest_number, currencyType, userEntitlements, type);
        fetchRateFromServerAndShowAsyncTask.execute();
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int id) {

        if (id == ID_DIALOG_INVITE
                || id == ID_DIALOG_EARNING_ERROR
                || id == ID_DIALOG_EARNING_NO_INVENTORY
                || id == ID_DIALOG_NO_CALL_SUPPORT) {
            finish();
        } else if (id == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(InCallActivity.this);
            finish();
        } else {
            finish();
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@helpdesk.example", null));
            startActivity(Intent.createChooser(i, getString(R.string.calling_error_support_button)));
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialogFragment, int id) {
        finish();
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment dialogFragment) {
        Logger.debug(TAG, "setUpGartaBexDialog");
        errorDialog = dialogFragment;
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment dialogFragment, int id) {
        Logger.debug(TAG, "onCancel");
        finish();
    }

    @Override
    public void onEarnCredits() {

    }

    @Override
    public void onInviteUser() {
        dismissDialog(TAG_DIALOG_ERROR_402);
        showFragmentDialog(ID_DIALOG_INVITE);
    }

    @Override
    public void onBuyCredits() {
        dismissDialog(TAG_DIALOG_ERROR_402);
        String skuID = getSkuID();
        Intent intent = new Intent(this, StoreActivity.class);
        intent.putExtra("com.android.gartabex.store.PURCHASE_INMEDIATELY", skuID);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCompleteOffers() {
        showFragmentDialog(ID_DIALOG_PROGRESS);
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        gartaBexAPI.getAdsService().showOfferWall(new EarningCookieImpl(getApplicationContext(), this),
                getString(R.string.tapjoy_offerwall_placement_string));

    }

    @Override
    public void onWatchVideo() {
        showFragmentDialog(ID_DIALOG_PROGRESS);
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        gartaBexAPI.getAdsService().showVideos(new EarningCookieImpl(getApplicationContext(), this),
                getString(R.string.tapjoy_video_placement_string));

    }

    private class UserListenerWithPhone implements UserListener {

        private String e164FormattedPhone;

        private UserListenerWithPhone(String e164FormattedPhone) {
            this.e164FormattedPhone = e164FormattedPhone;
        }

        @Override
        public void onFetchUserCompleted(String userJID) {
            Logger.debug(TAG, "onFetchUserCompleted ");
            gartaBexAPI.getUserService().unRegisterUserListener(this);
            if (gartaBexAPI.getUserService().getLoggedInUser() != null) {
                Logger.debug(TAG, "onFetchUserCompleted ");
                getCallRate(e164FormattedPhone);
            }
        }

        @Override
        public void onAvatarUploadFailed(int statusCode, Object arg) {
        }

        @Override
        public void onAvatarUploadSuccess(Object arg) {
        }

        @Override
        public void onDeviceDeregistered() {
        }

        @Override
        public void onErrorDeletingMatchable() {
        }

        @Override
        public void onFetchUserFailed(String userJID) {
        }

        @Override
        public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledger) {
        }

        @Override
        public void onMatchableDeleted() {
        }

        @Override
        public void onUserBalanceUpdated() {
        }

        @Override
        public void onUserDeviceUpdateComplete() {
        }

        @Override
        public void onUserDeviceUpdateFailed(int code) {
        }
    }

    @Override
    public void onMakeCall() {
        dismissDialog(TAG_DIALOG_ERROR_402);
    }

    @Override
    public void onDialogCancelled() {
        dismissDialog(TAG_DIALOG_ERROR_402);
        finish();
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int id, String value) {
        Logger.debug(TAG, "address " + gartaBexCall.getOtherPartyAddress());
        if (PhoneUtils.isValidPhoneNumber(PhoneUtils.getPhoneNumberE164(JidUtil.formatJidNodeAsPstn(gartaBexCall.getOtherPartyAddress())))) {
            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                gartaBexAPI.getInviteService().inviteANumber(PhoneUtils.getPhoneNumberE164(
                        JidUtil.formatJidNodeAsPstn(gartaBexCall.getOtherPartyAddress())),
                        value, gartaBexAPI.getUserService().getLoggedInUser(), "Dialpad", "Dialpad");
            } else {
                showFragmentDialog(111751);
            }
        }
        dialogFragment.dismiss();
        finish();
    }

    private class FetchRatePlanAndFundTask extends AsyncTask<Void, Void, Double> {

        private String originNumber = null;
        private String destNumber = null;
        private String currencyType = null;
        private String entitlementList = null;
        private GartaBexCall.CallType callType = null;

        public FetchRatePlanAndFundTask(
                String originNumber,
                String destNumber,
                String currencyType,
                String entitlementList,
                GartaBexCall.CallType callType) {
            super();
            this.originNumber = originNumber;
            this.destNumber = destNumber;
            this.currencyType = currencyType;
            this.entitlementList = entitlementList;
            this.callType = callType;
        }

        @Override
        protected Double doInBackground(Void... params) {
            try {
                String originNumber = URLEncoder.encode(this.originNumber);
                String destNumber = URLEncoder.encode(this.destNumber);
                RatePlanImpl ratePlanImpl = gartaBexAPI.getNetworkService().requestRateplanLookup(originNumber,
                                    destNumber, callType.toString(), "CALL", entitlementList, currencyType)
                        .getResponseBody();
                if (ratePlanImpl != null) {
                    return ratePlanImpl.getValue();
                } else {
                    ratePlanCost = null;
                }
            } catch (GartabexAuthorizationException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Double value) {
            Logger.debug(TAG, "onPostExecute " + value);
            if (value != null) {
                MvnoUtil.Status mvnoStatus = MvnoUtil.getMvnoStatus(gartaBexAPI, getApplicationContext());
                if (mvnoStatus != MvnoUtil.Status.NO_DATA) {
                    showTopUpTab();
                } else {
                    showFragmentDialog(ID_DIALOG_ERROR_402);
                }
            } else {
                showFragmentDialog(ID_DIALOG_ERROR_402);
            }
        }
    }


    private class FetchRateFromServerAndShowAsyncTask extends AsyncTask<Void, Integer, Void> {

        private String originNumber = null;
        private String destNumber = null;
        private String currencyType = null;
        private String entitlementList = null;
        private GartaBexCall.CallType callType = null;
        private double rateCost;

        private FetchRateFromServerAndShowAsyncTask(
                String originNumber,
                String destNumber,
                String currency,
                String entitlement,
                GartaBexCall.CallType callType) {
            String countryCode = gartaBexAPI.getStorage().getAddressBookCountryCode();
            this.originNumber = TextUtils.isEmpty(originNumber) ? PhoneUtils.getPhoneNumberE164(
                    PhoneNumberUtil.getInstance().getExampleNumber(countryCode)) : originNumber;
            this.destNumber = destNumber;
            this.currencyType = currency;
            this.entitlementList = entitlement;
            this.callType = callType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            minutesLeft.setText("--");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                RatePlanImpl responseBody = gartaBexAPI.getNetworkService()
                        .requestRateplanLookup(URLEncoder.encode(originNumber),
                                URLEncoder.encode(destNumber), callType.toString(), "CALL",
                                entitlementList, currencyType).getResponseBody();
                if (responseBody != null) {
                    rateCost = responseBody.getValue();
                    ratePlanCost = String.valueOf(rateCost);
                    callRate = rateCost;
                } else {
                    ratePlanCost = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ColorDrawable start =
                    new ColorDrawable(getResources().getColor(R.color.message_other_dark_color));
            if (rateCost == 0) {
                if (ratePlanCost != null) {
                    minutesLeft.setText("\u221E");
                    ColorDrawable end =
                            new ColorDrawable(getResources().getColor(
                                    R.color.entitlement_page_product_content_background));
                    TransitionDrawable trans = new TransitionDrawable(new Drawable[]{start, end});
                    callDetailHolder.setBackgroundDrawable(trans);
                    trans.startTransition(200);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = InCallActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.setStatusBarColor(getResources().getColor(
                                R.color.entitlement_page_product_shadow));
                    }
                } else {
                    minutesLeft.setText("--");
                }
            } else {

                ColorDrawable end =
                        new ColorDrawable(
                                getResources().getColor(R.color.credit_page_product_title_divider));
                TransitionDrawable trans = new TransitionDrawable(new Drawable[]{start, end});
                callDetailHolder.setBackgroundDrawable(trans);
                trans.startTransition(200);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = InCallActivity.this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(getResources().getColor(
                            R.color.credit_page_product_shadow));
                }

                // The chronometer tick takes off the minutes already spoken, so a resumed call
                // starts from the balance as a fresh connect does.
                mins =
                        (int) Math.floor((gartaBexAPI.getUserService().getLoggedInUser().getBalance())
                                / (rateCost));
                if (mins >= 1) {
                    minutesLeft.setText(String.valueOf(mins));
                } else {
                    minutesLeft.setText(String.valueOf(1));
                }
            }
        }
    }

    private void findCalledIdForPstn(String callerNumber) {
        FindCallerId find = new FindCallerId();
        find.execute(callerNumber);

    }

    private class FindCallerId extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.debug(TAG, "FindCallerId onPostExecute " + result);
            if (!TextUtils.isEmpty(result)) {
                callerName.setText(result);
            }
        }

    }

    private void checkEmojitonesAudioVolume() {
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int currentPercentageLevel = (streamVolume * 100) / streamMaxVolume;
        Logger.debug(TAG, "checkEmojitonesAudioVolume streamMaxVolume "+ streamMaxVolume);
        Logger.debug(TAG, "checkEmojitonesAudioVolume streamVolume "+ streamVolume);
        Logger.debug(TAG, "checkEmojitonesAudioVolume currentPercentageLevel "+ currentPercentageLevel);
        int requiredPercentageLevel = 50;
        if(currentPercentageLevel <= requiredPercentageLevel){
            Logger.debug(TAG, "changing the volume");
            if (previousMusicStreamVolume == -1) {
                previousMusicStreamVolume = streamVolume;
            }
            int percentageAmountOfVolume = streamMaxVolume * requiredPercentageLevel / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percentageAmountOfVolume, 0);
        }
    }

    private final View.OnClickListener sourceSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallingService callingService = gartaBexAPI.getCallingService();
            switch (v.getId()) {
                case R.id.textview_source_bluetooth:
                    if (callingService.isAudioSourceEnabled(CallStackWrapper.AudioSource.BLUETOOTH)) {
                        callingService.setAudioSource(callingService.getPreviousAudioSource());
                    } else {
                        callingService.setAudioSource(CallStackWrapper.AudioSource.BLUETOOTH);
                    }
                    hideAudioSourceContainer();
                    break;

                case R.id.textview_source_speaker:
                    if (callingService.isAudioSourceEnabled(CallStackWrapper.AudioSource.SPEAKER)) {
                        callingService.setAudioSource(callingService.getPreviousAudioSource());
                    } else {
                        callingService.setAudioSource(CallStackWrapper.AudioSource.SPEAKER);
                    }
                    hideAudioSourceContainer();
                    break;

                case R.id.textview_source_default:
                    callingService.setAudioSource(CallStackWrapper.AudioSource.EARPIECE);
                    hideAudioSourceContainer();
                    break;

                default:
                    Logger.debug(TAG, "onClick(): unknown ID");
                    break;
            }
        }
    };

    private final View.OnClickListener sourceSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!gartaBexAPI.getCallingService().isBluetoothConnected()) {
                if (gartaBexAPI.getCallingService().isAudioSourceEnabled(CallStackWrapper.AudioSource.SPEAKER)) {
                    gartaBexAPI.getCallingService().setAudioSource(CallStackWrapper.AudioSource.EARPIECE);
                } else {
                    gartaBexAPI.getCallingService().setAudioSource(CallStackWrapper.AudioSource.SPEAKER);
                }
            } else {
                if (audioSourceContainer.getVisibility() == View.VISIBLE) {
                    hideAudioSourceContainer();
                } else {
                    showAudioSourceContainer();
                }
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode == PERMISSIONS_REQUEST) {
            showEmojitones();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(requestCode == PERMISSIONS_REQUEST){
            showEmojitones();
        }else if(requestCode == REQUEST_CALLING_PERMISSION){
            if (gartaBexCall.isIncomingCall() && gartaBexCall.getCallState() != GartaBexCall.CallState.CONNECTED) {
                gartaBexAPI.getCallingService().dismissInAppCallActivity(gartaBexCall.getOtherPartyAddress());
            } else {
                gartaBexAPI.getCallingService().endCall(gartaBexCall);
            }
        }
    }

    @Override
    protected GartaBexCustomDialogFragment getDialogById(int id) {
        GartaBexCustomDialogFragment dialogFragment = null;
        switch (id) {
            case ID_DIALOG_ERROR_402: {
                String otherPartyAddress = null;
                if (gartaBexCall != null) {
                    otherPartyAddress = gartaBexCall.getOtherPartyAddress();
                }
                String otherPartyPhoneNumber = null;
                if ((otherPartyAddress != null) && otherPartyAddress.startsWith("+") && otherPartyAddress.contains("@")) {
                    StringTokenizer caller = new StringTokenizer(otherPartyAddress, "@");
                    otherPartyPhoneNumber = caller.nextToken();
                }

                EarnCreditsDialogFragment earnCreditsDialogFragment = EarnCreditsDialogFragment.newInstance();
                earnCreditsDialogFragment.setDialogTitle(getResources().getString(R.string.calling_error_402_title).toUpperCase());
                earnCreditsDialogFragment.setDialogBody(getResources().getString(R.string.calling_error_402_description));
                if (!TextUtils.isEmpty(otherPartyPhoneNumber)) {
                    earnCreditsDialogFragment.setCallAddress(otherPartyPhoneNumber);
                    earnCreditsDialogFragment.setDialogOptions(true, true, true, false, false, false);
                } else {
                    earnCreditsDialogFragment.setDialogOptions(false, true, true, false, false, false);
                }
                earnCreditsDialogFragment.setScreenName("LowBalanceAlert");
                dialogFragment = earnCreditsDialogFragment;
                break;
            }
            case ID_DIALOG_ERROR_403: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(id,
                        getString(R.string.calling_error_403_description),
                        getString(R.string.calling_error_403_title),
                        getString(R.string.calling_error_dismiss_button),
                        getString(R.string.calling_error_support_button),
                        false);
                break;
            }
            case ID_DIALOG_ERROR_404: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(id,
                        getString(R.string.calling_error_404_description),
                        getString(R.string.calling_error_404_title),
                        getString(R.string.calling_error_dismiss_button),
                        getString(R.string.calling_error_support_button),
                        false);
                break;
            }
            case ID_DIALOG_ERROR_488: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(id,
                        getString(R.string.calling_error_488_description),
                        getString(R.string.calling_error_488_title),
                        getString(R.string.calling_error_dismiss_button),
                        getString(R.string.calling_error_support_button),
                        false);
                break;
            }
            case ID_DIALOG_ERROR_500: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(id,
                        getString(R.string.calling_error_500_description),
                        getString(R.string.calling_error_500_title),
                        getString(R.string.calling_error_dismiss_button),
                        getString(R.string.calling_error_support_button),
                        false);
                break;
            }

            case ID_DIALOG_PROGRESS: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, "",
                        false, true);
                break;
            }

            case ID_DIALOG_EARNING_NO_INVENTORY: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_NO_INVENTORY,
                        getString(R.string.earning_no_inventory_message),
                        getString(R.string.earning_error_dialog_title_text),
                        getString(R.string.btn_ok),
                        false);
                break;
            }

            case ID_DIALOG_EARNING_ERROR: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_ERROR,
                        getString(R.string.earning_error_message),
                        getString(R.string.earning_error_dialog_title_text),
                        getString(R.string.btn_ok),
                        false);
                break;
            }

            case ID_DIALOG_INVITE: {
                InviteInputMessageDialogFragment inviteMessageDialogFragment
                        = InviteInputMessageDialogFragment.newInstance(
                        gartaBexAPI.getFirebaseConfigService().getWebLinkInvite());
                dialogFragment = inviteMessageDialogFragment;

                break;
            }

            case ID_DIALOG_NO_CALL_SUPPORT: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_NO_CALL_SUPPORT,
                        getString(R.string.calling_not_supported),
                        getString(R.string.calling_error_403_title),
                        getString(R.string.btn_ok));
                break;
            }

            case 111751: {
                dialogFragment = GartaBexCustomDialogFragment.newInstance(111751,
                        getString(R.string.complete_action_number_needed),
                        getString(R.string.phone_number_required),
                        getString(R.string.btn_not_now),
                        getString(R.string.get_a_number));

                break;
            }

        }
        return dialogFragment;
    }

    @Override
    public void showFragmentDialog(int id) {
        showFragmentDialog(getDialogById(id), id);
    }

    private void showFragmentDialog(GartaBexCustomDialogFragment newFragment, int id) {
        if (newFragment != null) {
            try {
                if (errorDialog != null) {
                    try {
                        errorDialog.dismissAllowingStateLoss();

                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
                newFragment.show(getSupportFragmentManager(), getFragmentDialogTag(id));
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    private void dismissDialog(String tag) {
        if (getSupportFragmentManager() != null && tag != null) {
            Fragment fragmentDialog = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragmentDialog != null) {
                ((DialogFragment) fragmentDialog).dismissAllowingStateLoss();
            }
        }
    }

    private String getFragmentDialogTag(int id) {
        String tag = TAG_DIALOG_ERROR_X00;
        switch (id) {
            case ID_DIALOG_ERROR_402:
                tag = TAG_DIALOG_ERROR_402;
                break;
            case ID_DIALOG_ERROR_403:
                tag = TAG_DIALOG_ERROR_403;
                break;
            case ID_DIALOG_ERROR_404:
                tag = TAG_DIALOG_ERROR_404;
                break;
            case ID_DIALOG_ERROR_488:
                tag = TAG_DIALOG_ERROR_488;
                break;
            case ID_DIALOG_ERROR_500:
                tag = TAG_DIALOG_ERROR_500;
                break;
            case ID_DIALOG_INVITE:
                tag = TAG_DIALOG_INVITE;
                break;
            case ID_DIALOG_PROGRESS:
                tag = TAG_DIALOG_PROGRESS;
                break;
            case ID_DIALOG_EARNING_ERROR:
                tag = TAG_DIALOG_EARNING_ERROR;
                break;
            case ID_DIALOG_EARNING_NO_INVENTORY:
                tag = TAG_DIALOG_EARNING_NO_INVENTORY;
                break;

            case 111751:
                tag = "com.gartabex.android.NEEDS_TPTN_DIALOG";
                break;

            default:
                break;
        }
        return tag;
    }

    @Override
    public void finish() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        hide();
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        recreating = true;
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_DIALPAD_STATE, dialpadShown);
        outState.putBoolean(BUNDLE_MUTE_STATE, muteEnabled);
        outState.putBoolean(BUNDLE_EMOJITONES_STATE, emojitoneShown);
        outState.putBoolean(BUNDLE_SPEAKER_STATE, speakerEnabled);
    }

}
