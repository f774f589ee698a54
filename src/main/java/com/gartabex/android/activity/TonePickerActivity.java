/*
 * Hosts TonePickerFragment. After setAppTheme and super.onCreate, it sets the activity_tone_picker
 * layout and places the fragment in tone_picker_container, using this class's name as the tag.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gartabex.android.R;
import com.gartabex.android.fragment.TonePickerFragment;

public class TonePickerActivity extends BaseActivity {

    private static String TAG = TonePickerActivity.class.getName();

    Fragment tonePickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tone_picker);
        tonePickerFragment = addFragmentIfNeeded(R.id.tone_picker_container, TonePickerFragment.newInstance(), TAG);

    }

}
