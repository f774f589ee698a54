/*
 * Builds a dialog fragment from arguments packed by the static factories and reports button clicks
 * and cancels to a coordinator. Every newInstance overload funnels into the eight-argument one,
 * which writes the id, body, title, button labels and flags into a Bundle. onCreateDialog later
 * reads only that Bundle, so the dialog can be rebuilt when the framework recreates the fragment.
 * onAttach must run first to pick the coordinator from the parent fragment or the host activity,
 * since each listener and the setup hook dereference it. When the progress flag is set the dialog
 * is a fixed, non-cancelable layout; otherwise an AlertDialog.Builder assembles title, buttons and
 * message.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.util.Logger;

/**
 * Gartabex Alert dialog supporting up to 3 buttons
 */
public class GartaBexCustomDialogFragment extends DialogFragment {

    /**
     * Argument keys. The id is handed back to the coordinator with each click or cancel, so one
     * handler can tell several dialogs apart.
     */
    protected static final String DIALOG_ID = "com.gartabex.android.fragment.DIALOG_ID";

    /**
     * Written only when hideButtons is true; it selects the button-less layout branch in
     * onCreateDialog.
     */
    protected static final String DIALOG_PROGRESSBAR = "com.gartabex.android.fragment.DIALOG_PROGRESSBAR";

    protected static final String DIALOG_TITLE = "title";

    protected static final String DIALOG_BODY = "body";

    protected static final String DIALOG_POSITIVE_BUTTON = "positive";

    protected static final String DIALOG_NEGATIVE_BUTTON = "negative";

    protected static final String DIALOG_NEUTRAL_BUTTON = "neutral";

    /**
     * Holds the value callers pass as canceledOnTouchOutside; onCreateDialog feeds it to
     * setCancelable and uses it to decide whether a cancel listener is attached.
     */
    protected static final String DIALOG_IS_CANCELABLE = "cancelable";

    protected static final String DIALOG_IMAGE_VIEW = "image";

    private static final String TAG = "GartaBexCustomDialogFragment";

    /**
     * Null until onAttach assigns it; the listeners below assume attachment has already happened.
     */
    protected GartaBexCustomDialogFragmentInterface dialogCoordinator;

    /**
     * Registered for both the neutral and the positive button, so the coordinator gets the same
     * callback for either one.
     */
    protected DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            // Bundle.getInt yields 0 for a missing key; each factory in this document stores the
            // id, so the coordinator receives the value the caller passed.
            dialogCoordinator.onPositiveOrNeutralClicked(GartaBexCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    protected DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            dialogCoordinator.onNegativeClicked(GartaBexCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            // Reached from onCancel below, not only from the builder, so it must tolerate being
            // the sole cancel path.
            dialogCoordinator.onCancel(GartaBexCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body) {

        // Defaults: no title, no buttons, no image (-1), cancelable, buttons shown.
        return newInstance(dialogId, body, null, null, null, -1, true, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body, boolean canceledOnTouchOutside) {

        return newInstance(dialogId, body, null, null, null, -1, canceledOnTouchOutside, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body, boolean canceledOnTouchOutside, boolean hideButtons) {

        return newInstance(dialogId, body, null, null, null, -1, canceledOnTouchOutside, hideButtons);
    }

    /**
     * With a title and one label, that label ends up as the neutral button, per the mapping in the
     * full overload.
     */
    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body, String title, String positiveButton) {

        return newInstance(dialogId, body, title, null, positiveButton, -1, true, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId,
                                                           String body,
                                                           String title,
                                                           boolean canceledOnTouchOutside) {

        return newInstance(dialogId, body, title, null, null, -1, canceledOnTouchOutside, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId,
                                                           String body,
                                                           String title,
                                                           String positiveButton,
                                                           boolean canceledOnTouchOutside) {

        return newInstance(dialogId, body, title, null, positiveButton, -1, canceledOnTouchOutside, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body, String title, String neutralButton, String positiveButton) {

        return newInstance(dialogId, body, title, neutralButton, positiveButton, -1, true, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId,
                                                           String body,
                                                           String title,
                                                           String neutralButton,
                                                           String positiveButton,
                                                           boolean canceledOnTouchOutside) {

        return newInstance(dialogId, body, title, neutralButton, positiveButton, -1, canceledOnTouchOutside, false);
    }

    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body, String title, String neutralButton, String positiveButton, int imageViewId) {

        return newInstance(dialogId, body, title, neutralButton, positiveButton, imageViewId, true, false);
    }

    /**
     * Button mapping, traced: (null, "OK") stores OK under the neutral key; ("Cancel", "OK")
     * stores Cancel as the negative and OK as the positive button; ("Cancel", null) stores no
     * button at all.
     */
    public static GartaBexCustomDialogFragment newInstance(int dialogId, String body, String title, String neutralButton, String positiveButton, int imageViewId, boolean canceledOnTouchOutside, boolean hideButtons) {

        GartaBexCustomDialogFragment customDialog = new GartaBexCustomDialogFragment();

        Bundle arguments = new Bundle();

        arguments.putInt(DIALOG_ID, dialogId);
        arguments.putString(DIALOG_BODY, body);
        arguments.putBoolean(DIALOG_IS_CANCELABLE, canceledOnTouchOutside);

        if (title != null) {

            arguments.putString(DIALOG_TITLE, title);
        }

        if (neutralButton == null && positiveButton != null) {

            arguments.putString(DIALOG_NEUTRAL_BUTTON, positiveButton);
        }

        if (neutralButton != null && positiveButton != null) {

            arguments.putString(DIALOG_NEGATIVE_BUTTON, neutralButton);
            arguments.putString(DIALOG_POSITIVE_BUTTON, positiveButton);
        }

        // -1 is the sentinel that each shorter overload passes, so the image key is written only
        // for an explicit id.
        if (imageViewId != -1) {

            arguments.putInt(DIALOG_IMAGE_VIEW, imageViewId);
        }

        // Only true is ever written; an absent key means the normal builder dialog.
        if (hideButtons) {

            arguments.putBoolean(DIALOG_PROGRESSBAR, true);
        }

        // Arguments are attached before the fragment is added anywhere, which setArguments
        // requires.
        customDialog.setArguments(arguments);

        return customDialog;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Logger.debug(TAG, "getParentFragment " + getParentFragment());

        // The parent fragment wins over the activity, so a dialog shown from a child
        // FragmentManager reports to that fragment.
        if (getParentFragment() instanceof GartaBexCustomDialogFragmentInterface) {

            this.dialogCoordinator = (GartaBexCustomDialogFragmentInterface) getParentFragment();
        } else if (activity instanceof GartaBexCustomDialogFragmentInterface) {

            this.dialogCoordinator = (GartaBexCustomDialogFragmentInterface) activity;
        } else {

            // Fails at attach time rather than at the first click with a null coordinator.
            throw new ClassCastException("Parent container must implement GartaBexCustomDialogFragmentInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Progress mode ignores title, buttons and the cancelable argument; the dialog stays up
        // until code dismisses it.
        if (getArguments().containsKey(DIALOG_PROGRESSBAR) && getArguments().getBoolean(DIALOG_PROGRESSBAR)) {

            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_dialog_layout);

            // DialogFragment copies its own cancelable flag onto the dialog, so the fragment flag
            // is cleared as well as the dialog's.
            setCancelable(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // The body TextView keeps its layout-defined state unless there is non-empty text to
            // show.
            if (getArguments().getString(DIALOG_BODY) != null && !TextUtils.isEmpty(getArguments().getString(DIALOG_BODY))) {

                final TextView textView = (TextView) dialog.findViewById(R.id.dialog_body_textView);
                textView.setText(getArguments().getString(DIALOG_BODY));
                textView.setVisibility(View.VISIBLE);
            }

            return dialog;
        } else {

            // Empty or missing strings are skipped, so an absent title leaves the dialog without a
            // title bar.
            if (!TextUtils.isEmpty(getArguments().getString(DIALOG_TITLE))) {

                dialogBuilder.setTitle(getArguments().getString(DIALOG_TITLE));
            }

            // With this class's factories the result is either a single neutral button, a positive
            // plus a negative button, or none.
            if (!TextUtils.isEmpty(getArguments().getString(DIALOG_NEUTRAL_BUTTON))) {

                dialogBuilder.setNeutralButton(getArguments().getString(DIALOG_NEUTRAL_BUTTON), positiveClickListener);
            }

            if (!TextUtils.isEmpty(getArguments().getString(DIALOG_POSITIVE_BUTTON))) {

                dialogBuilder.setPositiveButton(getArguments().getString(DIALOG_POSITIVE_BUTTON), positiveClickListener);
            }

            if (!TextUtils.isEmpty(getArguments().getString(DIALOG_NEGATIVE_BUTTON))) {

                dialogBuilder.setNegativeButton(getArguments().getString(DIALOG_NEGATIVE_BUTTON), negativeClickListener);
            }

            // The factories here always write this key, so this branch normally runs.
            if (getArguments().containsKey(DIALOG_IS_CANCELABLE)) {

                setCancelable(getArguments().getBoolean(DIALOG_IS_CANCELABLE));
                dialogBuilder.setCancelable(getArguments().getBoolean(DIALOG_IS_CANCELABLE));

                // Non-cancelable dialogs get no cancel listener, matching onCancel, which forwards
                // only when the flag is true.
                if (getArguments().getBoolean(DIALOG_IS_CANCELABLE)) {

                    dialogBuilder.setOnCancelListener(cancelListener);
                }
            }

            if (!TextUtils.isEmpty(getArguments().getString(DIALOG_BODY))) {

                dialogBuilder.setMessage(getArguments().getString(DIALOG_BODY));
            }

            return dialogBuilder.create();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // A missing key reads as false, so this forwards only for builder dialogs created with
        // cancelable true; progress dialogs and argument sets lacking the flag are skipped.
        super.onCancel(dialog);

        // DialogFragment takes over the dialog's cancel listener, so it is forwarded from here.
        if (getArguments() != null && !getArguments().getBoolean(DIALOG_PROGRESSBAR) && getArguments().getBoolean(DIALOG_IS_CANCELABLE)) {

            // Reuses cancelListener so the coordinator sees the same callback and dialog id as a
            // builder-level cancel would give.
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without a fragment view onViewCreated never runs, so the hook is called here instead.
        if (getView() == null) {

            dialogCoordinator.setUpGartaBexDialog(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs only when the fragment has a content view; with onActivityCreated's null-view
        // check, the setup hook is called on exactly one of the two paths.
        dialogCoordinator.setUpGartaBexDialog(this);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        try {

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added after the host has saved its state,
            // where a plain commit would throw; the addition may then be lost on restore.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {

            // Other IllegalStateException cases, such as adding an already-added fragment, are
            // only logged and the dialog is not shown.
            Logger.error("GartaBexCustomDialogFragmentInterface", ise);
        }
    }
}
