/*
 * Hosts the contact picker for placing a call, built on the add-favorites layout and container.
 * Back and Up both finish with the slide-close animation.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.ContactsMakeCallFragment;

public class ContactsMakeCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        // Reuses the add-favorites layout, so the fragment container id must exist in that layout.
        setContentView(R.layout.activity_contacts_add_favorites);

        addFragmentIfNeeded(R.id.layout_fragment_container, ContactsMakeCallFragment.newInstance(), ContactsMakeCallFragment.TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes directly and returns true, so the default handling does not run.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
