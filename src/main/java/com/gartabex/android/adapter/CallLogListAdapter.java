/*
 * Binds call log entries, voicemail entries among them, into RecyclerView rows and handles the
 * actions started from a row. onBindViewHolder styles each row by call type and read state. It
 * fills in the other party's name, avatar, presence and source label, and starts a voicemail
 * download whose callbacks wire up the play button and seek bar. Tapping a row calls
 * makeCallWithPermissions, which checks permissions and blocking, then places the call, emits a
 * dialog event, stores the call for makeCallAfterUnblocking, or asks the hosting fragment for
 * permissions. Shared fields track action mode, the voicemail last started so only one plays at a
 * time, and a playback position carried across recreation by onSavedInstace and onRestoreInstance.
 */
package com.gartabex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.R;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.fragment.CallHistoryFragment;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.android.view.MediaProgressBar;
import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.RegexUtils;
import com.gartabex.voice.CallingService;

import io.reactivex.Observable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Populates the call log list.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class CallLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements EasyPermissions.PermissionCallbacks {

    private static String TAG = CallLogListAdapter.class.getSimpleName();
    /**
     * Request code for the calling permissions. onPermissionsGranted routes this code to
     * callingPermissionCallback and sends every other code to the profile callback.
     */
    private static int PERMISSION_REQUEST = 1337;
    /**
     * The two bundle keys come out as "CallLogListAdapterSEEK" and
     * "CallLogListAdapterLAST_POSITION". They hold the playback position inside a voicemail and
     * the adapter row that voicemail belongs to.
     */
    private static final String BUNDLE_SEEK = "CallLogListAdapter".concat("SEEK");
    private static final String BUNDLE_LAST_POSITION = "CallLogListAdapter".concat("LAST_POSITION");

    /**
     * getItemViewType only ever returns VIEW_TYPE_CALL_LOG. The value 0 of VIEW_TYPE_AD is also
     * passed as the attribute index in the theme lookups below.
     */
    private static final int VIEW_TYPE_AD = 0;
    private static final int VIEW_TYPE_CALL_LOG = 1;
    private static final int AD_OFFSET = 0;
    /**
     * Request code used when the avatar tap needs permissions before it opens a profile. It must
     * differ from PERMISSION_REQUEST so the two results can be told apart.
     */
    private static final int PERMISSION_REQUEST_PROFILE = 1338;

    private final Activity activity;
    private GartaBexAPI gartaBexAPI;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Rows are read from this list. It stays null until setCallLogList or swapCallLogs runs, and
     * getItemCount reports that as zero rows.
     */
    private List<CallLog> mergedList;
    /**
     * The voicemail whose playback was started last. The play button handler stops it when a
     * different row starts, and onSavedInstace reads its position when it is still playing.
     */
    private PreviousVoiceMail previousVoiceMailPlayed = null;
    /**
     * Set just before a calling permission request. It holds the pending address, type and display
     * string, so the call can be placed once onPermissionsGranted arrives with PERMISSION_REQUEST.
     */
    private PermissionsUtil.CallingPermissionCallback callingPermissionCallback = null;
    /**
     * Set just before a profile permission request. It holds the contact method to open once the
     * grant or denial is forwarded to it.
     */
    private PermissionsUtil.ProfileContactMethodPermissionCallback profileNavigationCallback;
    /**
     * While true, rows are bound for selection: call and avatar taps are made unclickable,
     * voicemail controls are disabled, and the green or gray overlay shows each entry's selected
     * flag.
     */
    boolean isActionMode = false;

    private CallLogListAdapter.OnClickListener onClickListener;
    private CallLogListAdapter.OnLongClickListener onLongClickListener;
    /**
     * Position-keyed checked state set through setItemChecked. Binding does not read it; the
     * overlays use CallLog.isSelected instead.
     */
    private SparseBooleanArray checkedItems;
    /**
     * PublishRelay delivers each value only to subscribers present when accept is called, so an
     * event emitted before getShowDialogObservable is subscribed is not seen later.
     */
    private PublishRelay<String> showDialogObservable = PublishRelay.create();
    private final CallHistoryFragment callHistoryFragment;

    // Resource IDs
    private int tapOverlayColor;
    /***
     * Restore
     */
    private boolean isViewRestored = false;
    /**
     * Playback position restored by onRestoreInstance. -1 means nothing is pending, and cleanUp
     * puts it back to -1 once a voicemail finishes or resets.
     */
    private int oldMediaPlayerPosition = -1;
    /**
     * Adapter row whose voicemail should resume at oldMediaPlayerPosition. Onsuccess compares it
     * with the row's bind position; -1 means none.
     */
    private int oldVoiceMailPlayingPosition = -1;
    /** The resource id for the online status icon's background. */
    int onlineMark;

    /** The resource id for the offline status icon's background. */
    int offlineMark;

    /**
     * The last call stopped because its address was blocked. It is stored so
     * makeCallAfterUnblocking can retry the same call after the fragment handles the unblock.
     */
    private String blockedToAddress;
    private CallingService.CallAddressType blockedCallAddressType;
    private String blockedDisplayString;
    private final User loggedInUser;

    /**
     * The activity supplies the LayoutInflater and starts the permission checks for profile taps.
     * The context is used for resources, theming and starting ProfileActivity. The fragment is the
     * target for permission requests and for blocked-contact notices.
     */
    public CallLogListAdapter(Activity activity, Context context, GartaBexAPI gartaBexAPI, CallHistoryFragment callHistoryFragment) {
        this.activity = activity;
        this.context = context;
        this.inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.gartaBexAPI = gartaBexAPI;
        this.callHistoryFragment = callHistoryFragment;
        // Read once here. The mark-as-read calls further down ask the user service again for the
        // current persona instead of using this field.
        loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();

        onClickListener = null;
        onLongClickListener = null;
        // Starts with no checked positions; setActionMode replaces it with an empty array each
        // time the mode changes.
        this.checkedItems = new SparseBooleanArray();

        // Both theme lookups read from the context field, so they must run after it has been
        // assigned above.
        setupTheme();
    }

    /**
     * Keeps the caller's list object itself and does not notify the RecyclerView. Later changes
     * the caller makes to that list show up on the next bind, and the caller must trigger the
     * refresh itself.
     */
    public void setCallLogList(List<CallLog> mergedList) {
        this.mergedList = mergedList;
    }

    private void setupTheme() {
        setupTapOverlayColorTheme();
        setupOnlineStatusIconTheme();
    }

    private void setupTapOverlayColorTheme() {
        int[] attrsToRetrieve = new int[] { R.attr.tap_overlay };
        TypedArray styledAttributes = context.obtainStyledAttributes(attrsToRetrieve);

        // Index 0 picks the single requested attribute. When the theme does not define
        // tap_overlay, the clock background drawable is used instead.
        tapOverlayColor = styledAttributes.getResourceId(VIEW_TYPE_AD, R.drawable.call_history_clock_background);

        // Recycling returns the TypedArray to the framework pool, so it must happen after
        // getResourceId and the array must not be read afterwards.
        styledAttributes.recycle();
    }

    private void setupOnlineStatusIconTheme() {
        int[] offlineAttr = new int[] { R.attr.npOfflineBig };
        int[] onlineAttr = new int[] { R.attr.npOnlineBig };
        TypedArray offlineAttrs = context.obtainStyledAttributes(offlineAttr);
        TypedArray onlineAttrs = context.obtainStyledAttributes(onlineAttr);
        // Each attribute comes from its own one-element TypedArray, so index 0 is right for both.
        // The bundled online and offline drawables are the fallbacks when the theme leaves these
        // attributes unset.
        offlineMark = offlineAttrs.getResourceId(VIEW_TYPE_AD, R.drawable.ic_np_offline);
        onlineMark = onlineAttrs.getResourceId(VIEW_TYPE_AD, R.drawable.ic_np_online);
        offlineAttrs.recycle();
        onlineAttrs.recycle();
    }

    /**
     * Returns null for an empty list or a position outside 0..size-1 rather than throwing. For
     * example, with 3 entries, positions -1 and 3 both give null.
     */
    public Object getItem(int position) {
        if (mergedList.isEmpty() || position < 0 || position >= mergedList.size()) {
            return null;
        }
        return mergedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so an entry's id changes whenever entries before it
        // are added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (mergedList == null) {
            return VIEW_TYPE_CALL_LOG;
        }
        if (position < 0 || position >= mergedList.size()) {
            return VIEW_TYPE_CALL_LOG;
        }
        return VIEW_TYPE_CALL_LOG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored here; every holder gets the call cell layout, matching
        // getItemViewType.
        View callLogView = inflater.inflate(R.layout.call_log_call_cell_list_item, parent, false);
        return new CallLogViewHolder(callLogView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders are reused across rows. Every branch below therefore sets each view's text,
        // style and visibility explicitly, so nothing from the previously bound entry is left
        // showing.
        if (viewHolder instanceof CallLogViewHolder) {
            final CallLogViewHolder callLogViewHolder = (CallLogViewHolder) viewHolder;
            final CallLog callLogEntry = mergedList.get(position);
            CallLog.CallType callType = callLogEntry.getCallType();
            // The outgoing and incoming branches differ only in icon and label. Both use the read
            // (light) styling regardless of isRead, and both show the duration and both
            // separators.
            if (callType == CallLog.CallType.OUTGOING) {
                callLogViewHolder.callTypeIcon.setImageResource(R.drawable.outgoing_call);
                callLogViewHolder.callTypeTextView.setText(context.getString(R.string.outgoing_call_text));
                callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_read);
                callLogViewHolder.callTypeTextView.setTextAppearance(context, R.style.cell_call_source_item_read);
                UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Light.ttf");
                UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Light.ttf");

                callLogViewHolder.callDurationTextView.setVisibility(View.VISIBLE);
                callLogViewHolder.callDurationTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callDescriptionFirstSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionFirstSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callDescriptionSecondSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionSecondSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callSourceTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.timeStampTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
            } else if (callType == CallLog.CallType.INCOMING) {
                callLogViewHolder.callTypeIcon.setImageResource(R.drawable.incoming_call);
                callLogViewHolder.callTypeTextView.setText(context.getString(R.string.incoming_call_text));
                callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_read);

                callLogViewHolder.callTypeTextView.setTextAppearance(context, R.style.cell_call_source_item_read);
                UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Light.ttf");
                UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Light.ttf");

                callLogViewHolder.callDurationTextView.setVisibility(View.VISIBLE);
                callLogViewHolder.callDurationTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callDescriptionFirstSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionFirstSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callDescriptionSecondSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionSecondSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callSourceTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.timeStampTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
            } else { // Missed call
                callLogViewHolder.callTypeIcon.setImageResource(R.drawable.missed_call);
                callLogViewHolder.callTypeTextView.setText(context.getString(R.string.missed_call_text));
                // Only the missed branch sets a text color on the call type label. Read state
                // picks between the light fonts and the medium/bold unread fonts.
                callLogViewHolder.callTypeTextView.setTextColor(context.getResources().getColor(R.color.missed_call_red));

                if (callLogEntry.isRead()) {
                    callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_read);
                    UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Light.ttf");
                    UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Light.ttf");
                } else {
                    callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_unread);
                    UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Medium.ttf");
                    UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Bold.ttf");
                }
                // Missed calls have no talk time, so the duration and the separator before it are
                // hidden. The second separator stays visible between source and timestamp.
                callLogViewHolder.callDurationTextView.setVisibility(View.GONE);
                callLogViewHolder.callDescriptionFirstSeparator.setVisibility(View.GONE);
                callLogViewHolder.callDescriptionSecondSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionSecondSeparator.setTextAppearance(context, R.style.calllog_missed_call_description);
                callLogViewHolder.callSourceTextView.setTextAppearance(context, R.style.calllog_missed_call_description);
                callLogViewHolder.timeStampTextView.setTextAppearance(context, R.style.calllog_missed_call_description);
            }

            // Retrieve and display the timestamp of the other party's call.
            long callTimeStampMillis = callLogEntry.getCallTimeStamp();
            // Only positive timestamps are formatted through DateUtil.getShortenedDate and written
            // to the timestamp view.
            if (callTimeStampMillis > 0) {
                String timestampDisplayString = DateUtil.getShortenedDate(context, callTimeStampMillis);
                callLogViewHolder.timeStampTextView.setText(timestampDisplayString);
            }

            // Minutes and leftover seconds, with the seconds zero-padded. For example, 125000 ms
            // gives 2 minutes and 125-120=5 seconds, shown as "2:05". Minutes are not folded into
            // hours, so 3725000 ms shows "62:05".
            String time = String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(callLogEntry.getDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(callLogEntry.getDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callLogEntry.getDuration())));
            callLogViewHolder.callDurationTextView.setText(time);

            // Voicemail entries override the icon and description styling set above. They hide the
            // call type label, show the download spinner and seek bar, and start fetching the
            // audio.
            if (callLogEntry instanceof VoiceMailCallLog) {
                VoiceMailCallLog voiceMailLog = (VoiceMailCallLog) callLogEntry;
                callLogViewHolder.callTypeIcon.setImageResource(R.drawable.ic_voicemail_list_item);
                // A holder whose seek bar is still playing keeps the pause icon, so a rebind
                // during playback does not show the wrong control.
                if (!callLogViewHolder.voicemailSeekBar.isPlaying()) {
                    callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play);
                } else {
                    callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_pause);
                }

                callLogViewHolder.callSourceTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.timeStampTextView.setTextAppearance(context, R.style.calllog_normal_call_description);

                callLogViewHolder.callDescriptionFirstSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionFirstSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callDescriptionSecondSeparator.setVisibility(View.VISIBLE);
                callLogViewHolder.callDescriptionSecondSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
                callLogViewHolder.callTypeTextView.setVisibility(View.GONE);

                callLogViewHolder.voicemailProgressBar.setVisibility(View.VISIBLE);
                callLogViewHolder.voicemailSeekBar.setVisibility(View.VISIBLE);

                callLogViewHolder.voicemailErrorImageView.setVisibility(View.GONE);

                // The audio is fetched only when this holder is not already playing, so a rebind
                // during playback leaves the running audio alone. VoiceMailAudioLister receives
                // the holder, the entry and this bind position.
                if (!callLogViewHolder.voicemailSeekBar.isPlaying()) {
                    gartaBexAPI.getImageLoaderService().getVoiceMail(voiceMailLog, new VoiceMailAudioLister(callLogViewHolder, callLogEntry, position));
                }
                if (voiceMailLog.isRead()) {
                    callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_read);
                    UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Light.ttf");
                    UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Light.ttf");
                } else {
                    callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_unread);
                    UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Medium.ttf");
                    UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Bold.ttf");
                }
                // In action mode the play button is disabled so taps select the row instead of
                // toggling playback. onSuccess likewise drops the button and seek bar listeners.
                if (isActionMode) {
                    callLogViewHolder.voicemailPlayButton.setClickable(false);
                    callLogViewHolder.voicemailPlayButton.setEnabled(false);
                } else {
                    callLogViewHolder.voicemailPlayButton.setClickable(true);
                    callLogViewHolder.voicemailPlayButton.setEnabled(true);
                }
            } else {
                // Non-voicemail rows must undo everything a voicemail bind turned on in this
                // recycled holder: they show the call type label again and hide all four voicemail
                // views.
                callLogViewHolder.callTypeTextView.setVisibility(View.VISIBLE);
                callLogViewHolder.voicemailProgressBar.setVisibility(View.GONE);
                callLogViewHolder.voicemailSeekBar.setVisibility(View.GONE);
                callLogViewHolder.voicemailPlayButton.setVisibility(View.GONE);
                callLogViewHolder.voicemailErrorImageView.setVisibility(View.GONE);
            }

            // Name, avatar, presence and source are filled in only when there is a non-empty
            // address. With an empty address these views keep whatever the holder held before.
            if (callLogEntry.getOtherPartyAddress() != null && callLogEntry.getOtherPartyAddress().length() > 0) {
                ContactMethod otherPartyContactMethod = callLogEntry.getOtherPartyContactMethod();
                // Hidden here and set again below once the blocking check is known. The branch
                // without a contact method leaves it hidden.
                callLogViewHolder.blockedIcon.setVisibility(View.INVISIBLE);

                //The equivalent contact method/persona (to the other party's address) was found.
                if (otherPartyContactMethod != null ) {
                    //If the persona (or contact) was not found or if it is blank, display "Unknown Contact"
                    String contactMethodDisplayString =  otherPartyContactMethod.getDisplayString();
                    // A display string counts as no name when it is null, empty, or equal,
                    // ignoring case, to the localized unknown-contact string. In those cases the
                    // unknown-contact text is shown instead.
                    Boolean nameNull = contactMethodDisplayString == null || contactMethodDisplayString.length() == 0 ||
                            contactMethodDisplayString.equalsIgnoreCase(context.getString(R.string.unknown_contact));

                    // The blocking state decides whether presence is shown and whether the blocked
                    // icon appears.
                    Boolean blocked = gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyContactMethod);

                    // The letter avatar is built from the display string before the
                    // unknown-contact substitution below, so a blank name gets its avatar from the
                    // original string.
                    CharacterDrawable defaultAvatar = UIUtils.createCharacterDrawable(contactMethodDisplayString, context, true);
                    //If it's a JID, then get the online/offline status.
                    if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                        callLogViewHolder.presence.setVisibility(View.GONE);
                        final Persona otherPartyPersona = otherPartyContactMethod.getPersona();
                        if(otherPartyPersona != null) {
                            if(!blocked) {
                                callLogViewHolder.presence.setVisibility(View.VISIBLE);
                                // The presence icon uses the theme resource ids read in
                                // setupOnlineStatusIconTheme, picked by whether the contacts
                                // service reports the persona online. It is never shown for a
                                // blocked contact.
                                callLogViewHolder.presence.setImageResource(gartaBexAPI.getContactsService().isPersonaOnline(otherPartyPersona) ? onlineMark : offlineMark);
                            }
                            callLogViewHolder.callSourceTextView.setText(context.getString(R.string.label_contact_method_type_gartabex));
                        } else {
                            Logger.debug(TAG, "no freaking party mannnnn");
                        }
                    } else {
                        callLogViewHolder.presence.setVisibility(View.GONE);
                        // A contact method tied to an address book contact shows that contact's
                        // label for the method. An unmatched number instead shows the country its
                        // number belongs to.
                        if (otherPartyContactMethod.getContact() != null) {
                            String contactMethodLabel = TextUtil.getContactMethodLabel(otherPartyContactMethod, context);
                            callLogViewHolder.callSourceTextView.setText(contactMethodLabel);
                        } else {
                            PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
                            String countryName = "";
                            if (PhoneUtils.isValidPhoneNumber(otherPartyContactMethod.getAddress())) {
                                String defaultCountry;
                                try {
                                    // The address is converted to E.164 before parsing. An E.164
                                    // string carries its own "+" country code, so no default
                                    // region is needed, and libphonenumber returns the region that
                                    // owns the number. If parsing fails, the region is the empty
                                    // string.
                                    defaultCountry = instance.getRegionCodeForNumber(instance.parse(PhoneUtils.getPhoneNumberE164(otherPartyContactMethod.getAddress()), null));
                                } catch (NumberParseException e) {
                                    e.printStackTrace();
                                    defaultCountry = "";
                                }
                                // The region code is looked up in the parallel country_codes and
                                // country_names arrays to get a display name. Numbers that fail
                                // isValidPhoneNumber leave the source label empty.
                                countryName = PhoneUtils.getCountryNameForRegionCode(context.getResources().getStringArray(R.array.country_codes),
                                        context.getResources().getStringArray(R.array.country_names), defaultCountry);
                            }
                            callLogViewHolder.callSourceTextView.setText(countryName);
                        }
                    }

                    // Name is blank, so reset it to "Unknown Contact"
                    if (nameNull) {
                        // The same localized string used in the nameNull test is shown, so a name
                        // that already reads "Unknown Contact" renders the same as a missing one.
                        callLogViewHolder.contactNameTextView.setText(context.getString(R.string.unknown_contact));
                        contactMethodDisplayString = context.getString(R.string.unknown_contact);
                    } else {
                        callLogViewHolder.contactNameTextView.setText(contactMethodDisplayString);
                    }

                    // The blocked icon is set in both directions because a recycled holder may
                    // carry the icon from a blocked row.
                    if(blocked) {
                        callLogViewHolder.blockedIcon.setVisibility(View.VISIBLE);
                    } else {
                        callLogViewHolder.blockedIcon.setVisibility(View.INVISIBLE);
                    }

                    //Display default avatar and get remote url.
                    callLogViewHolder.contactAvatar.setImageDrawable(defaultAvatar);

                    // Blocked contacts keep the letter avatar; no remote avatar is requested for
                    // them. Otherwise the image loader gets the persona's or the contact's avatar
                    // URLs, the letter avatar as placeholder, and the list avatar size for both
                    // dimensions.
                    if(!gartaBexAPI.getBlockingService().isContactMethodBlocked(otherPartyContactMethod)) {
                        if (otherPartyContactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                            if (otherPartyContactMethod.getPersona() != null) {
                                gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(otherPartyContactMethod.getPersona()), defaultAvatar, callLogViewHolder.contactAvatar,
                                        (int) context.getResources().getDimension(R.dimen.message_list_avatar),
                                        (int) context.getResources().getDimension(R.dimen.message_list_avatar));
                            }
                        } else {
                            // Load the avatar into the imageview.
                            if (otherPartyContactMethod.getContact() != null) {
                                gartaBexAPI.getImageLoaderService().getAvatar(UIUtils.getAvatarUrls(otherPartyContactMethod.getContact()), defaultAvatar, callLogViewHolder.contactAvatar,
                                        (int) context.getResources().getDimension(R.dimen.message_list_avatar),
                                        (int) context.getResources().getDimension(R.dimen.message_list_avatar));
                            }
                        }
                    }
                } else {

                    // With no matching contact method, an address containing "@" shows only the
                    // part before the first "@". For example, "12345@host" shows "12345", unless
                    // RegexUtils marks it as restricted, in which case the restricted-caller text
                    // replaces it.
                    if (!TextUtils.isEmpty(callLogEntry.getOtherPartyAddress()) && callLogEntry.getOtherPartyAddress().contains("@")) {
                        String callerIdentifier = callLogEntry.getOtherPartyAddress().split("@")[0];
                        if (RegexUtils.isRestrictedPhoneNumber(callerIdentifier)) {
                            callerIdentifier = context.getResources().getString(R.string.restricted_caller);
                        }
                        callLogViewHolder.contactNameTextView.setText(callerIdentifier);
                        // The avatar letter comes from the shown identifier, so a restricted
                        // caller's avatar uses the restricted-caller text rather than the number.
                        final CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(callerIdentifier, context, true);
                        callLogViewHolder.contactAvatar.setImageDrawable(characterDrawable);
                    } else {
                        // Addresses without "@" are shown whole, and the letter avatar is built
                        // from the raw address.
                        callLogViewHolder.contactNameTextView.setText(callLogEntry.getOtherPartyAddress());
                        callLogViewHolder.contactAvatar.setImageDrawable(UIUtils.createCharacterDrawable(callLogEntry.getOtherPartyAddress(), context, true));
                    }
                }
            }

            // In action mode the avatar and call area are made unclickable and lose the tap
            // overlay. No new listeners are attached on this path.
            if (isActionMode) {
                callLogViewHolder.contactAvatar.setClickable(false);
                callLogViewHolder.callhistoryHolder.setClickable(false);
                callLogViewHolder.callhistoryHolder.setBackgroundDrawable(null);
            } else if (callLogEntry.getOtherPartyAddress() != null && callLogEntry.getOtherPartyAddress().length() > 0) { //make sure we have somebody to call

                // Clickability is turned back on explicitly because the holder may come from an
                // action mode bind that turned it off.
                callLogViewHolder.contactAvatar.setClickable(true);
                callLogViewHolder.callhistoryHolder.setClickable(true);
                // The row background becomes the theme's tap overlay resource read in
                // setupTapOverlayColorTheme.
                callLogViewHolder.callhistoryHolder.setBackgroundResource(tapOverlayColor);

                // Both listeners capture this bind's entry and position, so they are attached
                // again on every bind to follow the row now shown in the holder.
                callLogViewHolder.contactAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug("CallLogListAdapter", "contact Avatar Clicked. at position: " + position);
                        final ContactMethod contactMethod = callLogEntry.getOtherPartyContactMethod();
                        if (contactMethod != null) {

                            // Opens the profile directly when the calling permissions are held.
                            // Otherwise it stores a profile callback and asks through the fragment
                            // with PERMISSION_REQUEST_PROFILE, so the result comes back with that
                            // code.
                            if (EasyPermissions.hasPermissions(activity, PermissionsUtil.CALLING_PERMISSIONS)) {
                                navigatesToContactProfile(callLogEntry.getOtherPartyContactMethod());
                            }else {
                                profileNavigationCallback = new PermissionsUtil.ProfileContactMethodPermissionCallback(activity, callLogEntry.getOtherPartyContactMethod(),false);
                                EasyPermissions.requestPermissions(callHistoryFragment, null,
                                        PERMISSION_REQUEST_PROFILE, PermissionsUtil.CALLING_PERMISSIONS);
                            }
                        }
                    }
                });

                // Logs an analytics event, then calls the other party. Voicemail rows log
                // "voicemailCallBackTap" and other rows log "callFromCallLog", with the call id
                // added only when it is non-empty.
                callLogViewHolder.callhistoryHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> analyticsData = new HashMap<>();
                        analyticsData.put("screenname", "CallHistory");
                        if(callLogEntry != null && callLogEntry.getCallId() != null && !TextUtils.isEmpty(callLogEntry.getCallId()))
                            analyticsData.put("callid", callLogEntry.getCallId());
                        if (callLogEntry instanceof VoiceMailCallLog) {
                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("voicemailCallBackTap", analyticsData);
                        } else {
                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("callFromCallLog", analyticsData);
                        }
                        // A call is attempted only when the entry has a contact method with a
                        // known type; otherwise the tap does nothing beyond the analytics event.
                        if (callLogEntry.getOtherPartyAddress() != null && callLogEntry.getOtherPartyAddress().length() > 0) {
                            if (callLogEntry.getOtherPartyContactMethod() != null &&
                                    callLogEntry.getOtherPartyContactMethod().getContactMethodType() != null) {
                                String toAddress;
                                //if we have a JID, then make direct call. else, call the number over PSTN.
                                if (callLogEntry.getOtherPartyContactMethod().getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                                    // JID addresses are passed whole as the call target.
                                    toAddress = callLogEntry.getOtherPartyAddress(); //send address as is.
                                    makeCallWithPermissions(toAddress, CallingService.CallAddressType.JID,
                                            callLogEntry.getOtherPartyContactMethod().getDisplayString(), position);
                                } else {
                                    Logger.debug(TAG, "Calling PSTN.");
                                    // PSTN calls get only the part before the first "@". For
                                    // example, "12345@host" dials "12345". makeCallWithPermissions
                                    // adds a domain back only for its blocking check.
                                    toAddress = callLogEntry.getOtherPartyAddress().split("@")[0]; // send only the number.
                                    makeCallWithPermissions(toAddress, CallingService.CallAddressType.PSTN,
                                            callLogEntry.getOtherPartyContactMethod().getDisplayString(), position);
                                }

                                //Make call then mark call log as read
                                if (!callLogEntry.isRead()) {
                                    // This runs as soon as makeCallWithPermissions returns,
                                    // whether the call was placed, deferred for permissions, or
                                    // stopped by blocking. notifyDataSetChanged then rebinds every
                                    // row so this one loses its unread styling.
                                    ArrayList<CallLog> callLogList = new ArrayList<>();
                                    callLogList.add(callLogEntry);
                                    gartaBexAPI.getCallingService().markCallLogAsRead(callLogList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
                                    CallLogListAdapter.this.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }

            // Overlays follow each entry's own isSelected flag rather than checkedItems. Outside
            // action mode both overlays are hidden.
            if (!isActionMode) {
                callLogViewHolder.greenOverlay.setVisibility(View.GONE);
                callLogViewHolder.grayOverlay.setVisibility(View.GONE);
            } else {
                if (callLogEntry.isSelected()) {
                    callLogViewHolder.greenOverlay.setVisibility(View.VISIBLE);
                    callLogViewHolder.grayOverlay.setVisibility(View.GONE);
                } else {
                    callLogViewHolder.greenOverlay.setVisibility(View.GONE);
                    callLogViewHolder.grayOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Root taps and long presses are handed to the listeners set through
            // setOnClickListener and setOnLongClickListener, with the bind position. Those setters
            // must have been called before rows can be tapped.
            callLogViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug(TAG ,"onclick");
                    onClickListener.onClick(view, position);
                }
            });
            callLogViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns true whatever the listener returns, so the long press is always
                    // consumed and no ordinary click follows it.
                    onLongClickListener.onLongClick(view, position);
                    return true;
                }
            });
        }
    }

    /**
     * Places a call once permissions and blocking allow it. Without the calling permissions it
     * stores a CallingPermissionCallback and asks through the fragment with PERMISSION_REQUEST,
     * and the call is left to that callback.
     */
    private void makeCallWithPermissions(String toAddress, CallingService.CallAddressType addressType, String displayString, int position) {
        if (EasyPermissions.hasPermissions(context, PermissionsUtil.CALLING_PERMISSIONS)) {
            // The blocking check needs a full address, the call itself uses the address as given.
            String fullAddress = toAddress;
            if (!JidUtil.isJid(toAddress)) {
                fullAddress = toAddress.concat("@").concat("sms.provider.example");
            }
            if(!gartaBexAPI.getBlockingService().isContactMethodBlocked(fullAddress)) {
                // When TptnUtil reports it is needed for this address type, no call is placed
                // here. Instead the relay emits "com.gartabex.android.NEEDS_TPTN_DIALOG" for
                // whoever subscribed through getShowDialogObservable.
                if (TptnUtil.checkIfTptnIsNeeded(addressType, gartaBexAPI)) {
                    showDialogObservable.accept("com.gartabex.android.NEEDS_TPTN_DIALOG");
                } else {
                    gartaBexAPI.getCallingService().makeCall(toAddress, addressType, displayString);
                }
            } else {
                // A blocked call is stored in the three fields, overwriting any earlier one, and
                // the fragment is told the row position. makeCallAfterUnblocking later replays
                // these exact values.
                blockedToAddress = toAddress;
                blockedCallAddressType = addressType;
                blockedDisplayString = displayString;
                callHistoryFragment.onContactMethodBlocked(position);
            }
        } else {
            callingPermissionCallback = new PermissionsUtil.CallingPermissionCallback(context, gartaBexAPI, toAddress, addressType,displayString);
            EasyPermissions.requestPermissions(callHistoryFragment,
                    context.getString(R.string.calling_audio_permission_dialog_title),
                    context.getString(R.string.calling_audio_permission_dialog_message),
                    PERMISSION_REQUEST, PermissionsUtil.CALLING_PERMISSIONS);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The seek bar is reset before this holder is handed to another row, so its player state
        // does not carry over to the next bind.
        super.onViewRecycled(holder);
        if (holder instanceof CallLogViewHolder) {
            final CallLogViewHolder callLogViewHolder = (CallLogViewHolder) holder;
            callLogViewHolder.voicemailSeekBar.reset();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, which keeps onBindViewHolder from reading a list that was
        // never set.
        if (mergedList == null) {
            return 0;
        } else {
            return mergedList.size();
        }
    }

    /**
     * Chooses the profile key in order of preference: an address book contact's lookup key, then
     * the persona's JID address, and otherwise the contact method object itself.
     */
    private void navigatesToContactProfile(ContactMethod contactMethod) {
        final Intent profileIntent = new Intent(context.getApplicationContext(), ProfileActivity.class);
        if (contactMethod.getContact() != null) {
            profileIntent.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
        } else if (contactMethod.getPersona() != null) {
            profileIntent.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", contactMethod.getPersona().getJidContactMethod().getAddress());
        } else {
            profileIntent.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
        }
        context.startActivity(profileIntent);
    }

    /**
     * Dropping checkedItems clears every checked position from the previous mode. Rows pick up the
     * new mode only when they are bound again, since this method does not notify the RecyclerView.
     */
    public void setActionMode( boolean isActionMode) {
     this.isActionMode = isActionMode;
        checkedItems = new SparseBooleanArray();
    }

    /**
     * Clears the selected flag that drives the green and gray overlays on every non-null entry.
     * checkedItems is left untouched, and no refresh is triggered.
     */
    public void unSelectElements() {
        if (mergedList != null) {
            for (int i=0; i < mergedList.size(); i++) {
                CallLog callLogEntry =mergedList.get(i);
                if (callLogEntry != null) {
                    callLogEntry.setSelected(false);
                }
            }
        }
    }

    /**
     * Counts entries whose isSelected flag is set, skipping null entries. The count is independent
     * of checkedItems.
     */
    public int getSelectedCount() {
        int total = 0;
        if (mergedList != null) {
            for (int i = 0; i < mergedList.size(); i++) {
                CallLog callLogEntry = mergedList.get(i);
                if (callLogEntry != null && callLogEntry.isSelected()) {
                    total ++;
                }
            }
        }
        return total;
    }

    /**
     * Looks up every row view once when the holder is created, so onBindViewHolder only sets
     * values on the cached references.
     */
    private class CallLogViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView contactAvatar;
        private ImageView presence;
        private ImageView blockedIcon;
        private FontableTextView contactNameTextView;
        private FontableTextView callTypeTextView;
        private ImageView callTypeIcon;
        private FontableTextView timeStampTextView;
        private ImageView callButton;
        private ImageView grayOverlay;
        private ImageView greenOverlay;
        private RelativeLayout callhistoryHolder;
        private LinearLayout callLogDetailsPlaceHolder;
        private TextView callDurationTextView;
        private TextView callSourceTextView;
        private TextView callDescriptionFirstSeparator;
        private TextView callDescriptionSecondSeparator;
        private  MediaProgressBar voicemailSeekBar;
        private  ProgressBar voicemailProgressBar;
        private  ImageButton voicemailPlayButton;
        private  ImageView voicemailErrorImageView;

        public CallLogViewHolder(View v) {
            super(v);
            rootView = v.findViewById(R.id.root_view);
            contactAvatar = (ImageView) v.findViewById(R.id.contactAvatar);
            presence = (ImageView) v.findViewById(R.id.contact_presence);
            blockedIcon = (ImageView) itemView.findViewById(R.id.blocked_contact);
            contactNameTextView = (FontableTextView) v.findViewById(R.id.contactName);
            callTypeTextView = (FontableTextView) v.findViewById(R.id.call_type);
            callTypeIcon = (ImageView) v.findViewById(R.id.call_type_icon);
            timeStampTextView = (FontableTextView) v.findViewById(R.id.timestamp_textview);
            callButton = (ImageView) v.findViewById(R.id.call_icon);

            grayOverlay = (ImageView) v.findViewById(R.id.non_selected_imageView);
            greenOverlay = (ImageView) v.findViewById(R.id.selected_imageView);
            callhistoryHolder = (RelativeLayout) v.findViewById(R.id.call_history_button_holder);

            callLogDetailsPlaceHolder = (LinearLayout) v.findViewById(R.id.call_log_details_placeholder);
            callDurationTextView = (TextView) v.findViewById(R.id.call_duration_textview);
            callSourceTextView = (TextView) v.findViewById(R.id.call_source_textview);
            callDescriptionFirstSeparator = (TextView) v.findViewById(R.id.call_description_first_separator);
            callDescriptionSecondSeparator = (TextView) v.findViewById(R.id.call_description_second_separator);

            voicemailSeekBar = (MediaProgressBar) v.findViewById(R.id.voicemail_play_mediaSeekbar);
            voicemailProgressBar = (ProgressBar) v.findViewById(R.id.audio_progressBar);
            voicemailPlayButton = (ImageButton) v.findViewById(R.id.audio_media_player_imageView);
            voicemailErrorImageView = (ImageView) v.findViewById(R.id.voicemail_error);


        }

    }

    /**
     * Copies the given entries into a new list and then refreshes all rows. Later changes to the
     * caller's list do not reach the adapter until it is swapped in again.
     */
    public void swapCallLogs(List<CallLog> callLogList) {
        mergedList = new ArrayList<>();
        mergedList.addAll(callLogList);
        notifyDataSetChanged();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Grants for PERMISSION_REQUEST go to the stored calling callback. Any other code,
        // PERMISSION_REQUEST_PROFILE included, goes to the profile callback when one exists.
        if (requestCode == PERMISSION_REQUEST) {
            if (callingPermissionCallback != null) {
                callingPermissionCallback.onPermissionsGranted(requestCode, list);
            }
        } else {
            if(profileNavigationCallback != null) {
                profileNavigationCallback.onPermissionsGranted(requestCode, list);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Denials are forwarded only to the profile callback, whatever the request code; the
        // calling callback is not told of a denied call request.
        if(profileNavigationCallback != null) {
            profileNavigationCallback.onPermissionsDenied(requestCode, list);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are passed to EasyPermissions only when a request from this adapter is pending.
        // EasyPermissions then calls back on callHistoryFragment, the same receiver used when the
        // requests were made.
        if (callingPermissionCallback != null || profileNavigationCallback != null) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, callHistoryFragment);
        }
    }

    /**
     * Replays the call stored by the last blocked attempt, with row 0 as the position. It should
     * only be called after such an attempt has set the blocked fields.
     */
    public void makeCallAfterUnblocking() {
        makeCallWithPermissions(blockedToAddress, blockedCallAddressType, blockedDisplayString, 0);
    }

    /**
     * Exposes the relay as a read-only stream; subscribers receive the dialog event strings
     * emitted by makeCallWithPermissions.
     */
    public Observable<String> getShowDialogObservable() {
        return showDialogObservable;
    }

    /**
     * Callback for the voicemail download started in onBindViewHolder. It holds the holder, entry
     * and position as they were at that bind, and readies or disables the row's player when the
     * audio arrives or fails.
     */
    private class VoiceMailAudioLister implements AudioCallBack {
        private final int position;
        private final CallLogViewHolder callLogViewHolder;
        private final CallLog callLog;

        public VoiceMailAudioLister(final CallLogViewHolder callLogViewHolder, final CallLog callLog, final int position) {
            this.callLogViewHolder = callLogViewHolder;
            this.callLog = callLog;
            this.position = position;
        }

        @Override
        public void onSuccess(String imageUrl, String fileUri) {
            Logger.debug(TAG, "onSuccess " + imageUrl);
            Logger.debug(TAG, "onSuccess " + fileUri);
            try {
                // The player resumes at oldMediaPlayerPosition only when a restore is pending and
                // this bind's position equals the saved row. For example, after restoring row 3,
                // only row 3 passes true, and other rows pass false.
                this.callLogViewHolder.voicemailSeekBar.setVoiceNoteUri(fileUri,
                        isViewRestored && position == oldVoiceMailPlayingPosition, oldMediaPlayerPosition);
                // The seek bar is neither enabled nor clickable, so playback is driven only by the
                // play button and cannot be scrubbed by touch.
                this.callLogViewHolder.voicemailSeekBar.setEnabled(false);
                this.callLogViewHolder.voicemailSeekBar.setClickable(false);
                this.callLogViewHolder.voicemailProgressBar.setVisibility(View.GONE);
                this.callLogViewHolder.voicemailPlayButton.setVisibility(View.VISIBLE);
                // Outside action mode the play button and seek bar get fresh listeners for this
                // entry. In action mode both listeners are cleared so playback cannot start.
                if(!isActionMode) {
                    this.callLogViewHolder.voicemailPlayButton.setOnClickListener(new VoiceMailPlayerButtonClickListener(this.callLogViewHolder, callLog));
                    this.callLogViewHolder.voicemailSeekBar.setMediaProgressBarListener(new VoiceMailSeekBarListener(this.callLogViewHolder, callLog));
                } else {
                    this.callLogViewHolder.voicemailPlayButton.setOnClickListener(null);
                    this.callLogViewHolder.voicemailSeekBar.setMediaProgressBarListener(null);
                }
                Logger.debug(TAG, "isViewRestored");
            } catch (Exception e) {
                Logger.error(TAG, e);
                // If setting up the player throws, the downloaded file at fileUri is deleted and
                // the row shows the error state through onFailure.
                deleteFailedVoicemail(imageUrl, fileUri);
                onFailure();
            }
        }

        @Override
        public void onFailure() {
            Logger.debug(TAG, "onFailure ");
            // The failure state hides the spinner and play button and shows the error image,
            // leaving the seek bar as binding set it.
            this.callLogViewHolder.voicemailProgressBar.setVisibility(View.GONE);
            this.callLogViewHolder.voicemailErrorImageView.setVisibility(View.VISIBLE);
            this.callLogViewHolder.voicemailPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles one voicemail row between paused and playing. It makes sure that starting one row
     * stops whichever voicemail was started before it.
     */
    private class VoiceMailPlayerButtonClickListener implements View.OnClickListener {

        private CallLogViewHolder callLogViewHolder;
        private final CallLog callLog;

        public VoiceMailPlayerButtonClickListener(final CallLogViewHolder callLogViewHolder, final CallLog callLog) {
            this.callLogViewHolder = callLogViewHolder;
            this.callLog = callLog;
        }

        @Override
        public void onClick(View v) {
            // Pausing keeps the seek bar's position, so the next tap resumes from there.
            if (callLogViewHolder.voicemailSeekBar.isPlaying()) {
                callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play);
                callLogViewHolder.voicemailSeekBar.pause();
            } else {
                // Records this row's seek bar, button and layout position. onSavedInstace uses the
                // position, and the next play tap compares against the seek bar.
                PreviousVoiceMail previousVoiceMail = new PreviousVoiceMail(callLogViewHolder.voicemailSeekBar, callLogViewHolder.voicemailPlayButton, callLogViewHolder.getLayoutPosition());
                // Another row's voicemail is stopped and its icon reset only when its seek bar is
                // a different object. Replaying the same row skips this step, so only one
                // voicemail plays at a time.
                if (previousVoiceMailPlayed != null && previousVoiceMailPlayed.getMediaProgressBar() != previousVoiceMail.getMediaProgressBar()) {
                    previousVoiceMailPlayed.getMediaImageButton().setImageResource(R.drawable.media_player_play);
                    previousVoiceMailPlayed.getMediaProgressBar().stop();
                }
                callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_pause);
                // The "voicemailPlayTap" event is logged only when progress is 0, meaning playback
                // starts from the beginning; resuming after a pause logs nothing.
                if(callLogViewHolder.voicemailSeekBar.getProgress() == 0) {
                    HashMap<String, String> analyticsData = new HashMap<>();
                    analyticsData.put("screenname", "CallHistory");
                    if(callLog != null && callLog.getCallId() != null && !TextUtils.isEmpty(callLog.getCallId()))
                        analyticsData.put("callid", callLog.getCallId());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("voicemailPlayTap", analyticsData);
                }
                callLogViewHolder.voicemailSeekBar.play();
                previousVoiceMailPlayed = previousVoiceMail;
                // An unread voicemail is restyled as read as soon as playback starts. The read
                // state is sent to the calling service only in onCompleted, when playback
                // finishes.
                if (callLog != null && !callLog.isRead()) {
                    ArrayList<CallLog> callLogList = new ArrayList<>();
                    callLogList.add(callLog);
                    callLogViewHolder.contactNameTextView.setTextAppearance(context, R.style.calllog_title_read);
                    UIUtils.setCustomFont(callLogViewHolder.callTypeTextView, context, "Roboto-Light.ttf");
                    UIUtils.setCustomFont(callLogViewHolder.contactNameTextView, context, "Roboto-Light.ttf");
                }
            }
        }
    }

    /**
     * Reacts to the end, reset or error of a voicemail's playback. It clears the shared playback
     * state and marks a fully heard voicemail as read.
     */
    private class VoiceMailSeekBarListener implements MediaProgressBar.ProgressBarListener {

        private CallLogViewHolder callLogViewHolder;
        private CallLog callLog;

        public VoiceMailSeekBarListener(final CallLogViewHolder callLogViewHolder, final CallLog callLog) {
            this.callLogViewHolder = callLogViewHolder;
            this.callLog = callLog;
        }

        @Override
        public void onCompleted() {
            // cleanUp runs first, so the shared playback state is cleared before the read update.
            cleanUp();
            if (callLog != null && !callLog.isRead()) {
                ArrayList<CallLog> callLogList = new ArrayList<>();
                callLogList.add(callLog);
                // The voicemail is marked read for the current persona of the user the service
                // reports as logged in. This happens only when it was still unread.
                gartaBexAPI.getCallingService().markCallLogAsRead(callLogList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
            }
        }

        @Override
        public void onReset() {
            cleanUp();
        }

        @Override
        public void onError() {
            // Clearing the reference means the next play tap will not try to stop this row; a
            // short generic error message is then shown.
            previousVoiceMailPlayed = null;
            callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play);
            Toast.makeText(context, R.string.error_voicemail_generic, Toast.LENGTH_SHORT).show();
            callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play);
        }

        /**
         * Resets the shared playback fields so no later bind resumes a finished or reset
         * voicemail. It also stops this row's player and restores the play icon.
         */
        private void cleanUp() {
            previousVoiceMailPlayed = null;
            oldMediaPlayerPosition = -1;
            oldVoiceMailPlayingPosition = -1;
            callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play);
            callLogViewHolder.voicemailSeekBar.stop();
            isViewRestored = false;
        }
    }

    /**
     * Deletes the file at the given path if it exists and logs whether the deletion succeeded.
     */
    private void deleteFailedVoicemail(String messageId, String uri) {
        File failedAudioFile = new File(uri);
        if (failedAudioFile.exists()) {
            boolean deleted = failedAudioFile.delete();
           Logger.debug(TAG, "file deleted? " + deleted);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener){
        this.onLongClickListener = onLongClickListener;
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return checkedItems;
    }

    public void setItemChecked(int position, boolean isChecked) {
        // Append stores the flag under its position and replaces any earlier value for that
        // position, so checking the same row twice keeps only the last state.
        checkedItems.append(position, isChecked);
    }

    /**
     * Receives root view taps together with the adapter position captured at bind time.
     */
    public interface OnClickListener{
        void onClick(View view, int position);
    }
    /**
     * The boolean result is ignored; the adapter's long-click handler always reports the event as
     * consumed.
     */
    public interface OnLongClickListener{
        boolean onLongClick(View view, int position);
    }

    /**
     * Snapshot of the voicemail row last started: its seek bar, its play button and its layout
     * position.
     */
    private class PreviousVoiceMail implements Serializable {

        private MediaProgressBar mediaProgressBar;
        private ImageButton mediaImageButton;
        /**
         * -1 until the constructor assigns the layout position.
         */
        private  int position = -1;

        public PreviousVoiceMail(MediaProgressBar mediaProgressBar, ImageButton mediaImageButton,int position) {
            this.mediaProgressBar = mediaProgressBar;
            this.mediaImageButton = mediaImageButton;
            this.position = position;
        }

        public MediaProgressBar getMediaProgressBar() {
            return mediaProgressBar;
        }

        public ImageButton getMediaImageButton() {
            return mediaImageButton;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Builds the state to restore after recreation. A voicemail that is playing saves its current
     * playback position and row. Otherwise a playback position still pending from an earlier
     * restore is carried over, but only when it is above 0, so a saved position of 0 is dropped.
     * The row of an earlier restore that is still pending is written only when no playing row
     * was saved.
     */
    public Bundle onSavedInstace() {
        Bundle bundle = new Bundle();
        if (previousVoiceMailPlayed != null && previousVoiceMailPlayed.getMediaProgressBar().isPlaying())
        {
            bundle.putInt(BUNDLE_SEEK, previousVoiceMailPlayed.getMediaProgressBar().getPosition());
            bundle.putInt(BUNDLE_LAST_POSITION, previousVoiceMailPlayed.getPosition());
        } else if(oldMediaPlayerPosition > 0) {
            bundle.putInt(BUNDLE_SEEK, oldMediaPlayerPosition);
        }

        if(oldVoiceMailPlayingPosition != -1 && !bundle.containsKey(BUNDLE_LAST_POSITION)) {
            bundle.putInt(BUNDLE_LAST_POSITION, oldVoiceMailPlayingPosition);
        }

        // After saving, rows bound from now on stop passing the resume flag to the player until
        // onRestoreInstance sets it again.
        isViewRestored = false;
        return bundle;
    }

    /**
     * A restore happens only when the bundle holds a seek position. For example, SEEK=4200 with
     * LAST_POSITION=3 sets the two old fields to 4200 and 3 and arms the flag, so row 3 resumes at
     * 4200 when its audio loads. A bundle holding only the row restores nothing.
     */
    public void onRestoreInstance(Bundle bundle) {
        if (bundle != null) {
            Logger.debug(TAG, "onRestoreInstance "+bundle);
            if (bundle.containsKey(BUNDLE_SEEK)) {
                oldMediaPlayerPosition = bundle.getInt(BUNDLE_SEEK, -1);
                // A missing row key gives -1, and then no row matches in onSuccess, so nothing
                // resumes.
                oldVoiceMailPlayingPosition = bundle.getInt(BUNDLE_LAST_POSITION, -1);
                isViewRestored = true;
            }
        }
    }
}
