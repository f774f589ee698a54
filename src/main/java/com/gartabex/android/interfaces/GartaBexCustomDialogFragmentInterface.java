/*
 * Callbacks from a GartaBexCustomDialogFragment, each with the dialog and its dialogId. Positive
 * and neutral share one callback, negative and cancel have their own, and setUpGartaBexDialog
 * passes the dialog to the host.
 */
package com.gartabex.android.interfaces;

import com.gartabex.android.fragment.GartaBexCustomDialogFragment;

/**
 * Host of a GartaBexCustomDialogFragment, told of the user's choice.
 */
public interface GartaBexCustomDialogFragmentInterface {

    void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId);

    void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId);

    void onCancel(GartaBexCustomDialogFragment dialog, int dialogId);

    void setUpGartaBexDialog(GartaBexCustomDialogFragment dialog);
}
