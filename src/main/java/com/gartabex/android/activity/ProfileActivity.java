/*
 * Opens a profile fragment chosen from intent extras, trying a contact key first, then a persona
 * key, then a serialized ContactMethod; the first present one wins and later ones are ignored. An
 * optional flag for an Np conversation is passed to whichever fragment is created. Activity
 * results for request codes 2 and 123459 are routed straight to the persona or contact fragment
 * found by its tag.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.annimon.stream.Optional;
import com.gartabex.android.R;
import com.gartabex.android.fragment.ContactProfileFragment;
import com.gartabex.android.fragment.PersonaProfileFragment;
import com.gartabex.data.ContactMethod;
import com.gartabex.util.Util;

public class ProfileActivity extends BaseActivity {

    /**
     * Extra keys read in onCreate; callers must use these exact strings.
     */
    public static final String INTENT_EXTRA_CONTACT_KEY = "com.gartabex.android.CONTACT_ID";
    public static final String INTENT_EXTRA_PERSONA_KEY = "com.gartabex.android.INTENT_EXTRA_PERSONA_KEY";
    public static final String INTENT_EXTRA_IS_NP_CONVO = "com.gartabex.android.INTENT_EXTRA_IS_NP_CONVO";
    public static final String INTENT_EXTRA_CONTACTMETHOD = "com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();

        super.onCreate(savedInstanceState);
        // The profile fragments bring their own toolbar as the action bar.
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // When isRelogNeeded() returns true, onCreate stops before any layout or fragment is set
        // up.
        if (isRelogNeeded()) {
            return;
        }

        setTitle("");
        setContentView(R.layout.activity_profile);

        // Defaults to false when the flag extra is absent.
        boolean isNpConvo = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_IS_NP_CONVO)) {
                isNpConvo = getIntent().getExtras().getBoolean(INTENT_EXTRA_IS_NP_CONVO);
            }
        }

        String contactkey = getIntent().getStringExtra(INTENT_EXTRA_CONTACT_KEY);
        // A non-empty contact key takes precedence and ends setup here.
        if (!Util.isEmpty(contactkey)) {
            ContactProfileFragment contactProfileFragment = ContactProfileFragment
                    .getInstance(contactkey, isNpConvo);
            addFragmentIfNeeded(R.id.layout_profile_fragment_container, contactProfileFragment, ContactProfileFragment.FRAGMENT_TAG);
            return;
        }

        String personaKey = getIntent().getStringExtra(INTENT_EXTRA_PERSONA_KEY);
        if (!Util.isEmpty(personaKey)) {
            PersonaProfileFragment personaProfileFragment = PersonaProfileFragment
                    .newInstance(personaKey, null, isNpConvo);
            addFragmentIfNeeded(R.id.layout_profile_fragment_container, personaProfileFragment, PersonaProfileFragment.FRAGMENT_TAG);
            return;
        }

        // If none of the three extras is present, no fragment is added and the container stays
        // empty.
        ContactMethod contactMethod = (ContactMethod) getIntent().getSerializableExtra(INTENT_EXTRA_CONTACTMETHOD);
        if (contactMethod != null) {
            PersonaProfileFragment personaProfileFragment = PersonaProfileFragment.newInstance(null, contactMethod, isNpConvo);
            addFragmentIfNeeded(R.id.layout_profile_fragment_container, personaProfileFragment, PersonaProfileFragment.FRAGMENT_TAG);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String fragmentTag = null;
        // Request code 2 maps to the persona fragment and 123459 to the contact fragment; any
        // other code leaves the tag null.
        if (requestCode == 2) {
            fragmentTag = PersonaProfileFragment.FRAGMENT_TAG;
        } else if (requestCode == 123459) {
            fragmentTag = ContactProfileFragment.FRAGMENT_TAG;
        }
        // The result is passed on only when a fragment is found for that tag.
        Optional.ofNullable(getSupportFragmentManager().findFragmentByTag(fragmentTag)).ifPresent(fragment -> fragment.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
