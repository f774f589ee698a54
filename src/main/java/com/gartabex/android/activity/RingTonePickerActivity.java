/*
 * Shows the ring tone picker by placing RingTonePickerFragment in its container. The fragment is
 * tagged with this activity's fully qualified class name, and the activity keeps the fragment
 * returned by addFragmentIfNeeded.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gartabex.android.R;
import com.gartabex.android.fragment.RingTonePickerFragment;

/**
 * The activity responsible to display the ring tone picker.
 */
public class RingTonePickerActivity extends BaseActivity {
    private static String TAG = RingTonePickerActivity.class.getName();

    Fragment ringTonePickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_tone_picker);
        ringTonePickerFragment = addFragmentIfNeeded(R.id.tone_picker_container, RingTonePickerFragment.newInstance(), TAG);
    }

}
