/*
 * Builds the marketplace home tab from its data-bound layout and wires three buttons. Two open the
 * store screen, one on the buy page and one on the subscription page, and the third opens credit
 * swapping. The fragment keeps no state, so each view creation inflates the layout again and
 * rewires the buttons.
 */
package com.gartabex.android.marketplace;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.activity.CreditSwapActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.databinding.FragmentMarketplaceBinding;

/**
 * Home tab 1: entry points to buying credits, subscribing and swapping credits.
 */
public class MarketplaceFragment extends Fragment {

    public static MarketplaceFragment newInstance() {
        return new MarketplaceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentMarketplaceBinding binding = FragmentMarketplaceBinding.inflate(inflater, container, false);
        // getActivity() is read when the click happens, so it is whatever activity hosts the
        // fragment at that moment.
        binding.marketplaceRefill.setOnClickListener(v -> StoreActivity.startActivity(getActivity(), true, StoreActivity.STORE_BUY));
        binding.marketplaceSubscribe.setOnClickListener(v -> StoreActivity.startActivity(getActivity(), true, StoreActivity.STORE_SUBSCRIBE));
        binding.marketplaceSwap.setOnClickListener(v -> CreditSwapActivity.startActivity(getActivity()));
        return binding.getRoot();
    }
}
