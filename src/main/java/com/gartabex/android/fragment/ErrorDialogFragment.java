/*
 * Shows an alert with a title and message taken from its arguments and a single OK button. The
 * click goes to the hosting activity if it implements ClickListener, otherwise to the parent
 * fragment if that does, otherwise it is only logged. makeCallback turns the clicked button
 * constant into the matching listener method.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.gartabex.android.R;
import com.gartabex.util.Logger;

public class ErrorDialogFragment extends DialogFragment {
    /**
     * Used only as the log tag for debug messages.
     */
    private static final String TAG = "com.gartabex.android.fragment." + ErrorDialogFragment.class.getSimpleName();
    private static final String ARGS_TITLE   = "com.gartabex.android.fragment.ARGS_TITLE";
    private static final String ARGS_MESSAGE = "com.gartabex.android.fragment.ARGS_MESSAGE";


    /**
     * Hosts implement this to receive the button clicks; only the positive button is added in
     * onCreateDialog.
     */
    protected interface ClickListener {
        public void onPositiveButtonClicked();
        public void onNeutralButtonClicked();
        public void onNegativeButtonClicked();
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        // Title and message are read from the arguments set in newInstance, so the dialog is
        // rebuilt with the same text after recreation.
        builder.setTitle(getArguments().getString(ARGS_TITLE));
        builder.setMessage(getArguments().getString(ARGS_MESSAGE));
        builder.setPositiveButton(R.string.btn_ok, new ClickHandler());
        return builder.create();
    }

    private class ClickHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick( DialogInterface dialog, int which ) {
            FragmentActivity activity = getActivity();

            // The activity is checked before the parent fragment, so if both implement
            // ClickListener only the activity is called.
            if ( activity instanceof ClickListener ) {
                makeCallback( (ClickListener) activity, which );
                return;
            }

            if ( getParentFragment() instanceof ClickListener ) {
                makeCallback( (ClickListener) getParentFragment(), which );
                return;
            }

            Logger.debug( TAG, "BaseFragment.ErrorDialogFragment.ClickListener.onClick(): unknown handler, doing nothing" );
        }
    }

    /**
     * Maps DialogInterface button constants to listener methods; any other value is logged and
     * ignored. With only a positive button set up, in practice only onPositiveButtonClicked is
     * reached.
     */
    private void makeCallback( ClickListener listener, int id ) {
        switch ( id ) {
        case DialogInterface.BUTTON_POSITIVE:
            listener.onPositiveButtonClicked();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            listener.onNegativeButtonClicked();
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            listener.onNeutralButtonClicked();
            break;
        default:
            Logger.debug( TAG, "Unknown button clicked" );
            break;
        }
    }

}
