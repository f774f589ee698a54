/*
 * Hosts a MoreFragment in R.id.container and relays to it: dialog button and cancel callbacks from
 * GartaBexCustomDialogFragment, and all activity results, are passed straight to that fragment.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.MoreFragment;
import com.gartabex.android.fragment.GartaBexCustomDialogFragment;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.interfaces.MoreFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;

public class MoreActivity extends BaseActivity implements GartaBexCustomDialogFragmentInterface, MoreFragmentInterface,
        ContactListInterface{

    private MoreFragment moreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);

        moreFragment = MoreFragment.newInstance();
        // Keeps the instance returned by addFragmentIfNeeded, so the forwarding methods below call
        // the fragment that helper returns rather than the freshly built one.
        moreFragment = addFragmentIfNeeded(R.id.container, moreFragment, MoreFragment.FRAGMENT_TAG);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int resourceString) {
        moreFragment.onPositiveOrNeutralClicked(fragment, resourceString);
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int resourceString) {
        moreFragment.onNegativeClicked(fragment, resourceString);
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment fragment) {
        moreFragment.setUpGartaBexDialog(fragment);
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment fragment, int resourceString) {
        moreFragment.onCancel(fragment, resourceString);
    }

    /**
     * Both floating action button callbacks do nothing in this activity.
     */
    @Override
    public void hideFloatingActionButton(){}

    @Override
    public void showFloatingActionButton(){}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every result is forwarded regardless of request code; the null check skips forwarding
        // when no fragment has been assigned.
        if (moreFragment != null) {
            moreFragment.onActivityResult(requestCode,resultCode,data);
        }
    }

}
