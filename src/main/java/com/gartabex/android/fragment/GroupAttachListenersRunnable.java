/*
 * Runs on demand to attach the fragment's scroll and touch listeners to its conversation recycler,
 * doing nothing if that recycler is null at run time.
 */
package com.gartabex.android.fragment;

import com.annimon.stream.Optional;

class GroupAttachListenersRunnable implements Runnable {
    final GroupConversationFragment fragment;

    GroupAttachListenersRunnable(GroupConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The lambda ignores its argument and reads the fragment's recycler field again, so that
        // field must still be set when the lambda runs.
        Optional.ofNullable(this.fragment.conversationRecycler).ifPresent(view -> {
            fragment.conversationRecycler.addOnScrollListener(fragment.conversationOnScrollListener);
            fragment.conversationRecycler.setOnTouchListener(fragment.conversationOnTouchListener);
        });
    }
}
