/*
 * Shows the user's phone number in a custom, non-cancelable dialog with a later and a send-message
 * button, reusing the base class's coordinator wiring. The static factory stores the dialog id,
 * the number and a selection flag. onCreateDialog then draws a vertical gradient behind the
 * content, formats the number in national form for the title and chooses the body text from the
 * flag. It shows a secondary line only when the database reports a group conversation. The two
 * buttons report to the coordinator found by the inherited onAttach, through the negative and
 * positive callbacks with the stored id.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.Locale;

/**
 * Dialog showing the user's number, with "later" and "send message" buttons
 */
public class GartaBexNptnCustomDialogFragment extends GartaBexCustomDialogFragment {

    private static String TAG = "GartaBexNptnCustomDialogFragment";

    /**
     * Keys carry the class name as a prefix so they stay apart from the base class's keys in the
     * same Bundle.
     */
    private static final String BUNDLE_NPTN_PHONE_NUMBER = GartaBexNptnCustomDialogFragment.class.getSimpleName() + "BUNDLE_NPTN_PHONE_NUMBER";

    private static final String BUNDLE_IS_FIRST_SELECTED = GartaBexNptnCustomDialogFragment.class.getSimpleName() + "BUNDLE_IS_SECOND_SELECTED";

    private LinearLayout gradientBackground;

    /**
     * Unlike the base factories, this stores no body, title, buttons or cancelable flag, so the
     * inherited onCancel never forwards a cancel for this dialog.
     */
    public static GartaBexNptnCustomDialogFragment newInstance(int dialogId, String phone, boolean isFirstNumberSelected) {

        Bundle arguments = new Bundle();
        arguments.putInt(DIALOG_ID, dialogId);
        arguments.putString(BUNDLE_NPTN_PHONE_NUMBER, phone);
        arguments.putBoolean(BUNDLE_IS_FIRST_SELECTED, isFirstNumberSelected);

        GartaBexNptnCustomDialogFragment customDialog = new GartaBexNptnCustomDialogFragment();

        customDialog.setArguments(arguments);

        return customDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        // Delegates entirely; the coordinator lookup (parent fragment first, then activity) is
        // inherited.
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_nptn);

        // Only the dialog's flags are set here; the fragment's own cancelable flag is left
        // unchanged.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The gradient is applied as soon as the layout is set, before the text views are filled.
        this.gradientBackground = (LinearLayout) dialog.findViewById(R.id.gradient_nptn_linearLayout);
        this.setGradientBackground();

        Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(getArguments().getString(BUNDLE_NPTN_PHONE_NUMBER));

        // NATIONAL format drops the country calling code, so the title shows the number as dialled
        // within its own country.
        String nationalNumberFormatted = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

        final TextView titleTextView = (TextView) dialog.findViewById(R.id.nptn_dialog_title);
        // Locale.US keeps placeholder formatting the same on each device; the string resource must
        // contain one placeholder for the number.
        titleTextView.setText(String.format(Locale.US, getResources().getString(R.string.your_number_is), nationalNumberFormatted));

        // True selects the first-selection body text, false the change-confirmation text; both
        // cases write into the same TextView.
        if (getArguments().getBoolean(BUNDLE_IS_FIRST_SELECTED)) {
            final TextView bodyTextView = (TextView) dialog.findViewById(R.id.nptn_dialog_body);
            bodyTextView.setText(R.string.first_seletc_body_tptn_dialog);
        } else {

            final TextView bodyFormattedTextView = (TextView) dialog.findViewById(R.id.nptn_dialog_body);
            bodyFormattedTextView.setText(R.string.change_number_confirmation_success_message_primary);
        }

        GartaBexAPI gartaBexAPI = ((GartaBexApplication) getContext().getApplicationContext()).getGartaBexAPI();

        // With no API or no database wrapper the secondary line is hidden, the same as when no
        // group conversation exists.
        if (gartaBexAPI == null || gartaBexAPI.getDatabaseWrapper() == null) {

            dialog.findViewById(R.id.nptn_dialog_body_secondary).setVisibility(View.GONE);
        } else {

            if (gartaBexAPI.getDatabaseWrapper().isGroupConversationPresent()) {

                dialog.findViewById(R.id.nptn_dialog_body_secondary).setVisibility(View.VISIBLE);
            } else {

                dialog.findViewById(R.id.nptn_dialog_body_secondary).setVisibility(View.GONE);
            }
        }

        // These buttons call the coordinator directly and do not dismiss the dialog, so the
        // coordinator decides whether to close it.
        dialog.findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialogCoordinator.onNegativeClicked(GartaBexNptnCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
            }
        });

        dialog.findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialogCoordinator.onPositiveOrNeutralClicked(GartaBexNptnCustomDialogFragment.this, getArguments().getInt(DIALOG_ID));
            }
        });

        return dialog;
    }

    /**
     * The ShaderFactory rebuilds the gradient whenever the drawable is resized, so it always spans
     * the layout's current height.
     */
    private void setGradientBackground() {

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient runs top to bottom with stops at 0, 0.5 and 1; the last two colours
                // are equal, so the lower half is one solid colour.
                LinearGradient lg = new LinearGradient(0, 0, 0, height,
                        new int[] {
                                Color.parseColor("#000D47A1"),
                                Color.parseColor("#0D47A1"),
                                Color.parseColor("#0D47A1")},
                        new float[] {
                                0, 0.5f, 1},
                        Shader.TileMode.REPEAT);
                return lg;
            }
        };

        // RectShape gives square corners; the drawable becomes the layout's background.
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        gradientBackground.setBackground(p);
    }

    /**
     * Same add-with-state-loss logic as the base show, but errors are logged under this class's
     * tag.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        try {

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {

            Logger.error(TAG, ise);
        }
    }

}
