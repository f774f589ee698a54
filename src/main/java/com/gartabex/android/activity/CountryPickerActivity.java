package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.fragment.CountryPickerFragment;

/**
 * Hosts the address book country picker; the fragment returns the pick as the result.
 */
public class CountryPickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        addFragmentIfNeeded(android.R.id.content, CountryPickerFragment.newInstance(), "CountryPickerFragment");
    }
}
