package com.gartabex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.annimon.stream.Optional;
import com.gartabex.android.R;
import com.gartabex.android.fragment.CustomizeNumberFragment;
import com.gartabex.android.fragment.VerifyDialogFragment;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;
import com.gartabex.util.Lambdas;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

/**
 * Hosts the number customization screen and blocks it for users who must verify first but have no
 * verified verification.
 */
public class CustomizeNumberActivity extends BaseActivity {

    public static final int REQUEST_CODE = 123459;
    public static final String INTENT_POST_REG = "com.android.gartabex.POST_REG";

    private Fragment customizeNumberFragment;

    /**
     * Starts this activity for a result
     *
     * @param activity Activity that receives the result.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent homeIntent = new Intent(activity, CustomizeNumberActivity.class);
        activity.startActivityForResult(homeIntent, requestCode);
    }

    /**
     * Starts this activity
     *
     * @param context Context
     */
    public static void startActivity(Context context) {
        Intent homeIntent = new Intent(context, CustomizeNumberActivity.class);
        context.startActivity(homeIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_number);

        // Post-registration mode is on only when the extra is present and true. A missing intent,
        // missing extras or missing key all give false.
        boolean isPostRegistration = getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_POST_REG)
            && getIntent().getExtras().getBoolean(INTENT_POST_REG, false);

        customizeNumberFragment = CustomizeNumberFragment.newInstance(isPostRegistration);
        // The fragment is added before the verification check, so the screen content already
        // exists behind the verify dialog when that dialog appears.
        addFragmentIfNeeded(R.id.layout_fragment_container, customizeNumberFragment, CustomizeNumberFragment.TAG);

        //if this is a unverified tptn user then disallow access to this activity
        Optional.ofNullable(gartaBexAPI)
                .filter($ -> gartaBexAPI.getFirebaseConfigService().isTptnRequiresVerifiedMatchable())
                .map(GartaBexAPI::getUserService)
                .filter(Lambdas::notNull)
                .map(UserService::getLoggedInUser)
                .filter(Lambdas::notNull)
                .filter(user -> notVerified(user.getVerifications()))
                .ifPresent($ -> {
                    // Reached only when the config requires a verified matchable, the API, user
                    // service and logged-in user are all non-null, and no verification is
                    // verified. A null API, user service or user skips the dialog.
                    VerifyDialogFragment fragment = VerifyDialogFragment.newInstance();
                    fragment.show(getSupportFragmentManager(), "tp/VerifyDialogFragment");
                    // The dialog is not cancelable, so back or an outside tap cannot close it. Any
                    // dismissal finishes the activity, whatever boolean the observable emits.
                    fragment.setCancelable(false);
                    fragment.getOnDialogDismissedObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> finish());
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether the user has no associated verifications or all of them are unverified
     * @param verifications list of verifications
     * @return true if none of the verifications is verified
     */
    private boolean notVerified(List<Verification> verifications) {
        // Having no verifications counts as not verified, so a user with a null or empty list is
        // blocked as well.
        if (verifications == null || verifications.isEmpty()) {
            return true;
        }
        for (Verification verification : verifications) {
            if (verification.isVerified()) {
                return false;
            }
        }
        return true; //all not verified
    }
}
