/*
 * Shows a non-cancelable dialog with an editable invite message. The message is prefilled from a
 * string template with the logged-in user's persona name, the app name, and an invite URL given at
 * creation. Button taps and cancellation go to a coordinator together with a fixed dialog id. The
 * coordinator is the parent fragment if it implements the invite interface, else the host
 * activity. The positive tap also hands over the edited text, and setUpGartaBexDialog gives the
 * coordinator the fragment once the view is built.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;

public class InviteInputMessageDialogFragment extends GartaBexCustomDialogFragment {

    /**
     * Sent with every coordinator callback so a coordinator that handles several dialogs can tell
     * this one apart.
     */
    private static final int ID_DIALOG_INVITE_INPUT_MESSAGE = 1;
    private EditText editText;
    private String inviteUrl;

    /**
     * Null until onAttach, which either sets it or throws. The listeners below call it without a
     * null check.
     */
    private GartaBexCustomInviteDialogFragmentInterface dialogCoordinator = null;
    /**
     * Argument key. Keeping the URL in the fragment arguments lets it come back when the fragment
     * is recreated.
     */
    private static String ARG_INVITE_URL = "com.gartabex.android.fragment.ARG_INVITE_URL";

    /**
     * Reads the EditText at tap time, so user edits are included; an emptied field sends an empty
     * string.
     */
    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //The string that contains the user edited invite message on the screen will be
            //notified to the parent, along with the positive clicked action.
            dialogCoordinator.onPositiveOrNeutralClicked(
                    InviteInputMessageDialogFragment.this,
                    ID_DIALOG_INVITE_INPUT_MESSAGE,
                    editText.getText().toString());
        }
    };

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogCoordinator.onNegativeClicked(InviteInputMessageDialogFragment.this,
                    ID_DIALOG_INVITE_INPUT_MESSAGE);
        }
    };

    /**
     * Because the dialog is made non-cancelable below, back presses and outside touches do not
     * reach this listener; it runs only when cancel() is called on the dialog.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialogCoordinator.onCancel(InviteInputMessageDialogFragment.this,
                    ID_DIALOG_INVITE_INPUT_MESSAGE);
        }
    };

    public static InviteInputMessageDialogFragment newInstance(String inviteUrl) {
        InviteInputMessageDialogFragment inviteFragment = new InviteInputMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INVITE_URL, inviteUrl);
        inviteFragment.setArguments(args);
        return inviteFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment is checked first, so a dialog nested in a fragment reports to that
        // fragment even when the activity also implements the interface.
        if (getParentFragment() instanceof GartaBexCustomInviteDialogFragmentInterface) {
            dialogCoordinator = (GartaBexCustomInviteDialogFragmentInterface) getParentFragment();
        } else if (activity instanceof GartaBexCustomInviteDialogFragmentInterface){
            dialogCoordinator = (GartaBexCustomInviteDialogFragmentInterface) activity;
        } else {
            throw new ClassCastException("Parent container must implement GartaBexCustomInviteDialogFragmentInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is assumed non-null, which holds only when the fragment is created
        // through newInstance.
        inviteUrl = getArguments().getString(ARG_INVITE_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_message_dialog_layout, container, false);

        rootView.findViewById(R.id.dialog_invite_positive_button).setOnClickListener(positiveClickListener);
        rootView.findViewById(R.id.dialog_invite_negative_button).setOnClickListener(negativeClickListener);

        editText = (EditText) rootView.findViewById(R.id.invite_values_textView);
        // The display name is preferred. When it is empty, the name becomes first and last name
        // joined by one space, so first "First" and last "Last" give "First Last".
        final String displayName = ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getDisplayName();
        final String personaName = TextUtils.isEmpty(displayName) ?
                ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getFirstName() + " " +
                        ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrentPersona().getLastName() : displayName;

        // The template takes its three values in this order: persona name, app name, invite URL.
        editText.setText(String.format(getResources().getString(R.string.default_invite_message), personaName, getString(R.string.app_name), inviteUrl));

        // Called at the end of onCreateView, after the buttons and the prefilled text are in
        // place.
        dialogCoordinator.setUpGartaBexDialog(this);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bare Dialog is returned; DialogFragment puts the view from onCreateView into it.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg_half_transparent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With back press and outside touches both disabled, the dialog closes only through its
        // buttons and the coordinator.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);

        return dialog;
    }
}
