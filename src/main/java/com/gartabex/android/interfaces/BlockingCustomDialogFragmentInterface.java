/*
 * Callbacks from a BlockingCustomDialogFragment, one for each button plus one for cancel. Each
 * receives the dialog and its dialogId, so one host can serve several dialogs.
 */
package com.gartabex.android.interfaces;

import com.gartabex.android.fragment.BlockingCustomDialogFragment;

/**
 * Host of a BlockingCustomDialogFragment, told of the user's choice.
 */
public interface BlockingCustomDialogFragmentInterface {

    void onPositiveClicked(BlockingCustomDialogFragment dialog, int dialogId);

    void onNegativeClicked(BlockingCustomDialogFragment dialog, int dialogId);

    void onNeutralClicked(BlockingCustomDialogFragment dialog, int dialogId);

    void onCancel(BlockingCustomDialogFragment dialog, int dialogId);
}
