/*
 * Builds a plain AlertDialog from values the factory methods store in the arguments bundle and
 * routes each button press or cancel to a coordinator. The coordinator is the parent fragment when
 * it implements BlockingCustomDialogFragmentInterface, and otherwise the hosting activity. Every
 * callback passes this fragment and the integer id from the arguments, so one coordinator can tell
 * several dialogs apart. A null or empty text is never stored, and onCreateDialog leaves out the
 * matching title, body or button. show commits its transaction with state loss allowed and logs,
 * instead of rethrowing, any IllegalStateException.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.gartabex.android.interfaces.BlockingCustomDialogFragmentInterface;
import com.gartabex.util.Logger;

public class BlockingCustomDialogFragment extends DialogFragment {

    protected static final String DIALOG_ID = "com.gartabex.android.fragment.DIALOG_ID";
    protected static final String DIALOG_TITLE = "title";
    protected static final String DIALOG_BODY = "body";
    protected static final String DIALOG_IS_CANCELABLE = "cancelable";
    protected static final String DIALOG_POSITIVE_BUTTON = "positive";
    protected static final String DIALOG_NEGATIVE_BUTTON = "negative";
    protected static final String DIALOG_NEUTRAL_BUTTON = "neutral";

    /**
     * Assigned in onAttach, before the dialog is built; every listener below calls through it.
     */
    private BlockingCustomDialogFragmentInterface dialogCoordinator;

    private static String TAG = "BlockingCustomDialogFragment";

    /**
     * Each listener reads DIALOG_ID from the arguments at click time, so the bundle set by
     * newInstance must still be attached when a button fires.
     */
    protected DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            dialogCoordinator.onPositiveClicked(BlockingCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    protected DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            dialogCoordinator.onNegativeClicked(BlockingCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    protected DialogInterface.OnClickListener neutralClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            dialogCoordinator.onNeutralClicked(BlockingCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            Logger.debug(TAG, "dialogCoordinator " + dialogCoordinator);
            dialogCoordinator.onCancel(BlockingCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
        }
    };

    /**
     * Creates a new instance of {@link BlockingCustomDialogFragment}.
     *
     * @param id
     * @param title
     * @param body
     * @param positive
     * @param negative
     * @param neutral
     * @param cancelable
     */
    public static BlockingCustomDialogFragment newInstance(final int id, final String title, final String body, final String positive, final String negative, final String neutral, final boolean cancelable) {
        BlockingCustomDialogFragment fragment = new BlockingCustomDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(DIALOG_ID, id);

        // Null or empty texts are skipped rather than stored, while the cancelable flag is always
        // written, so onCreateDialog always finds DIALOG_IS_CANCELABLE.
        if (!TextUtils.isEmpty(title)) {
            arguments.putString(DIALOG_TITLE, title);
        }
        if (!TextUtils.isEmpty(body)) {
            arguments.putString(DIALOG_BODY, body);
        }
        arguments.putBoolean(DIALOG_IS_CANCELABLE, cancelable);
        if (!TextUtils.isEmpty(positive)) {
            arguments.putString(DIALOG_POSITIVE_BUTTON, positive);
        }
        if (!TextUtils.isEmpty(negative)) {
            arguments.putString(DIALOG_NEGATIVE_BUTTON, negative);
        }
        if (!TextUtils.isEmpty(neutral)) {
            arguments.putString(DIALOG_NEUTRAL_BUTTON, neutral);
        }

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Creates a new instance of {@link BlockingCustomDialogFragment}.
     *
     * @param id
     * @param title
     * @param body
     * @param positive
     * @param negative
     * @param cancelable
     */
    public static BlockingCustomDialogFragment newInstance(final int id, final String title, final String body, final String positive, final String negative, final boolean cancelable) {
        // Same as the seven-argument factory without a neutral text, so no DIALOG_NEUTRAL_BUTTON
        // key exists and only positive and negative buttons can appear.
        BlockingCustomDialogFragment fragment = new BlockingCustomDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(DIALOG_ID, id);

        if (!TextUtils.isEmpty(title)) {
            arguments.putString(DIALOG_TITLE, title);
        }
        if (!TextUtils.isEmpty(body)) {
            arguments.putString(DIALOG_BODY, body);
        }
        arguments.putBoolean(DIALOG_IS_CANCELABLE, cancelable);
        if (!TextUtils.isEmpty(positive)) {
            arguments.putString(DIALOG_POSITIVE_BUTTON, positive);
        }
        if (!TextUtils.isEmpty(negative)) {
            arguments.putString(DIALOG_NEGATIVE_BUTTON, negative);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.debug(TAG, "getParentFragment " + getParentFragment());

        // A parent fragment that implements the interface takes precedence. Otherwise an activity
        // is cast directly, so an activity without the interface makes the cast throw
        // ClassCastException. A context that is not an activity reaches the explicit throw.
        if (getParentFragment() instanceof BlockingCustomDialogFragmentInterface) {
            dialogCoordinator = (BlockingCustomDialogFragmentInterface) getParentFragment();
        } else if (context instanceof Activity) {
            dialogCoordinator = (BlockingCustomDialogFragmentInterface) ((Activity) context);
        } else {
            throw new ClassCastException("Parent container must implement BlockingCustomDialogFragmentInterface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each optional part needs both a present key and a non-empty value; with only a title of
        // "Unblock?" stored, just setTitle runs and the dialog has no body or buttons.
        if (getArguments().containsKey(DIALOG_TITLE) && !TextUtils.isEmpty(getArguments().getString(DIALOG_TITLE))) {
            builder.setTitle(getArguments().getString(DIALOG_TITLE));
        }
        if (getArguments().containsKey(DIALOG_BODY) && !TextUtils.isEmpty(getArguments().getString(DIALOG_BODY))) {
            builder.setMessage(getArguments().getString(DIALOG_BODY));
        }
        if (getArguments().containsKey(DIALOG_POSITIVE_BUTTON) && !TextUtils.isEmpty(getArguments().getString(DIALOG_POSITIVE_BUTTON))) {
            builder.setPositiveButton(getArguments().getString(DIALOG_POSITIVE_BUTTON), positiveClickListener);
        }
        if (getArguments().containsKey(DIALOG_NEGATIVE_BUTTON) && !TextUtils.isEmpty(getArguments().getString(DIALOG_NEGATIVE_BUTTON))) {
            builder.setNegativeButton(getArguments().getString(DIALOG_NEGATIVE_BUTTON), negativeClickListener);
        }
        if (getArguments().containsKey(DIALOG_NEUTRAL_BUTTON) && !TextUtils.isEmpty(getArguments().getString(DIALOG_NEUTRAL_BUTTON))) {
            builder.setNeutralButton(getArguments().getString(DIALOG_NEUTRAL_BUTTON), neutralClickListener);
        }

        // The flag goes to both the DialogFragment and the builder. The cancel listener is
        // attached only when the flag is true, so a false value leaves back press and outside
        // touches without effect.
        if (getArguments().containsKey(DIALOG_IS_CANCELABLE)) {
            setCancelable(getArguments().getBoolean(DIALOG_IS_CANCELABLE));
            builder.setCancelable(getArguments().getBoolean(DIALOG_IS_CANCELABLE));

            if (getArguments().getBoolean(DIALOG_IS_CANCELABLE)) {
                builder.setOnCancelListener(cancelListener);
            }
        }
        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Forwards the fragment's own cancel event to the coordinator through the same listener
        // the builder uses.
        cancelListener.onCancel(dialog);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // The dialog is added through its own transaction, and commitAllowingStateLoss lets it be
        // shown even after the host has saved state. An IllegalStateException that still escapes
        // is logged, not thrown to the caller.
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "show exception: " + e);
        }
    }


}
