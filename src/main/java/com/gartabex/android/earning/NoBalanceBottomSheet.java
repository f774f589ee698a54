/*
 * A bottom sheet that hosts a top-up fragment in its own child fragment manager. onViewCreated
 * adds the child only when the container is empty, so a child restored after recreation is kept
 * and not added twice. The add is committed with state loss allowed and then executed at once, so
 * the child is attached before onViewCreated returns.
 */
package com.gartabex.android.earning;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.R;
import com.gartabex.android.fragment.TopUpFragments;

public class NoBalanceBottomSheet extends BottomSheetDialogFragment {
    public static final String TAG ="tp/NoBalanceBottomSheet";

    public static NoBalanceBottomSheet newInstance() {
        return new NoBalanceBottomSheet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_no_balance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a configuration change, the restored child is already in the container, and adding
        // again would stack a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.no_balance_fragment_container) == null) {
            addTopUpFragment();
        }
    }

    private void addTopUpFragment() {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // TopUpFragments.newInstance() is placed in no_balance_fragment_container, the same id
        // checked in onViewCreated.
        fragmentTransaction.add(R.id.no_balance_fragment_container, TopUpFragments.newInstance());
        fragmentTransaction.commitAllowingStateLoss();

        // Executing the pending transaction at once makes the child visible to findFragmentById
        // right away, instead of after the next main-thread pass.
        fragmentManager.executePendingTransactions();
    }
 }
