/*
 * Shows notification quick replies as swipeable pages, one per conversation, above a shared
 * message box and send button. Each launching intent is read into fields, checked, and turned into
 * a QuickReply. This happens in onCreate and again in onNewIntent. The new QuickReply goes first
 * in the adapter's list and replaces any earlier entry for the same conversation id.
 * currentConversationId names the conversation a send goes to: it is set from each intent, moved
 * by page selection, and moved again after a send. Sending looks the conversation up, sends by
 * type, marks it read, drops its page, and closes the activity once no pages are left; the dot
 * indicator shows only with two or more pages.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gartabex.android.R;
import com.gartabex.android.fragment.QuickReplyFragment;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.view.CirclePageIndicator;
import com.gartabex.data.Conversation;
import com.gartabex.data.Persona;
import com.gartabex.data.QuickReply;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuickReplyViewPagerActivity extends BaseActivity {

    private static String TAG = QuickReplyViewPagerActivity.class.getSimpleName();

    /**
     * Container of the dot indicator; toggleCirclePageIndicatorVisibility hides it when there are
     * zero or one pages.
     */
    private View mCirclePageIndicatorViewholder;
    private CirclePageIndicator mIndicator;
    private ViewPager viewPager;

    private QuickReplyPagerAdapter quickReplyPagerAdapter;
    private ImageButton sendButton;
    private EditText inputMessage;

    private Persona persona;
    private String conversationId;
    /**
     * Target of the next send. conversationId only holds the id from the latest intent, while this
     * one also follows page swipes and removals.
     */
    private String currentConversationId;
    private String messageId;
    private String conversationTitleText;
    /**
     * Text after the first colon of the notification message; it is left unchanged when a new
     * intent's text is missing, empty or has no colon.
     */
    private String conversationMessageText;
    /**
     * Zero when the intent has no timestamp extra, and buildQuickReplyFragment rejects zero.
     */
    private long messageTimeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate()");

        // Hide ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the screen has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_quick_reply_viewpager);

        // Order matters: fields must be read before buildQuickReplyFragment, views must be bound
        // before the pager and listeners use them, and the adapter must exist before
        // buildQuickReplyFragment adds to it.
        getIntentData(getIntent());
        bindUIElements();
        setUpViewPager();
        setListeners();
        buildQuickReplyFragment();
        // Set even when buildQuickReplyFragment added no page, so a send still looks up this
        // intent's conversation.
        currentConversationId = conversationId;
        Logger.debug(TAG, "onCreate(), currentConversationId: " + currentConversationId);
        toggleCirclePageIndicatorVisibility();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent: " + intent);
        // The running activity is reused: each new intent overwrites the fields, adds or moves its
        // conversation to the first page, and switches the send target to that conversation.
        getIntentData(intent);
        currentConversationId = conversationId;
        Logger.debug(TAG, "onNewIntent(), currentConversationId: " + currentConversationId);
        buildQuickReplyFragment();
        toggleCirclePageIndicatorVisibility();
    }

    private void getIntentData(Intent intent) {
        persona = (Persona) intent.getSerializableExtra(NotificationHandler.PERSONA_INTENT_KEY);
        conversationId = intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY);
        messageId = intent.getStringExtra(NotificationHandler.CONVERSATION_MESSAGE_ID_INTENT_KEY);
        conversationTitleText = intent.getStringExtra(NotificationHandler.CONVERSATION_TITLE_INTENT_KEY);
        String conversationMessageTextPrepended = intent.getStringExtra(NotificationHandler.CONVERSATION_MESSAGE_TEXT_INTENT_KEY);
        // The text is expected as prefix, colon, body, and only the part after the first colon is
        // kept, leading space included. For example "Title: hi: there" yields " hi: there", while
        // "Title:" yields an empty body that buildQuickReplyFragment rejects.
        if (conversationMessageTextPrepended != null && !TextUtils.isEmpty(conversationMessageTextPrepended)) {
            if (conversationMessageTextPrepended.contains(":")) {
                conversationMessageText = conversationMessageTextPrepended.substring(conversationMessageTextPrepended.indexOf(":") + 1);
            }
        }
        messageTimeStamp = intent.getLongExtra(NotificationHandler.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, 0);
    }

    private void bindUIElements() {
        viewPager = (ViewPager) findViewById(R.id.layout_quick_reply_viewpager);
        inputMessage = (EditText) findViewById(R.id.messageInput);
        sendButton = (ImageButton) findViewById(R.id.sendButton);

        mCirclePageIndicatorViewholder = findViewById(R.id.dots_container);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    }

    private void setUpViewPager() {
        quickReplyPagerAdapter = new QuickReplyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(quickReplyPagerAdapter);

        // The page-change listener is attached through the indicator in setListeners rather than
        // directly on viewPager.
        mIndicator.setViewPager(viewPager);
    }

    private void setListeners() {
        inputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // set the send button disabled or enabled state based on the input
                if (s.length() > 0) {
                    sendButton.setImageResource(R.drawable.send_button);
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setImageResource(R.drawable.send_button);
                    // Empty text disables the button, and this also happens when the field is
                    // cleared after a send.
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // set change listener for viewpager so we know current conversationId
        // we need current conversationId to send message to the most recently viewed quick reply
        mIndicator.setOnPageChangeListener(mPageChangeListener);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A send looks up currentConversationId, sends to it, marks it read and removes
                // its page. It then retargets to the page now shown, clears the field, updates the
                // dots, and finishes when no page remains. A null or empty target, or an unknown
                // conversation, sends nothing, yet the field is still cleared.
                Logger.debug(TAG, "sendButton.setOnClickListener conversation Id: " + currentConversationId);
                Conversation conversation = null;
                if (currentConversationId != null && !TextUtils.isEmpty(currentConversationId)) {
                    conversation = gartaBexAPI.getMessageService().findConversationById(currentConversationId);
                }
                if (conversation != null) {
                    // one-on-one conversation
                    if (conversation.getType() == 1) {
                        gartaBexAPI.getMessageService().sendMessage(conversation, inputMessage.getText().toString());
                    }
                    // group conversation
                    if (conversation.getType() == 2) {
                        gartaBexAPI.getMessageService().sendGroupMessage(conversation, inputMessage.getText().toString());
                    }

                    // Runs for every conversation found, so a type other than 1 or 2 is marked
                    // read without any message being sent.
                    markConversationAsRead(conversation);
                }

                // after we send the message, lets remove the quick reply fragment that belongs to this conversation from the ui
                if (currentConversationId != null && !TextUtils.isEmpty(currentConversationId)) {
                    // we need to remove the view from the list now
                    quickReplyPagerAdapter.removeQuickReplyMessageByConversationId(currentConversationId);
                    // the page now shown becomes the target of the next reply
                    int shownIndex = Math.min(viewPager.getCurrentItem(), quickReplyPagerAdapter.quickReplyList.size() - 1);
                    // Example: with three pages, page 2 shown and removed, two entries remain, so
                    // min(2, 1) = 1 picks the last page. With no entries left the index is -1, the
                    // target keeps the removed id, and the activity finishes below.
                    if (shownIndex >= 0 && quickReplyPagerAdapter.quickReplyList.get(shownIndex) != null) {
                        currentConversationId = quickReplyPagerAdapter.quickReplyList.get(shownIndex).getConversationId();
                    }
                }

                // reset input message edit text
                inputMessage.setText("");

                // check to see if we still need to show the circle page indicator
                toggleCirclePageIndicatorVisibility();

                // if no more conversations to display, lets close the activity
                if (quickReplyPagerAdapter.getCount() <= 0) {
                    Logger.debug(TAG, "sendButton.setOnClickListener no conversation found so lets finish activity.");
                    finish();
                }
            }
        });
    }

    /**
     * Moves the send target to the conversation of the page the user swipes to; entries without a
     * conversation id leave the target as it was.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int index) {
            if (quickReplyPagerAdapter != null && quickReplyPagerAdapter.getItem(index) != null &&
                    quickReplyPagerAdapter.quickReplyList != null && quickReplyPagerAdapter.quickReplyList.get(index) != null &&
                    quickReplyPagerAdapter.getItem(index) instanceof QuickReplyFragment) {
                QuickReply quickReply = quickReplyPagerAdapter.quickReplyList.get(index);
                if (quickReply != null && quickReply.getConversationId() != null && !TextUtils.isEmpty(quickReply.getConversationId())) {
                    currentConversationId = quickReply.getConversationId();
                    Logger.debug(TAG, "onPageSelected, currentConversationId: " + currentConversationId);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Counts entries: 0 or 1 hides the dots, and 2 or more shows them. A null adapter or list also
     * shows them.
     */
    private void toggleCirclePageIndicatorVisibility() {
        // check to see if we still need to show the circle page indicator
        if (quickReplyPagerAdapter != null && quickReplyPagerAdapter.quickReplyList != null && quickReplyPagerAdapter.quickReplyList.size() <= 1) {
            mCirclePageIndicatorViewholder.setVisibility(View.GONE);
        } else {
            mCirclePageIndicatorViewholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds quick replies newest first and builds a QuickReplyFragment for each position on
     * demand. Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged
     * makes the pager drop and rebuild its pages, so front insertions and removals show at once.
     */
    private class QuickReplyPagerAdapter extends FragmentStatePagerAdapter {

        private List<QuickReply> quickReplyList = new ArrayList<>();
        /**
         * Records the fragment last built for each position by getItem.
         */
        private SparseArray<Fragment> quickReplyFragments = new SparseArray<>();

        QuickReplyPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            // position must be below getCount; each call builds a new fragment from the entry at
            // that index.
            QuickReplyFragment quickReplyFragment = QuickReplyFragment.newInstance(quickReplyList.get(position));
            // add this fragment so we can get a handle of it later
            quickReplyFragments.put(position, quickReplyFragment);
            return quickReplyFragment;
        }

        @Override
        public int getCount() {
            return quickReplyList.size();
        }

        /**
         * Keeps at most one entry per conversation id, compared ignoring case: all matching
         * entries are removed, then the new one goes to index 0. For example, [B, A] plus a new A
         * becomes [A, B]. conversationId must not be null, since equalsIgnoreCase is called on it.
         */
        public void addQuickReplyMessage(String conversationId, String messageId, String conversationTitle, String conversationMessageText, long messageTimeStamp, Persona persona) {
            if (quickReplyList != null) {
                // only allow one quick reply per conversationId, need to search for it, remove it, and then re-add it so we have the latest one
                if (quickReplyList.size() > 0) {
                    Iterator<QuickReply> iterator = quickReplyList.iterator();
                    while (iterator.hasNext()) {
                        QuickReply quickReply = iterator.next();
                        if (quickReply != null && conversationId.equalsIgnoreCase(quickReply.getConversationId())) {
                            Logger.debug(TAG, "Notification addQuickReplyMessage conversationId: " + conversationId);
                            iterator.remove();
                        }
                    }
                }

                Logger.debug(TAG, "Notification addQuickReplyMessage adding to beginning of list: " + conversationId);
                // add the most recent to the beginning of the list
                quickReplyList.add(0, new QuickReply(conversationId, messageId, conversationTitle, conversationMessageText, messageTimeStamp, persona));

                notifyDataSetChanged();
            }
        }

        /**
         * Removes every entry whose id matches, ignoring case, then refreshes the pager. On an
         * empty list it does nothing and sends no refresh.
         */
        public void removeQuickReplyMessageByConversationId(String conversationId) {
            if (quickReplyList != null && quickReplyList.size() > 0) {
                Iterator<QuickReply> iterator = quickReplyList.iterator();
                while (iterator.hasNext()) {
                    QuickReply quickReply = iterator.next();
                    if (quickReply != null && conversationId.equalsIgnoreCase(quickReply.getConversationId())) {
                        Logger.debug(TAG, "Notification removeQuickReplyMessageByConversationId conversationId: " + conversationId);
                        iterator.remove();
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Clears the entries without notifying the pager; it is called from onDestroy.
         */
        public void reset() {
            if (quickReplyList != null) {
                quickReplyList.clear();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private void buildQuickReplyFragment() {
        // A page is added only when all six intent values are present: non-empty ids, title and
        // body, a persona, and a positive timestamp. Otherwise the intent is ignored without
        // notice, and the list and pager stay as they were.
        if (conversationId != null && !TextUtils.isEmpty(conversationId) &&
                persona != null &&
                conversationTitleText != null && !TextUtils.isEmpty(conversationTitleText) &&
                conversationMessageText != null && !TextUtils.isEmpty(conversationMessageText) &&
                messageTimeStamp > 0 &&
                messageId != null && !TextUtils.isEmpty(messageId)) {
            Logger.debug(TAG, "Notification buildQuickReplyFragment() conversationId: " + conversationId +
                    ", persona: " + persona +
                    ", conversationTitleText: " + conversationTitleText +
                    ", conversationMessageText: " + conversationMessageText +
                    ", messageTimeStamp: " + messageTimeStamp +
                    ", messageId: " + messageId);

            // finally add it to the pager adapter
            quickReplyPagerAdapter.addQuickReplyMessage(conversationId,
                    messageId,
                    conversationTitleText,
                    conversationMessageText,
                    messageTimeStamp,
                    persona);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reset the adapter
        if (quickReplyPagerAdapter != null) {
            quickReplyPagerAdapter.reset();
        }
    }

    private void markConversationAsRead(final Conversation conversation) {
        if (conversation != null) {
            // markConversationsRead takes a list, so the single conversation is wrapped in one;
            // the read state is applied for the logged-in user's current persona.
            ArrayList<Conversation> conversations = new ArrayList<>();
            conversations.add(conversation);

            Logger.debug(TAG, "Marking conversation with conversation id:" + conversationId + " as read. Conversation: " + conversation);
            gartaBexAPI.getMessageService().markConversationsRead(conversations, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
        }
    }
}
