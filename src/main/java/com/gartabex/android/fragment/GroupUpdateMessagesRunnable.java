/*
 * Copies the conversation's messages into the fragment's adapter and acts only when that adapter
 * reported a change. It may then scroll to the bottom and hand the latest messages to the smart
 * reply view. Nothing happens if the adapter or conversation is null.
 */
package com.gartabex.android.fragment;

import com.annimon.stream.Optional;

class GroupUpdateMessagesRunnable implements Runnable {
    final GroupConversationFragment fragment;

    GroupUpdateMessagesRunnable(GroupConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.messageAdapter != null && fragment.conversation != null) {
            boolean wasChanged = fragment.messageAdapter.setMessages(fragment.conversation.getMessages());
            // A change triggers a scroll only while adapter position 0 is the first visible item.
            if (wasChanged && fragment.messageLayoutManager.findFirstVisibleItemPosition() == 0) {
                fragment.scrollConvoToBottom();
            }
            // Offer smart replies only when the messages changed and the feature is enabled both remotely and locally
            Optional.ofNullable(fragment.messageAdapter.getLastMessages()).filter(list -> wasChanged)
                    .filter(list -> fragment.gartaBexAPI.getFirebaseConfigService().isSmartReplyEnabled())
                    .filter(list -> fragment.gartaBexAPI.getStorage().isSmartReplyEnabled()).ifPresent(list -> {
                // The replies are shown only when setLastMessages returns true; otherwise the view
                // is left as it was.
                if (fragment.smartReplyContainerView.setLastMessages(list)) {
                    fragment.smartReplyContainerView.showSmartReplies();
                }
            });
        }
    }
}
