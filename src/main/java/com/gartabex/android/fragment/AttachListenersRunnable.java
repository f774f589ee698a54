/*
 * Attaches the conversation fragment's scroll and touch listeners to its recycler when run, and
 * does nothing while the recycler field is null.
 */
package com.gartabex.android.fragment;

import com.annimon.stream.Optional;

class AttachListenersRunnable implements Runnable {
    final ConversationFragment conversationFragment;

    AttachListenersRunnable(ConversationFragment conversationFragment) {
        this.conversationFragment = conversationFragment;
    }

    @Override
    public void run() {
        Optional.ofNullable(conversationFragment.conversationRecycler).ifPresent(view -> {
            // addOnScrollListener appends, so each run registers the scroll listener again, while
            // setOnTouchListener replaces the earlier touch listener.
            conversationFragment.conversationRecycler.addOnScrollListener(conversationFragment.conversationOnScrollListener);
            conversationFragment.conversationRecycler.setOnTouchListener(conversationFragment.conversationOnTouchListener);
        });


    }
}
