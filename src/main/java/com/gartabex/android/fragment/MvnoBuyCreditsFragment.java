/*
 * Shows a title-less dialog whose two buttons each report a click to the inherited
 * dialogCoordinator: btn_done as negative and btn_get_credits as positive or neutral. The dialog
 * id passed to newInstance rides along with each report, so the coordinator can tell this dialog
 * apart from others. Showing commits with state loss allowed, and an IllegalStateException is
 * logged rather than thrown.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.gartabex.android.R;
import com.gartabex.util.Logger;

public class MvnoBuyCreditsFragment extends GartaBexCustomDialogFragment {


    /**
     * The id is kept in the arguments bundle, which the framework restores when the fragment is
     * recreated, so both click handlers can read it back later.
     */
    public static MvnoBuyCreditsFragment newInstance(int dialogId) {
        final Bundle args = new Bundle();
        args.putInt("com.gartabex.android.fragment.DIALOG_ID", dialogId);
        final MvnoBuyCreditsFragment fragment = new MvnoBuyCreditsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.fragment_dialog_sell_credits);

        dialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCoordinator.onNegativeClicked(MvnoBuyCreditsFragment.this, getArguments().getInt("com.gartabex.android.fragment.DIALOG_ID"));
            }
        });

        dialog.findViewById(R.id.btn_get_credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCoordinator.onPositiveOrNeutralClicked(MvnoBuyCreditsFragment.this, getArguments().getInt("com.gartabex.android.fragment.DIALOG_ID"));
            }
        });

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Replaces the inherited show without calling it; if the commit throws, the dialog is
        // simply not added.
        try {
            final FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            Logger.error(MvnoBuyCreditsFragment.class.getSimpleName(), ex);
        }
    }
}
