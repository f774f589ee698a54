package com.gartabex.android.interfaces;

import com.gartabex.android.fragment.GartaBexCustomDialogFragment;

/**
 * Host of the reCAPTCHA dialog; a positive click carries the token.
 */
public interface GartabexCustomRecaptchaDialogInterface extends GartaBexCustomDialogFragmentInterface {

    void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, String token);
}
