/*
 * Copies the conversation's messages into the message adapter and then refreshes the smart-reply
 * suggestions from the adapter's last messages. When the adapter reports a change and the layout
 * manager's first visible position is 0, it calls scrollConvoToBottom. It reads and changes the
 * shared fields of the conversation fragment directly.
 */
package com.gartabex.android.fragment;

import com.annimon.stream.Optional;

import java.util.ArrayList;

class UpdateMessagesRunnable implements Runnable {
    final ConversationFragment conversationFragment;

    UpdateMessagesRunnable(ConversationFragment conversationFragment) {
        this.conversationFragment = conversationFragment;
    }

    @Override
    public void run() {
        // Nothing happens until both the adapter and the conversation exist, so a run that comes
        // too early is harmless.
        if (conversationFragment.messageAdapter != null && conversationFragment.conversation != null) {
            // A fresh ArrayList hands the adapter its own snapshot, so later changes to the
            // conversation's list do not alter it; the result tells whether anything changed.
            final boolean wasChanged = conversationFragment.messageAdapter.setMessages(new ArrayList<>(conversationFragment.conversation.getMessages()));
            if (wasChanged && conversationFragment.messageLayoutManager.findFirstVisibleItemPosition() == 0) {
                conversationFragment.scrollConvoToBottom();
            }

           // Smart replies update only when the messages changed, both the remote config and the stored
           // setting enable them, and last messages are non-null. They are shown only when
           // setLastMessages reports a change.
           Optional.ofNullable(conversationFragment.messageAdapter.getLastMessages())
                   .filter(list -> wasChanged)
                    .filter(list -> conversationFragment.gartaBexAPI.getFirebaseConfigService().isSmartReplyEnabled())
                   .filter(list -> conversationFragment.gartaBexAPI.getStorage().isSmartReplyEnabled())
                    .ifPresent(list -> {
                        boolean updated = conversationFragment.smartReplyContainerView.setLastMessages(list);
                        if (updated) {
                            conversationFragment.smartReplyContainerView.showSmartReplies();
                        }
                    });
        }
    }
}
