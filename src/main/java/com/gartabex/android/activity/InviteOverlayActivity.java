/*
 * Shows a find-friends onboarding overlay with an animated GIF and two ways out: the next button
 * opens InviteFriendsActivity for a result, and the "maybe later" text finishes with
 * RESULT_CANCELED. Both button exits and the return from the invite screen hand back two boolean
 * extras, find-friends status and verification status. Those flags are set from SMS short-code and
 * verification callbacks, which share them through the outer instance. A WAS_MIGRATED extra swaps
 * the header and body texts and the invitation type. onDestroy releases the GIF, the SMS receiver
 * and the verification listener.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.android.interfaces.ShortCodeListener;
import com.gartabex.android.receiver.ShortCodeSmsReceiver;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.user.VerificationService;
import com.gartabex.util.Logger;

import java.io.IOException;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class InviteOverlayActivity extends BaseActivity {

	public static final String TAG = InviteOverlayActivity.class.getSimpleName();
	/**
	 * Result-extra keys; every result Intent built here carries both, filled from the two boolean
	 * fields below.
	 */
	public static final String INTENT_FIND_FRIENDS_STATUS = "com.gartabex.android.INTENT_FIND_FRIENDS_STATUS";
	public static final String INTENT_VERIFICATION_STATUS = "com.gartabex.android.INTENT_VERIFICATION_STATUS";
	/**
	 * Request code for the invite screen; onActivityResult acts only when it sees this value back.
	 */
	public static final int INVITE_FRIENDS_REQUEST_CODE = 1337;
	private FontableTextView maybeLaterTextView;
	private GifImageView inviteImageView;
	private ImageButton nextButton;
    private TextView headerTextView;
    private TextView bodyTextView;
	/**
	 * Shared analytics parameters, holding only screenname=HowItWorks, sent with both the
	 * arrow-tap and later-tap events.
	 */
	private HashMap<String, String> analyticsEventHashMap = new HashMap<String, String>();
	/**
	 * Stays null until registerShortCodeListener runs, and is reset to null on unregister.
	 */
	private ShortCodeSmsReceiver shortCodeReceiver;
	
	/**
	 * Both flags start false and are set to true only from callbacks; nothing here sets them back
	 * to false.
	 */
	private boolean isFindFriendsSuccessful = false;
	private boolean isVerificationSuccesful = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here skips layout and binding, yet onDestroy still runs, so its null check on
		// inviteImageView matters.
		if (isRelogNeeded()) {
			return;
		}

		setContentView(R.layout.invite_activity_overlay);
		analyticsEventHashMap.put("screenname", "HowItWorks");
		
		// Must run before setUpListeners, which calls methods on nextButton and maybeLaterTextView
		// directly.
		bindUiElements();
		
		boolean wasMigrated = false;
		// True only when there is an Intent with extras and the extra is present and true;
		// anything else leaves the layout defaults and "postregistration".
		if (getIntent() != null && getIntent().getExtras() != null &&
				getIntent().getExtras().containsKey("com.android.gartabex.WAS_MIGRATED") &&
				getIntent().getExtras().getBoolean("com.android.gartabex.WAS_MIGRATED")) {
            wasMigrated = true;
        }
		setUpListeners(wasMigrated);

        if (wasMigrated) {
            bodyTextView.setText(getString(R.string.migrated_invite_overlay_body));
            headerTextView.setText(getString(R.string.migrated_invite_overlay_header));
        }

		if (inviteImageView != null) {
			// If the GIF cannot be loaded, the stack trace is printed and the image view keeps
			// whatever the layout gave it.
			try {
				inviteImageView.setImageDrawable(new GifDrawable(this.getResources(), R.drawable.ic_landing_1));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The handler is registered before the request is sent, so the sent/check/failure callbacks
	 * reach responseHandler.
	 */
	private void verifyPhone(String phone) {
		gartaBexAPI.getVerificationService().registerVerificationListener(responseHandler);
		gartaBexAPI.getVerificationService().verifyAddress(phone, VerificationService.VerificationType.PHONE, false);
	}

	private void registerShortCodeListener(String phoneNumber) {
		// The listener keeps the phone number so that a code read from a later SMS is confirmed
		// against that same number.
		shortCodeReceiver = new ShortCodeSmsReceiver(new InvitationShortCodeReceiver(phoneNumber));

		// Listens for incoming SMS broadcasts.
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(INVITE_FRIENDS_REQUEST_CODE);
		registerReceiver(shortCodeReceiver, filter);
	}

	private void unregisterShortCodeListener() {
		// Setting the field to null makes a second call (after onFailure, then again in onDestroy)
		// do nothing instead of unregistering twice, which unregisterReceiver would reject.
		if (shortCodeReceiver != null) {
			unregisterReceiver(shortCodeReceiver);
			shortCodeReceiver = null;
		}
	}
	
	private void setUpListeners(final boolean isMigrated) {
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug("FINDFRIEND",
						"maybe later isFindFriendsSuccessful " + isFindFriendsSuccessful + " isVerificationSuccesful "
								+ isVerificationSuccesful);
				gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
						.buildLogEvent("howArrowTap", analyticsEventHashMap);
				
				// Opens the invite screen with INCENTIVIZE false and an invitation type taken from
				// the migration flag captured in onCreate.
				Intent intent = new Intent(getApplicationContext(), InviteFriendsActivity.class);
				intent.putExtra("com.gartabex.android.INCENTIVIZE",
						false);
				intent.putExtra("com.gartabex.android.INVITATION_TYPE",
                        (isMigrated ? "postmigration" : "postregistration"));

				startActivityForResult(intent, INVITE_FRIENDS_REQUEST_CODE);
			}
		});
		
		maybeLaterTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Logger.debug("FINDFRIEND",
						"maybe later isFindFriendsSuccessful " + isFindFriendsSuccessful + " isVerificationSuccesful "
								+ isVerificationSuccesful);
				gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
						.buildLogEvent("howLaterTap", analyticsEventHashMap);
				// Skipping still reports the current flags, so a verification that already
				// succeeded is not lost.
				Intent intent = new Intent();
				intent.putExtra(INTENT_FIND_FRIENDS_STATUS, isFindFriendsSuccessful);
				intent.putExtra(INTENT_VERIFICATION_STATUS, isVerificationSuccesful);
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Any result code from the invite screen, even a cancel, becomes RESULT_OK here with the
		// two flags; the returned data is ignored.
		if (requestCode == INVITE_FRIENDS_REQUEST_CODE) {
			Intent intent = new Intent();
			intent.putExtra(INTENT_FIND_FRIENDS_STATUS, isFindFriendsSuccessful);
			intent.putExtra(INTENT_VERIFICATION_STATUS, isVerificationSuccesful);		
			setResult(Activity.RESULT_OK, intent);
			finish();			
		}
	}

	private void bindUiElements() {
		nextButton = (ImageButton) findViewById(R.id.next_invitation_Button);
		maybeLaterTextView = (FontableTextView) findViewById(R.id.maybe_later_textView);
		headerTextView = (TextView) findViewById(R.id.invite_overlay_header);
		inviteImageView = (GifImageView) findViewById(R.id.invite_overlay_imageView);
		bodyTextView = (TextView) findViewById(R.id.body_message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycling frees the GIF's native buffers; the instanceof check skips views whose
		// drawable was never set to a GIF.
		if (inviteImageView != null && inviteImageView.getDrawable() instanceof GifDrawable) {
			((GifDrawable) inviteImageView.getDrawable()).recycle();
		}
		unregisterShortCodeListener();
		gartaBexAPI.getVerificationService().unRegisterVerificationListeners(responseHandler);
	}


	/**
	 * Adapts short-code SMS events to a phone confirmation call for the stored number.
	 */
	private class InvitationShortCodeReceiver implements ShortCodeListener {
		private final String phoneNumber;

		public InvitationShortCodeReceiver(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		public void onShortCodeReceived(String shortCode) {
			// The find-friends flag is raised as soon as a code arrives, before the confirmation
			// request has any result.
			isFindFriendsSuccessful = true;
			gartaBexAPI.getVerificationService().confirmPhoneVerification(phoneNumber, shortCode);
		}
	}

	VerificationResponseHandler responseHandler = new VerificationResponseHandler() {

		@Override
		protected void onSuccessfulVerificationSent(String sentInfo) {
			Logger.debug("FINDFRIEND", "onSuccessfulVerificationSent " + sentInfo);
			// A sent verification sets only the verification flag; the find-friends flag waits for
			// the check to succeed.
			isVerificationSuccesful = true;
		}

		@Override
		protected void onSuccessfulCheckVerification(VerificationService.VerificationRequest verificationResponse) {
			// A confirmed check sets the find-friends flag and asks the user service to fetch the
			// user again.
			isFindFriendsSuccessful = true;
			Logger.debug("FINDFRIEND", "onSuccessfulCheckVerification " + verificationResponse);
			gartaBexAPI.getUserService().fetchUser("");
		}

		@Override
		protected void onFailure(Object object) {
			// Only VerificationErrorRequest objects are logged; CONFLICT also sends an analytics
			// event with empty parameters, other objects are ignored.
			if(object instanceof VerificationService.VerificationErrorRequest) {
				VerificationService.VerificationErrorRequest verificationObject = (VerificationService.VerificationErrorRequest) object;
				Logger.debug(TAG, "onFailure " + verificationObject);
				if(VerificationService.VerificationErrorRequest.CONFLICT == verificationObject) {
					gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().
							buildLogEvent("friendFinderVerificationNotSent", new HashMap<String, String>());
				}
			}
		}

		@Override
		protected void onFailure(String error) {
			Logger.debug(TAG, "onFailure " + error);
			// A string failure stops listening for the confirmation SMS.
			unregisterShortCodeListener();
		}

	};
}
