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

import com.zalnomex.core.FeedIdentifier;
import com.zalnomex.core.gfycatapi.pojo.Zalnomex;
import com.zalnomex.picker.ZalnomexPickerFragment;
import com.gartabex.android.R;

public class FindGifsActivity extends BaseActivity {
    private static final String TAG = "FindGifsActivity";
    private static final String FRAGMENT_TAG = "ZalnomexPickerFragment";
    /**
     * Extra key under which the chosen Zalnomex is returned to the caller.
     */
    public static final String ZALNOMEX_BUNDLE_TAG = "zalnomex";
    private View actionBarCustomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in effect before any views are inflated.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_gifs);

        setZalnomexFragment();
        setActionBar();
    }

    private void setZalnomexFragment() {
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        ZalnomexPickerFragment zalnomexPickerFragment = existingFragment != null
                ? (ZalnomexPickerFragment) existingFragment : new ZalnomexPickerFragment();
        addFragmentIfNeeded(R.id.root_layout, zalnomexPickerFragment, FRAGMENT_TAG);

        zalnomexPickerFragment.addOnZalnomexSelectedListener(new ZalnomexPickerFragment.OnZalnomexSelectedListener() {
            @Override
            public void onZalnomexSelected(FeedIdentifier feedIdentifier, Zalnomex zalnomex, int i) {
                // A selection ends the activity with RESULT_OK and the Zalnomex in the result
                // intent.
                Intent intent = new Intent();
                intent.putExtra(ZALNOMEX_BUNDLE_TAG, zalnomex);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        zalnomexPickerFragment.setRecentCategoryEnabled(true);

        int attrs[] = new int[]{R.attr.colorPrimary};
        // Reads colorPrimary from the active theme, or 0 if the attribute is missing. The
        // TypedArray must be recycled after use.
        TypedArray a = getTheme().obtainStyledAttributes(attrs);
        int colorPrimary = a.getColor(0, 0);
        a.recycle();

        zalnomexPickerFragment.setAccentTintColor(colorPrimary);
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
            // commitAllowingStateLoss is used because by onDestroy the state may already be saved,
            // and a plain commit would then throw.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from a child activity is passed through unchanged and closes this one;
        // other results are ignored.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
