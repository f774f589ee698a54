package com.gartabex.android.interfaces;

import com.gartabex.android.fragment.GartaBexCustomDialogFragment;

/**
 * Host of the invite message dialog; a positive click carries the edited text.
 */
public interface GartaBexCustomInviteDialogFragmentInterface extends GartaBexCustomDialogFragmentInterface {

    void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, String text);
}
