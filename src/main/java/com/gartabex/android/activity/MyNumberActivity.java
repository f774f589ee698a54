/*
 * Shows MyNumberFragment in its container, closes on the action bar home button, and passes all
 * activity results to that fragment.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.MyNumberFragment;

public class MyNumberActivity extends BaseActivity {

    private MyNumberFragment myNumberFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // under it.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_number);
        myNumberFragment =  MyNumberFragment.newInstance();
        myNumberFragment = addFragmentIfNeeded(R.id.layout_fragment_container, myNumberFragment, MyNumberFragment.TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home (up) button finishes this activity rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results are forwarded to the fragment for every request code without calling the
        // superclass.
        if (myNumberFragment != null) {
            myNumberFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
