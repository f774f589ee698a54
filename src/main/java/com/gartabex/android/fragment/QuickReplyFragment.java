/*
 * Shows a single incoming message preview: who sent it, its text, when it arrived and the sender's
 * avatar. A QuickReply is flattened into the fragment's arguments by the factory, read back into
 * fields in onCreate, and written into the views in onCreateView. The avatar first shows a letter
 * drawable built from the title, which is then handed to the image loader as the fallback when a
 * sender persona is present.
 */
package com.gartabex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.Persona;
import com.gartabex.data.QuickReply;
import com.gartabex.util.Logger;

public class QuickReplyFragment extends BaseFragment {
    /**
     * Public keys so other code can build or read the same argument bundle; the persona key holds
     * a Serializable persona.
     */
    public static String PERSONA_BUNDLE_KEY = QuickReplyFragment.class.getSimpleName() + "persona";
    public static String CONVERSATION_ID_BUNDLE_KEY = "CONVERSATION_ID";
    public static String CONVERSATION_MESSAGE_ID_BUNDLE_KEY = "message_id";
    public static String CONVERSATION_TITLE_BUNDLE_KEY = QuickReplyFragment.class.getSimpleName() + "conversation_title";
    public static String CONVERSATION_MESSAGE_TEXT_BUNDLE_KEY = QuickReplyFragment.class.getSimpleName() + "message_text";
    public static String CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY = QuickReplyFragment.class.getSimpleName() + "message_timestamp";
    private static String TAG = "QuickReplyFragment";
    private View viewRoot;
    private ImageView avatarImageView;
    private TextView conversationTitleTextView;
    private TextView conversationMessageTextView;
    private TextView conversationTimeStampTextView;

    private String conversationTitleText;
    private String conversationMessageText;
    private long messageTimeStamp;

    private String conversationId;
    private String messageId;
    private Persona persona;


    /**
     * Android re-creates fragments through this empty constructor, so all state must come from the
     * arguments rather than constructor parameters.
     */
    public QuickReplyFragment() {
    }

    /**
     * Copies every QuickReply field into the arguments, so the fragment can be rebuilt after
     * re-creation without the QuickReply object.
     */
    public static QuickReplyFragment newInstance(QuickReply quickReply) {
        final QuickReplyFragment fragment = new QuickReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString(QuickReplyFragment.CONVERSATION_ID_BUNDLE_KEY, quickReply.getConversationId());
        bundle.putString(QuickReplyFragment.CONVERSATION_MESSAGE_ID_BUNDLE_KEY, quickReply.getMessageId());
        bundle.putSerializable(QuickReplyFragment.PERSONA_BUNDLE_KEY, quickReply.getSenderPersona());
        bundle.putString(QuickReplyFragment.CONVERSATION_TITLE_BUNDLE_KEY, quickReply.getMessageTitle());
        bundle.putString(QuickReplyFragment.CONVERSATION_MESSAGE_TEXT_BUNDLE_KEY, quickReply.getMessageText());
        bundle.putLong(QuickReplyFragment.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, quickReply.getMessageTimeStamp());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments all fields stay null and the timestamp stays 0, so the views are
        // filled with empty text and no time.
        if (getArguments() != null) {
            this.conversationId = getArguments().getString(QuickReplyFragment.CONVERSATION_ID_BUNDLE_KEY);
            this.messageId = getArguments().getString(QuickReplyFragment.CONVERSATION_MESSAGE_ID_BUNDLE_KEY);
            this.persona = (Persona) getArguments().getSerializable(QuickReplyFragment.PERSONA_BUNDLE_KEY);
            this.conversationTitleText = getArguments().getString(QuickReplyFragment.CONVERSATION_TITLE_BUNDLE_KEY);
            this.conversationMessageText = getArguments().getString(QuickReplyFragment.CONVERSATION_MESSAGE_TEXT_BUNDLE_KEY);
            // getLong returns 0 when the key is missing, which insertDataIntoUIElements treats as
            // "no timestamp".
            this.messageTimeStamp = getArguments().getLong(QuickReplyFragment.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewRoot = inflater.inflate(R.layout.fragment_quick_reply, container, false);

        // Views must be bound before the data and avatar steps, which write into them.
        bindUIElements(viewRoot);
        insertDataIntoUIElements();
        loadAvatarImageView();

        return viewRoot;
    }


    private void bindUIElements(View view) {
        avatarImageView = (ImageView) view.findViewById(R.id.contactAvatar);
        conversationTitleTextView = (TextView) view.findViewById(R.id.conversation_title);
        conversationMessageTextView = (TextView) view.findViewById(R.id.conversation_message);
        conversationTimeStampTextView = (TextView) view.findViewById(R.id.conversation_timestamp);
    }

    private void insertDataIntoUIElements() {
        conversationTitleTextView.setText(conversationTitleText);
        conversationMessageTextView.setText(conversationMessageText);

        // Only positive timestamps are shown; 0 or a negative value leaves the time view as the
        // layout set it.
        if (messageTimeStamp > 0) {
            conversationTimeStampTextView.setText(DateUtil.getShortenedDate(getActivity(), messageTimeStamp));
        }

    }

    private void loadAvatarImageView() {
        // The letter drawable is shown straight away and is also passed to the loader, so it
        // remains on screen when no avatar image is loaded.
        final CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(conversationTitleText, getActivity(), true);
        avatarImageView.setImageDrawable(characterDrawable);

        if (this.persona != null){

            Logger.debug(TAG, "QuickReply persona: " + this.persona);

            // The two branches make the same call; the cast makes the Contact form of
            // getAvatarUrls be chosen when the persona is a Contact.
            if (this.persona instanceof Contact) {
                Contact contact = (Contact) this.persona;
                gartaBexAPI.getImageLoaderService()
                        .getAvatar(UIUtils.getAvatarUrls(contact), characterDrawable, avatarImageView,
                                (int) getResources().getDimension(R.dimen.message_list_avatar),
                                (int) getResources().getDimension(R.dimen.message_list_avatar));
            } else {
                gartaBexAPI.getImageLoaderService()
                        .getAvatar(UIUtils.getAvatarUrls(this.persona), characterDrawable, avatarImageView,
                                (int) getResources().getDimension(R.dimen.message_list_avatar),
                                (int) getResources().getDimension(R.dimen.message_list_avatar));
            }
        }


    }

    /**
     * Lets a host tell which conversation this preview belongs to.
     */
    public String getConversationId() {
        return conversationId;
    }

}
