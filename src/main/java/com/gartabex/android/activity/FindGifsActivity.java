/*
 * Hosts a Gfycat picker fragment and returns the chosen GIF to whichever activity started this
 * one. onCreate applies the app theme, reuses the picker already held by the fragment manager
 * under FRAGMENT_TAG or creates one, tints it with the theme's primary colour and then builds the
 * action bar. A selection is put in the result intent under GFYCAT_BUNDLE_TAG with RESULT_OK, and
 * the activity finishes. onDestroy removes the picker from the fragment manager.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.gfycat.core.FeedIdentifier;
import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.gfycat.picker.GfycatPickerFragment;
import com.gartabex.android.R;

public class FindGifsActivity extends BaseActivity {
    private static final String TAG = "FindGifsActivity";
    private static final String FRAGMENT_TAG = "GfycatPickerFragment";
    public static final String GFYCAT_BUNDLE_TAG = "gfycat";
    private View actionBarCustomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views and
        // the colorPrimary lookup below use it.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_gifs);

        setGfycatFragment();
        setActionBar();
    }

    private void setGfycatFragment() {
        // After recreation the fragment manager may still hold the picker, so it is reused under
        // the same tag instead of a second one being added.
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        GfycatPickerFragment gfycatPickerFragment = existingFragment != null
                ? (GfycatPickerFragment) existingFragment : new GfycatPickerFragment();
        addFragmentIfNeeded(R.id.root_layout, gfycatPickerFragment, FRAGMENT_TAG);

        // The listener is attached on every onCreate, to a reused picker as well as to a new one.
        gfycatPickerFragment.addOnGfycatSelectedListener(new GfycatPickerFragment.OnGfycatSelectedListener() {
            @Override
            public void onGfycatSelected(FeedIdentifier feedIdentifier, Gfycat gfycat, int i) {
                Intent intent = new Intent();
                intent.putExtra(GFYCAT_BUNDLE_TAG, gfycat);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        gfycatPickerFragment.setRecentCategoryEnabled(true);

        int attrs[] = new int[]{R.attr.colorPrimary};
        TypedArray a = getTheme().obtainStyledAttributes(attrs);
        // Reads colorPrimary from the current theme, falling back to 0 when the attribute is not
        // set; the TypedArray is recycled as soon as the colour is read.
        int colorPrimary = a.getColor(0, 0);
        a.recycle();

        gfycatPickerFragment.setAccentTintColor(colorPrimary);
    }

    private void setActionBar() {
        setHomeButtonVisibility(true, true);
        final ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBarCustomView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(actionBarCustomView, getString(R.string.gif_title));
        actionBar.setCustomView(actionBarCustomView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBarCustomView.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upIntent = NavUtils.getParentActivityIntent(FindGifsActivity.this);
                NavUtils.navigateUpTo(FindGifsActivity.this, upIntent);
                overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    private void setActionBarTexts(final View actionbarView, final String title) {
        ((TextView) actionbarView.findViewById(R.id.actionbar_title)).setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            // commitAllowingStateLoss is used because by onDestroy the activity state may already
            // be saved, and a plain commit would then throw.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from any activity started from here is passed on unchanged as this
        // activity's result; other results are ignored and the picker stays open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
