/*
 * Base for the app's screens. It caches the application's library on first use and is an
 * authentication listener from onCreate to onDestroy. It also reports foreground and background to
 * the library on every resume and pause. The shown subclasses call setAppTheme before
 * super.onCreate and isRelogNeeded right after it, returning early when that redirects. It also
 * offers helpers for adding fragments once, showing dialogs by id, immersive mode and connectivity
 * checks, plus empty callbacks for subclasses to override.
 */
package com.gartabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.fragment.GartaBexCustomDialogFragment;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.AuthenticationListener;

/**
 * Base of the app's screens: holds the library, applies the chosen theme, tracks foreground state
 * and sends the user back to the landing page on logout.
 */
public class BaseActivity extends AppCompatActivity implements AuthenticationListener, GartaBexCustomDialogFragmentInterface {

    /** True while one of the app's screens is resumed (read by the quick-reply service). */
    public static boolean QUICK_REPLY_IS_APP_ACTIVE = false;

    /** Tag of the out-of-credit (HTTP 402) error dialog. */
    protected static final String TAG_DIALOG_ERROR_402 = BaseActivity.class.getSimpleName() + "TAG_DIALOG_ERROR_402";

    /**
     * Filled lazily by api(); every use below checks for null first.
     */
    protected GartaBexAPI gartaBexAPI;

    /**
     * Read by onLoggedOut to choose the single screen that opens the landing page.
     */
    private boolean resumed;

    /**
     * Asks the application only while the field is null, so the first instance seen is kept for
     * this screen's lifetime.
     */
    private GartaBexAPI api() {
        if (gartaBexAPI == null) {
            gartaBexAPI = ((GartaBexApplication) getApplication()).getGartaBexAPI();
        }
        return gartaBexAPI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, so subclass code that follows super.onCreate finds the
        // field already set.
        api();
        super.onCreate(savedInstanceState);
        if (gartaBexAPI != null) {
            // Unregistered in onDestroy.
            gartaBexAPI.getUserService().registerAuthenticationListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // With two screens, A.onPause sets false and then B.onResume sets true, so the flag ends
        // true while the app stays in front.
        QUICK_REPLY_IS_APP_ACTIVE = true;
        if (gartaBexAPI != null) {
            gartaBexAPI.changedToForeground();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        QUICK_REPLY_IS_APP_ACTIVE = false;
        if (gartaBexAPI != null) {
            gartaBexAPI.changedToBackground();
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the instance cached at creation, the same one this screen registered with.
        if (gartaBexAPI != null) {
            gartaBexAPI.getUserService().unRegisterAuthenticationListener(this);
        }
        super.onDestroy();
    }

    /** Full-screen immersive mode (camera): hides the status and navigation bars. */
    protected void hideSystemUI() {
        // The sticky immersive flag lets a swipe show the bars briefly before they hide again. The
        // layout flags keep content sized as if the bars were absent, so it does not jump.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** Applies the theme stored by the theme picker; call before super.onCreate. */
    public void setAppTheme() {
        // api() is needed here because setAppTheme runs before onCreate's own api() call.
        String theme = api() == null ? "" : gartaBexAPI.getStorage().getCurrentTheme();
        // Used when the stored name matches none of the seven keys, which are compared ignoring
        // case.
        int style = R.style.Theme_GartaBex;
        if (theme.equalsIgnoreCase(getString(R.string.theme_key_eclipse))) {
            style = R.style.Theme_GartaBex_Eclipse;
        } else if (theme.equalsIgnoreCase(getString(R.string.theme_key_daylight))) {
            style = R.style.Theme_GartaBex_Daylight;
        } else if (theme.equalsIgnoreCase(getString(R.string.theme_key_textplus))) {
            style = R.style.Theme_GartaBex_Textplus;
        } else if (theme.equalsIgnoreCase(getString(R.string.theme_key_truconnect))) {
            style = R.style.Theme_GartaBex_Truconnect;
        } else if (theme.equalsIgnoreCase(getString(R.string.theme_key_halloween))) {
            style = R.style.Theme_GartaBex_Halloween;
        } else if (theme.equalsIgnoreCase(getString(R.string.theme_key_winter))) {
            style = R.style.Theme_GartaBex_Winter;
        } else if (theme.equalsIgnoreCase(getString(R.string.theme_key_valentine))) {
            style = R.style.Theme_GartaBex_Valentine;
        }
        setTheme(style);
    }

    public void setHomeButtonVisibility(boolean showHomeAsUp, boolean showTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            actionBar.setHomeButtonEnabled(showHomeAsUp);
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    /** Removes the window content overlay (the shadow drawn under the action bar). */
    protected void setWindowContentOverlayCompat() {
        View content = findViewById(android.R.id.content);
        if (content instanceof FrameLayout) {
            ((FrameLayout) content).setForeground(null);
        }
    }

    /** Sends the user to the splash screen (which routes to login) when nobody is logged in. */
    protected boolean isRelogNeeded() {
        // api() also fills the cached field; a missing API counts the same as a logged-out user.
        if (api() != null && gartaBexAPI.getUserService().isLoggedIn()) {
            return false;
        }
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // Clearing the task leaves no screen behind that would need a login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Returning true tells the caller's onCreate to stop, as it is finishing.
        finish();
        return true;
    }

    public boolean getNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when the service or an active network is missing, or the network is not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Adds the fragment unless one with the tag is already there (after a re-creation). */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T addFragmentIfNeeded(int containerId, T fragment, String tag) {
        // A re-created activity keeps its fragments in the fragment manager, so adding again would
        // duplicate them; the existing one is returned instead.
        Fragment existing = getSupportFragmentManager().findFragmentByTag(tag);
        if (existing != null) {
            return (T) existing;
        }
        // A plain commit, so calling this after state is saved throws IllegalStateException.
        getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag).commit();
        return fragment;
    }

    public void showFragmentDialog(int dialogId) {
        // The dialog id, as text, becomes the fragment tag.
        GartaBexCustomDialogFragment dialog = getDialogById(dialogId);
        if (dialog != null) {
            try {
                dialog.show(getSupportFragmentManager(), String.valueOf(dialogId));
            } catch (IllegalStateException e) {
                // state already saved: the dialog is dropped
            }
        }
    }

    /**
     * Subclasses override this to map ids to dialogs; with the base null, showFragmentDialog shows
     * nothing.
     */
    protected GartaBexCustomDialogFragment getDialogById(int dialogId) {
        return null;
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int dialogId) {
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialogFragment, int dialogId) {
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment dialogFragment, int dialogId) {
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment dialogFragment) {
    }

    /**
     * Empty defaults so subclasses override only the events they handle.
     */
    @Override
    public void onLoginSuccess(User user, boolean isNewUser, boolean hasLoginOccurred) {
    }

    @Override
    public void onLoginFailed(int errorCode, int httpStatusCode) {
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int errorCode, int httpStatusCode) {
    }

    /** The screen in front opens the landing page; every screen closes. */
    @Override
    public void onLoggedOut(User user, int reason) {
        // With screens A in back and B resumed, B opens the landing page and both finish. If none
        // is resumed, every screen finishes and no landing page opens.
        if (resumed) {
            Intent intent = new Intent(this, LandingPageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
