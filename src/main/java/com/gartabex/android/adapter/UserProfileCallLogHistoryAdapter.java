/*
 * Shows a profile's call history as a RecyclerView list, one row per call log, with an icon,
 * label, timestamp and duration that depend on the call type. For voicemail entries, each bind
 * asks the image loader service for the audio. When that answer arrives, a play button and
 * progress bar are wired to the row. All rows share the previousVoiceMail field, so starting one
 * voicemail stops whichever other row was started last. Because row holders are recycled, each
 * audio callback checks that its holder still shows the call log it was requested for. Only
 * swapCallLogs notifies the list; setCallLogList does not.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.view.MediaProgressBar;
import com.gartabex.data.CallLog;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.npi.GartaBexAPI;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class UserProfileCallLogHistoryAdapter extends RecyclerView.Adapter<UserProfileCallLogHistoryAdapter.CallLogViewHolder> {
	private Context context;
	private LayoutInflater inflater;
	private List<CallLog> callLogsList;
	/**
	 * Bar and button of the row whose playback was started last; null until the first play. Every
	 * row's click listener reads and replaces it.
	 */
	private PreviousVoiceMail previousVoiceMail = null;
	private GartaBexAPI gartaBexAPI;

	public UserProfileCallLogHistoryAdapter(Context context, GartaBexAPI gartaBexAPI) {
		this.context = context;
		this.gartaBexAPI = gartaBexAPI;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list without notifying the RecyclerView, so use it before the adapter is
	 * displayed or follow it with a notify call.
	 */
	public void setCallLogList(List<CallLog> callLogList) {
		this.callLogsList = callLogList;
	}

	/**
	 * Replaces the list and redraws every row, since the old and new lists are not compared.
	 */
	public void swapCallLogs(List<CallLog> callLogList) {
		callLogsList = callLogList;
		notifyDataSetChanged();
	}

	/**
	 * A null list counts as zero rows, so the adapter can be attached before any list is set.
	 */
	public int getItemCount() {
		return callLogsList != null ? callLogsList.size() : 0;
	}

	/**
	 * Unlike getItemCount, this has no null guard, so the list must be set and the index in range.
	 */
	public Object getItem(int i) {
		return callLogsList.get(i);
	}

	/**
	 * Counts the call logs that are selected.
	 *
	 * @return number of selected call logs
	 */
	public int getSelectedCount() {
		// Walks the whole list on each call, and the list must be non-null here.
		int count = 0;
		for (CallLog callLog : callLogsList) {
			if (callLog.isSelected()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The id is just the position, so ids change whenever rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row view itself.
		final View view = inflater.inflate(R.layout.user_profile_call_history_call_list_item, parent, false);

		return new CallLogViewHolder(view);
	}

	@Override
	public void onBindViewHolder(CallLogViewHolder holder, int position) {
		// Reads the theme's inboxTitleRead colour, falling back to the resource colour when the
		// theme does not define it. The TypedArray is recycled at the end of the bind.
		final int[] attrs = new int[]{R.attr.inboxTitleRead};
		final TypedArray ta = context.obtainStyledAttributes(attrs);
		final int textColor = ta.getColor(0, context.getResources().getColor(R.color.next_plus_text_color));

		CallLog callLog = callLogsList.get(position);
		// Assigned before the voicemail request below, because VoiceMailAudioLister copies this
		// field when it is constructed.
		holder.boundCallLog = callLog;
		CallLog.CallType callType = callLog.getCallType();
		// Treated as milliseconds and shown as minutes:seconds. For example, 125000 ms gives 2
		// minutes and 125 − 120 = 5 seconds, shown as "2:05". Minutes are not wrapped into hours,
		// so 3700000 ms shows "61:40".
		long duration = callLog.getDuration();

		// Outgoing and incoming rows share the same styling and differ only in icon and label.
		if (callType == CallLog.CallType.OUTGOING) {
			holder.callTypeIcon.setImageResource(R.drawable.outgoing_call);
			holder.callDetailsTextView.setText(context.getString(R.string.outgoing_call_text));
			holder.callDetailsTextView.setTextColor(textColor);
			holder.callDescriptionFirstSeparator.setVisibility(View.VISIBLE);
			holder.callDescriptionFirstSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
			holder.callDurationTextView.setVisibility(View.VISIBLE);
			holder.callDurationTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
			holder.timeStampTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
		} else if (callType == CallLog.CallType.INCOMING) {
			holder.callTypeIcon.setImageResource(R.drawable.incoming_call);
			holder.callDetailsTextView.setText(context.getString(R.string.incoming_call_text));
			holder.callDetailsTextView.setTextColor(textColor);
			holder.callDescriptionFirstSeparator.setVisibility(View.VISIBLE);
			holder.callDescriptionFirstSeparator.setTextAppearance(context, R.style.calllog_normal_call_description);
			holder.callDurationTextView.setVisibility(View.VISIBLE);
			holder.callDurationTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
			holder.timeStampTextView.setTextAppearance(context, R.style.calllog_normal_call_description);
		} else {
			holder.callTypeIcon.setImageResource(R.drawable.missed_call);
			holder.callDetailsTextView.setText(context.getString(R.string.missed_call_text));
			holder.callDetailsTextView.setTextColor(Color.parseColor("#DD0E0E"));
			holder.callDescriptionFirstSeparator.setVisibility(View.GONE);
			holder.timeStampTextView.setTextAppearance(context, R.style.calllog_missed_call_description);
			holder.callDurationTextView.setVisibility(View.GONE);
			holder.timeStampTextView.setTextAppearance(context, R.style.calllog_missed_call_description);
		}

		// Voicemail replaces the icon picked above and hides the label. The play button's
		// visibility is left as it was until the audio request succeeds.
		if (callLog instanceof VoiceMailCallLog) {
			VoiceMailCallLog voiceMailCallLog = (VoiceMailCallLog) callLog;
			holder.callTypeIcon.setImageResource(R.drawable.ic_voicemail_list_item);
			// A recycled holder's bar may still be playing, so the icon follows the bar's state
			// rather than assuming it is stopped.
			if (!holder.voicemailSeekBar.isPlaying()) {
				holder.voicemailPlayButton.setImageResource(R.drawable.media_player_play_green);
			} else {
				holder.voicemailPlayButton.setImageResource(R.drawable.media_player_pause_green);
			}
			holder.voicemailSeekBar.setClickable(false);
			holder.voicemailSeekBar.setOnTouchListener(null);
			holder.voicemailSeekBar.setTouchDelegate(null);
			holder.callDetailsTextView.setVisibility(View.GONE);
			holder.voicemailSeekBar.setVisibility(View.VISIBLE);
			gartaBexAPI.getImageLoaderService().getVoiceMail(voiceMailCallLog, new VoiceMailAudioLister(holder));
		} else {
			// Restores the views a recycled voicemail row may have changed, and clears the button
			// image.
			holder.callDetailsTextView.setVisibility(View.VISIBLE);
			holder.voicemailSeekBar.setVisibility(View.GONE);
			holder.voicemailPlayButton.setVisibility(View.GONE);
			holder.voicemailPlayButton.setImageDrawable(null);
		}

		holder.timeStampTextView.setText(DateUtil.getChatHistoryDate(context, callLog.getCallTimeStamp()));

		// Call duration
		holder.callDurationTextView.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
		// Returns the TypedArray once the colour has been read; skipping this leaks the
		// styled-attribute buffer.
		ta.recycle();

	}

	/**
	 * Looks up the row's views once. boundCallLog records which log the row shows now, so late
	 * audio callbacks can tell if the row was rebound.
	 */
	public static class CallLogViewHolder extends RecyclerView.ViewHolder {
		private View rootView;
		private TextView callDetailsTextView;
		private ImageView callTypeIcon;
		private TextView timeStampTextView;
		private TextView callDescriptionFirstSeparator;
		private TextView callDurationTextView;
		private MediaProgressBar voicemailSeekBar;
		private ImageButton voicemailPlayButton;
		private CallLog boundCallLog;

		public CallLogViewHolder(View view) {
			super(view);
			rootView = view.findViewById(R.id.root_view);
			callDetailsTextView = (TextView) view.findViewById(R.id.call_details);
			callTypeIcon = (ImageView) view.findViewById(R.id.call_type_icon);
			timeStampTextView = (TextView) view.findViewById(R.id.timestamp_textview);
			callDescriptionFirstSeparator = (TextView) view.findViewById(R.id.call_description_first_separator);
			callDurationTextView = (TextView) view.findViewById(R.id.call_duration_textview);
			voicemailSeekBar = (MediaProgressBar) view.findViewById(R.id.voicemail_play_mediaSeekbar);
			voicemailPlayButton = (ImageButton) view.findViewById(R.id.audio_media_player_imageView);
		}
	}

	/**
	 * If this row's bar is playing, pauses it. Otherwise starts this row, first stopping a
	 * different row that was started last, or restoring progress when it is the same row.
	 */
	private class VoiceMailPlayerButtonClickListener implements View.OnClickListener {
		CallLogViewHolder callLogViewHolder;

		public VoiceMailPlayerButtonClickListener(CallLogViewHolder callLogViewHolder) {
			this.callLogViewHolder = callLogViewHolder;
		}

		public void onClick(View v) {
			if (callLogViewHolder.voicemailSeekBar.isPlaying()) {
				callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play_green);
				callLogViewHolder.voicemailSeekBar.pause();
			} else {
				// Rows are compared through PreviousVoiceMail.equals, which checks the bar and
				// button.
				PreviousVoiceMail currentVoiceMail = new PreviousVoiceMail(callLogViewHolder.voicemailSeekBar, callLogViewHolder.voicemailPlayButton);
				// A different row's bar is stopped and its icon reset before this one plays, so
				// two voicemails never play together from these clicks.
				if((previousVoiceMail != null) && (!previousVoiceMail.equals(currentVoiceMail))) {
					//stop previous message playing and play this one
					previousVoiceMail.getMediaImageButton().setImageResource(R.drawable.media_player_play_green);
					previousVoiceMail.getMediaSeekBar().stop();
				} else if((previousVoiceMail != null) && (previousVoiceMail.equals(currentVoiceMail))) {
					//resume same voice mail
					callLogViewHolder.voicemailSeekBar.setProgress(previousVoiceMail.mediaSeekBar.getProgress());
				}
				callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_pause_green);
				callLogViewHolder.voicemailSeekBar.play();
				// Recorded so the next click on another row can stop this one.
				previousVoiceMail = currentVoiceMail;
			}
		}
	}


	/**
	 * Resets the row's button to the play icon when playback completes, resets or fails; a failure
	 * also shows a toast.
	 */
	private class VoiceMailSeekBarListener implements MediaProgressBar.ProgressBarListener {
		CallLogViewHolder callLogViewHolder;
		public VoiceMailSeekBarListener(CallLogViewHolder callLogViewHolder) {
			this.callLogViewHolder = callLogViewHolder;
		}

		@Override
		public void onCompleted() {
			callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play_green);
		}

		@Override
		public void onReset() {
			callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play_green);
		}

		@Override
		public void onError() {
			Toast.makeText(context, "There was an issue playing this voicemail", Toast.LENGTH_SHORT).show();
			callLogViewHolder.voicemailPlayButton.setImageResource(R.drawable.media_player_play_green);
		}
	}

	/**
	 * Copies the holder's bound log at creation. Both callbacks compare it by reference with the
	 * holder's current log and return early if the holder has since been bound to another row.
	 */
	private class VoiceMailAudioLister implements AudioCallBack {
		private final CallLogViewHolder callLogViewHolder;
		private final CallLog requestedCallLog;

		public VoiceMailAudioLister(CallLogViewHolder callLogViewHolder) {
			this.callLogViewHolder = callLogViewHolder;
			this.requestedCallLog = callLogViewHolder.boundCallLog;
		}

		public void onSuccess(String messageId, String uri) {
			if (callLogViewHolder.boundCallLog != requestedCallLog) {
				return;
			}
			callLogViewHolder.voicemailSeekBar.setVoiceNoteUri(uri, false, 0);
			// The bar is disabled and made non-clickable, so the play button is the only control
			// for playback.
			callLogViewHolder.voicemailSeekBar.setEnabled(false);
			callLogViewHolder.voicemailSeekBar.setClickable(false);
			callLogViewHolder.voicemailPlayButton.setVisibility(View.VISIBLE);
			// New listeners replace any left on these recycled views by an earlier bind.
			callLogViewHolder.voicemailPlayButton.setOnClickListener(new VoiceMailPlayerButtonClickListener(callLogViewHolder));
			callLogViewHolder.voicemailSeekBar.setMediaProgressBarListener(new VoiceMailSeekBarListener(callLogViewHolder));
		}

		public void onFailure() {
			if (callLogViewHolder.boundCallLog != requestedCallLog) {
				return;
			}
			// On failure the whole player is hidden, so the row shows neither bar nor button.
			callLogViewHolder.voicemailSeekBar.setVisibility(View.GONE);
			callLogViewHolder.voicemailPlayButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Pairs the bar and button of one row, so the shared previousVoiceMail can stop or resume that
	 * row later.
	 */
	private class PreviousVoiceMail {
		private MediaProgressBar mediaSeekBar;
		private ImageButton mediaImageButton;

		public PreviousVoiceMail(MediaProgressBar mediaProgressBar, ImageButton mediaImageButton) {
			this.mediaSeekBar = mediaProgressBar;
			this.mediaImageButton = mediaImageButton;
		}

		public MediaProgressBar getMediaSeekBar() {
			return mediaSeekBar;
		}

		public ImageButton getMediaImageButton() {
			return mediaImageButton;
		}

		/**
		 * True only for another PreviousVoiceMail whose two fields are non-null and each equal
		 * this one's fields; null or other types give false.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj != null) {
				if(obj instanceof PreviousVoiceMail) {
					PreviousVoiceMail propertyPreviousVoiceMail = (PreviousVoiceMail) obj;
					if((propertyPreviousVoiceMail.mediaImageButton != null) && (propertyPreviousVoiceMail.mediaSeekBar != null)) {
						return (propertyPreviousVoiceMail.getMediaSeekBar().equals(mediaSeekBar) && propertyPreviousVoiceMail.getMediaImageButton().equals(mediaImageButton));
 					}
				}
			}
			return false;
		}
	}
}
