/*
 * Shows either email or phone verification in one activity, choosing the fragment from an int
 * extra. startActivity sends only the type, so launches through it reach the phone fragment
 * without a number. A caller that also sets VERIFICATION_ADDRESS_KEY gets that number passed to
 * the fragment.
 */
package com.gartabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.EmailVerificationFragment;
import com.gartabex.android.fragment.PhoneVerificationFragment;

public class VerificationsActivity extends BaseActivity {

    public static final int EMAIL_VERIFICATION = 0, PHONE_VERIFCATION = 1;
    public static final String VERIFICATION_TYPE_KEY = "com.gartabex.android.VERIFICATION_TYPE", VERIFICATION_ADDRESS_KEY = "com.gartabex.android.VERIFICATION_ADDRESS_KEY";


    /**
     * Package.toString() adds a "package " prefix with no separator, giving "package
     * com.gartabex.android.activityFRAGMENT_TAG_EMAIL_VERIFICATION".
     */
    private static final String FRAGMENT_TAG_EMAIL_VERIFICATION = VerificationsActivity.class.getPackage() + "FRAGMENT_TAG_EMAIL_VERIFICATION",
                                FRAGMENT_TAG_PHONE_VERIFICATION = VerificationsActivity.class.getPackage() + "FRAGMENT_TAG_PHONE_VERIFICATION";

    /**
     * Launches with only VERIFICATION_TYPE_KEY set, normally EMAIL_VERIFICATION or
     * PHONE_VERIFCATION.
     */
    public static void startActivity(Context context, int verificationType) {
        Intent intent = new Intent(context, VerificationsActivity.class);
        intent.putExtra(VERIFICATION_TYPE_KEY, verificationType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifications);
        // If the extras lack the type key, getInt returns 0, which is EMAIL_VERIFICATION. Any
        // value other than 0 or 1 matches no case below, so no fragment is added.
        int verificationType = getIntent().getExtras().getInt(VERIFICATION_TYPE_KEY);
        String phoneNumber = getIntent().getStringExtra(VERIFICATION_ADDRESS_KEY);

        switch (verificationType) {
            case EMAIL_VERIFICATION:
                addFragmentIfNeeded(R.id.root_view, EmailVerificationFragment.newInstance(), FRAGMENT_TAG_EMAIL_VERIFICATION);
                break;
            case PHONE_VERIFCATION:

                // An absent or empty number falls back to the no-argument factory.
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    addFragmentIfNeeded(R.id.root_view, PhoneVerificationFragment.newInstance(phoneNumber), FRAGMENT_TAG_PHONE_VERIFICATION);
                } else {
                    addFragmentIfNeeded(R.id.root_view, PhoneVerificationFragment.newInstance(), FRAGMENT_TAG_PHONE_VERIFICATION);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes this activity rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
