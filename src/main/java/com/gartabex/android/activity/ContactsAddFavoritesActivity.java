/*
 * Hosts the add-favorites contacts list. Back and the Up button both close it with the slide-close
 * animation pair instead of the default transition.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.ContactsAddFavoritesFragment;

public class ContactsAddFavoritesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_add_favorites);

        addFragmentIfNeeded(R.id.layout_fragment_container, ContactsAddFavoritesFragment.newInstance(), ContactsAddFavoritesFragment.TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here and consumed by returning true, so no parent navigation runs.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
