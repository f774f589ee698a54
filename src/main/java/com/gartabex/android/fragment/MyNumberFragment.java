/*
 * Shows the logged-in user's TPTN number from the current persona, with buttons to get info, share
 * the number or customize it. onCreateView sets up a custom action bar, inflates the layout and
 * binds views; binding ends the host activity when no user is logged in. The customize option
 * stays visible only while the user's count of number changes is below the per-country maximum.
 * Customizing starts an activity for a result, and a RESULT_OK result finishes the host. Dialog
 * clicks are routed by dialog id, and any id other than the info dialog's goes to the superclass.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.InviteFriendsActivity;
import com.gartabex.data.Balance;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.HashMap;

public class MyNumberFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Passed to the info dialog and matched in both click callbacks to recognise that dialog's
     * clicks.
     */
    private static final int ID_DIALOG_MY_NUMBER_INFO = 1;

    public static String TAG = MyNumberFragment.class.getCanonicalName();
    private static String ANALYTICS_SCREENNAME = "MyNumber";
    /**
     * showDialog, onCreateDialog and dismissDialog must all use this same tag to refer to the info
     * dialog.
     */
    private static final String TAG_DIALOG_MY_NUMBER_INFO = MyNumberFragment.class.getPackage() + "TAG_DIALOG_MY_NUMBER_INFO";
    public static int GET_NUMBER_REQUEST_CODE = 100;

    private TextView textMyNPTN;
    private View optionCustomize;
    private ActionBar actionBar;
    private TextView actionBarTextView;

    private Persona persona;
    private ContactMethod tptnMethod;

    private ImageButton buttonInfo;
    private ImageButton buttonShare;
    private Button buttonCustomizeFree;

    private View myNumberView;

    public static MyNumberFragment newInstance() {
        return new MyNumberFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle args) {
        // setActionBar casts the host to both AppCompatActivity and BaseActivity, so this fragment
        // only works inside an activity that is both.
        setActionBar();
        myNumberView = inflater.inflate(R.layout.fragment_my_number, container, false);

        bindUiElements(myNumberView);
        return myNumberView;
    }

    private void bindUiElements(final View contentView){
        buttonInfo = (ImageButton)contentView.findViewById(R.id.btn_number_info);
        buttonShare = (ImageButton)contentView.findViewById(R.id.btn_share);
        buttonCustomizeFree = (Button)contentView.findViewById(R.id.btn_free);

        textMyNPTN = (TextView)contentView.findViewById(R.id.label_my_nptn);
        optionCustomize = contentView.findViewById(R.id.option_customize);

        buttonInfo.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
        buttonCustomizeFree.setOnClickListener(this);
        textMyNPTN.setOnLongClickListener(this);

        // When logged out the host is finished, but binding still continues and the view is still
        // returned.
        if (gartaBexAPI.getUserService().isLoggedIn() && gartaBexAPI.getUserService().getLoggedInUser() != null) {
            persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
            tptnMethod = getTptnFromPersona();
            // With no TPTN method the label keeps its layout text, and a long press copies
            // nothing.
            if (tptnMethod != null) {
                textMyNPTN.setText(PhoneUtils.formatPhoneNumber(tptnMethod.getAddress()));
            }
        } else {
            getActivity().finish();
        }

        // When logged out this is skipped, so the customize option keeps the visibility set in the
        // layout.
        if (gartaBexAPI.getUserService().isLoggedIn() && gartaBexAPI.getUserService().getLoggedInUser() != null) {
            String country = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
            double numNptnChanges = gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED);
            double maxNptnChanges = gartaBexAPI.getFirebaseConfigService().getMaxNptnChangeForLocale(country);
                // For example, 1 change used with a maximum of 2 shows the option; 2 used with a
                // maximum of 2 hides it.
                if (numNptnChanges < maxNptnChanges) {
                    optionCustomize.setVisibility(View.VISIBLE);
                } else {
                    optionCustomize.setVisibility(View.GONE);
                }
        }
    }

    /**
     * Returns the first TPTN contact method in the persona's list order, or null if there is none;
     * persona must already be set.
     */
    private ContactMethod getTptnFromPersona() {
        for (ContactMethod contactMethod : persona.getContactMethods()) {
            if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)) {
                return contactMethod;
            }
        }

        return null;
    }

    private void setActionBar() {
        this.setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);
        actionBar = activity.getSupportActionBar();
        // Inflated with no parent, so its layout comes from the ActionBar.LayoutParams below:
        // centered vertically and aligned left.
        View view = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionBar.setCustomView(view, layout);
        actionBarTextView = (TextView) view.findViewById(R.id.actionbar_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);
        actionBarTextView.setText(getText(R.string.my_number));
        actionBarTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the title goes up to the parent activity declared for the host.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_free) {
            Logger.debug(TAG, "Starting CustomizeNumberActivity.");
            // Started from the activity with GET_NUMBER_REQUEST_CODE, which onActivityResult
            // checks for.
            getActivity().startActivityForResult(new Intent(getActivity(), CustomizeNumberActivity.class), GET_NUMBER_REQUEST_CODE);
            logAnaLyticEvent("customizeNumberFree");
        } else if (id == R.id.btn_number_info) {
            showDialog(TAG_DIALOG_MY_NUMBER_INFO);
            logAnaLyticEvent("myNumberInfoTapped");
        } else if (id == R.id.btn_share) {
            final Intent inviteFriends = new Intent(getActivity().getApplicationContext(), InviteFriendsActivity.class);
            // These extras match the ones sent by the info dialog's positive handler, so both ways
            // of sharing open the same invite screen.
            inviteFriends.putExtra("com.gartabex.android.INCENTIVIZE", false);
            inviteFriends.putExtra("com.gartabex.android.INVITATION_TYPE", "posttptnacquisition");

            startActivity(inviteFriends);
            logAnaLyticEvent("shareTnTapped");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();
        // Returns true only after a copy, so any other long press is left unconsumed.
        boolean result = false;
        if (id == R.id.label_my_nptn) {
            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && tptnMethod != null) {
                    ClipData clip = ClipData.newPlainText("tptn", tptnMethod.getAddress());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), getResources().getString(R.string.copied_tptn), Toast.LENGTH_SHORT).show();
                    result = true;
                }
            }
        }
        return result;
    }

    private void logAnaLyticEvent(String eventName) {
        // The change count is added only when logged in, in Double.toString form; for example, a
        // count of 1 is sent as "1.0".
        HashMap<String, String> params = new HashMap<String, String>();
        if (gartaBexAPI.getUserService().isLoggedIn()) {
            params.put("numtnchanges", Double.toString(gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED)));
        }

        params.put("screenname", ANALYTICS_SCREENNAME);
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(eventName, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "MyNumberFragment onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Results for other request codes go to the superclass; for this code, any result other
        // than RESULT_OK leaves the screen open.
        if (requestCode == GET_NUMBER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.debug(TAG, "Successfully received a TN now lets finish  MyNumberActivity");
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected DialogFragment onCreateDialog(final String dialogTag) {
        if(TAG_DIALOG_MY_NUMBER_INFO.equals(dialogTag)) {
            // A positive or neutral click on this dialog opens the invite screen, and a negative
            // click only dismisses it (see the callbacks below).
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_MY_NUMBER_INFO, getString(R.string.my_tptn_body_voice_enable), getString(R.string.my_tptn_title), getString(R.string.maybe_later_button), getString(R.string.tell_friend));
        }else {
            return super.onCreateDialog(dialogTag);
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(final GartaBexCustomDialogFragment dialog, final int dialogId) {
        switch (dialogId) {
            case ID_DIALOG_MY_NUMBER_INFO:
                // The dialog is dismissed before the invite screen is launched.
                dismissDialog(TAG_DIALOG_MY_NUMBER_INFO);
                Intent inviteFriends = new Intent(getActivity().getApplicationContext(), InviteFriendsActivity.class);
                inviteFriends.putExtra("com.gartabex.android.INCENTIVIZE", false);
                inviteFriends.putExtra("com.gartabex.android.INVITATION_TYPE", "posttptnacquisition");
                startActivity(inviteFriends);
                break;
            default:
                super.onPositiveOrNeutralClicked(dialog, dialogId);
                break;
        }
    }

    @Override
    public void onNegativeClicked(final GartaBexCustomDialogFragment dialog, final int dialogId) {
        switch (dialogId) {
            case ID_DIALOG_MY_NUMBER_INFO:
                // A negative click on the info dialog only dismisses it and takes no other action.
                dismissDialog(TAG_DIALOG_MY_NUMBER_INFO);
                break;

            default:
                super.onNegativeClicked(dialog, dialogId);
                break;
        }
    }
}
