/*
 * Shows an information screen with two tappable labels, "about" and "licenses", each of which
 * opens a web page whose link is read from the remote config service at tap time. onCreateView
 * inflates the layout, labels and wires the two views, then replaces the host's action bar title
 * with a custom view that navigates up when tapped. The host activity must be both an
 * AppCompatActivity and a BaseActivity, because setActionBar casts to both.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;

public class LearnMoreFragment extends BaseFragment {

    public static final String SUPPORT_EMAIL = "support@mail.example";

    public static LearnMoreFragment newInstance(){
        return new LearnMoreFragment();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is attached by the fragment manager rather
        // than here.
        View view = inflater.inflate(R.layout.fragment_learn_more, null);

        // setText sets the label only when the found view is a TextView, and returns the same view
        // either way so a click listener can be chained onto it.
        View about = setText(view.findViewById(R.id.textview_about), R.string.text_about_gartabex);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is fetched when the label is tapped, not when the view is built, so a
                // config value fetched after creation is still used.
                displayWebPage(R.string.text_about_gartabex, gartaBexAPI.getFirebaseConfigService().getWebLinkAbout());
            }
        });


        View license = setText(view.findViewById(R.id.textview_license), R.string.text_licenses);
        license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayWebPage(R.string.text_licenses, gartaBexAPI.getFirebaseConfigService().getWebLinkLicenses());
            }
        });

        setActionBar();

        return view;
    }

    private View setText(View view, int resId) {
        if (view instanceof TextView) {
            ((TextView) view).setText(resId);
        }
        return view;
    }

    private View setOnClickListener(View view, View.OnClickListener onClickListener) {
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }

        return view;
    }


    /**
     * Needs the fragment to be attached: both casts of getActivity() and the support action bar
     * lookup depend on the host activity.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);

        AppCompatActivity gartaBexMainActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        ((BaseActivity)getActivity()).setHomeButtonVisibility(true, true);

        ActionBar actionbar = gartaBexMainActivity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(gartaBexMainActivity);
        View actionBarView = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionbar.setCustomView(actionBarView, layoutParams);

        TextView mTextTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        mTextTitle.setText(R.string.learn_more_title);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        // Zero elevation removes the action bar shadow on this screen.
        actionbar.setElevation(0);
        mTextTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                // Called right after starting the up navigation so the closing slide animations
                // apply to that transition.
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });

    }
}
