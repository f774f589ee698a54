/*
 * Shows the no-balance information screen, which has a single accept button. onAttach resolves a
 * NoBalanceInterface callback, trying the parent fragment before the activity, and throws
 * ClassCastException when neither implements it. The button's listener is attached in onResume and
 * removed in onPause, so taps count only while the screen is resumed. Accepting records in storage
 * that the user has seen the information, then notifies the callback.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.NoBalanceInterface;

public class NoBalanceInfoFragment extends BaseFragment implements View.OnClickListener {

    public static String TAG = "NoBalanceInfoFragment";
    private NoBalanceInterface noBalanceInterface;

    private Button acceptButton;

    public static Fragment getInstance() {
        return new NoBalanceInfoFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment is checked first, so when nested it reports to that fragment even if
        // the activity also implements the interface.
        if (getParentFragment() instanceof NoBalanceInterface) {
            noBalanceInterface = (NoBalanceInterface) getParentFragment();
        } else if (activity instanceof NoBalanceInterface) {
            noBalanceInterface = (NoBalanceInterface) activity;
        } else {
            throw new ClassCastException("Parent container must implement NoBalanceInterface");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_balance_info, container, false);
        bindUIElements(view);
        return view;
    }

    private void bindUIElements(View view) {
        acceptButton = (Button)view.findViewById(R.id.accept_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        addListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeListeners();
    }

    private void addListeners() {
        acceptButton.setOnClickListener(this);
    }

    private void removeListeners() {
        acceptButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.accept_button:
                // The seen flag is saved before the callback runs, so whatever the callback does
                // next already sees it set.
                gartaBexAPI.getStorage().setUserSeenNoBalanceInfo(true);
                noBalanceInterface.onNoBalanceInformationAccepted();
                break;
            default:
                break;
        }
    }
}
