package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.GartabexGoWebViewActivity;
import com.gartabex.android.activity.WebActivity;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.view.CallbackScrollView;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * A shared base fragment class for conveniently handling certain common actions
 * or interactions that occur on fragments
 */
public class BaseFragment extends Fragment implements ContactsListener, ErrorDialogFragment.ClickListener, GartaBexCustomDialogFragmentInterface {
    private static final String TAG = "BaseFragment";

    /**
     * Shared by every BaseFragment instance. It rises in onResume and falls in onPause, so it
     * counts the fragments currently resumed. It is only touched from lifecycle callbacks on the
     * main thread.
     */
    private static int fgBaseFragmentCount = 0;

    private static final int REQUEST_CODE = 1000;
    /**
     * Ad placement sizes in dp; canFit converts the widths to pixels.
     */
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int MED_BANNER_WIDTH = 480;

    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int IAB_LEADERBOARD_WIDTH = 800;

    private static final int BANNER_AD_WIDTH = 360;
    private static final int ID_DIALOG_PROGRESS = 1;

    private static final int BANNER_AD_HEIGHT = 50;
    private CompositeDisposable compositeDisposable;

    protected static final String FRAGMENT_TAG_PROGRESS_ONLY = "com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS";
    protected static final String FRAGMENT_TAG_PROGRESS_WITH_TEXT = "com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS_WITH_TEXT";
    protected static final String FRAGMENT_TAG_ERROR = "com.gartabex.android.fragment.FRAGMENT_TAG_ERROR";
    private String currentProgressFragment = null;

    private String progressDialogMessage = null;

    protected GartaBexAPI gartaBexAPI;

    /*
     * #####################################################
     * #################### Placements #####################
     * #####################################################
     */

    int placementWidth = BANNER_AD_WIDTH;
    /**
     * Fallback placement, kept when neither larger size fits the screen width.
     */
    int placementHeight = BANNER_AD_HEIGHT;


    /*
     * Screen name reported to analytics.
     */
    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's application context must be a GartaBexApplication, or this cast throws.
        // The contacts listener registered next is removed in onDestroy.
        gartaBexAPI = ((GartaBexApplication) getActivity().getApplicationContext()).getGartaBexAPI();
        gartaBexAPI.getContactsService().registerContactsListener(this);

        // Reads display metrics through getResources, so it must run while attached; onCreate
        // follows onAttach.
        prepareMillenial();

        if (shouldReportScreenView()) {
            final HashMap<String, String> eventParameters = new HashMap<>();
            eventParameters.put("screenname", getScreenName());
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", eventParameters);
        }
    }


    /**
     * Whether a screen view event should be reported for this fragment
     *
     * @return false for fragments that are excluded from screen view reporting
     */
    private boolean shouldReportScreenView() {
        // Fragments listed here report no screenView event from this base class.
        return !(this instanceof AnimatedLandingPageFragment)
                && !(this instanceof ConversationListFragment)
                && !(this instanceof CallHistoryFragment)
                && !(this instanceof ContactsFragment)
                && !(this instanceof MoreFragment)
                && !(this instanceof TopUpFragments);
    }

	/*
     * #####################################################
	 * ################ Millennial section #################
	 * #####################################################
	 */


    private void prepareMillenial() {
        // first try to fit the sample leaderboard
        if (canFit(IAB_LEADERBOARD_WIDTH)) {
            placementWidth = IAB_LEADERBOARD_WIDTH;
            placementHeight = IAB_LEADERBOARD_HEIGHT;
        }
        // next, try to fit the medium banner
        else if (canFit(MED_BANNER_WIDTH)) {
            placementWidth = MED_BANNER_WIDTH;
            placementHeight = MED_BANNER_HEIGHT;
        }

        // If neither size fits, the 360x50 defaults from the field initializers stay in effect.
        Logger.debug(TAG, "placementWidth " + placementWidth + " placementHeight " + placementHeight);
    }

    /**
     * Tests to see if the screen can fit a particular size advertisement based on its width.
     *
     * @param adWidth the width of the advertisement to test for
     * @return true if the advertisement can fit on the screen width
     */
    protected boolean canFit(final int adWidth) {
        // Converts the dp width to pixels for the current density, truncating. At density 2.0, 800
        // dp needs 1600 px, so a 1440 px wide screen fails the leaderboard, but 480 dp (960 px)
        // fits.
        int widthInDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                adWidth, getResources().getDisplayMetrics());
        return getResources().getDisplayMetrics().widthPixels >= widthInDips;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // load default values from preferences xml file in
        // case this is the first time its been used
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
    }

    /**
     * Checks if the GartaBex user object is gone, in an error state, etc.
     *
     * @return true if the user has not logged in or user info has been lost
     */
    protected boolean isUserMissing() {
        // Besides returning true, this finishes the hosting activity, so callers should stop their
        // work right after a true result.
        if (gartaBexAPI.getUserService().getLoggedInUser() == null) {
            Logger.debug(BaseFragment.class.getName(), "isUserMissing() -- no user available");
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * This method is used for edge cases, because DialogFragment will not show when commitAllowingStateLoss is used
     *
     * @param tag
     */
    public void showDialog(final String tag) {
        try {
            final FragmentManager childFragmentManager = getChildFragmentManager();
            // prevent edge case
            if (childFragmentManager != null) {
                final FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                final FragmentManager fragmentManager = childFragmentManager;
                Fragment prevDialogFragment = null;
                if (fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null) {
                    prevDialogFragment = fragmentManager.findFragmentByTag(tag);
                }
                if (prevDialogFragment != null) {
                    fragmentTransaction.remove(prevDialogFragment);
                }
                // Subclasses supply the dialog for each tag. When null comes back, the transaction
                // still commits but adds no dialog.
                final DialogFragment dialogFragment = onCreateDialog(tag);
                if (dialogFragment != null) {
                    fragmentTransaction.add(dialogFragment, tag);
                }
                // Allows the commit after onSaveInstanceState; a dialog added then may not be
                // restored with the saved state.
                fragmentTransaction.commitAllowingStateLoss();
                // flush fragment
                childFragmentManager.executePendingTransactions();
            }
        } catch (final IllegalStateException ex) {
            // It may happen because Activity.onSaveInstanceState() or Activity.onStop() has already been called
            // and we use commitAllowingStateLoss() here.
            Logger.error(TAG, ex);
        }
    }

    /**
     * This method is used for edge cases, because DialogFragment will not dismiss until it attaches itself
     *
     * @param tag
     */
    public void dismissDialog(String tag) {
        // Does nothing while detached or when tag is null, such as dismissing a progress dialog
        // that was never shown.
        if (getActivity() != null && isAdded() && getChildFragmentManager() != null) {
            // prevent edge case
            if (tag != null) {
                // first get the child fragment object from the Fragment
                final Fragment dialog = getChildFragmentManager().findFragmentByTag(tag);
                // Whatever fragment sits under this tag is cast to DialogFragment, so only dialog
                // fragments may use tags passed here.
                if (null != dialog) {
                    // then dismiss the dialog object
                    ((DialogFragment) dialog).dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returning true marks the settings item handled here, so it is not passed on to
            // super.
            case R.id.menu_settings:

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // Disposes everything passed to addToDisposables. The Optional covers fragments that never
        // added one, since the composite is created lazily.
        Optional.ofNullable(compositeDisposable).ifPresent(CompositeDisposable::dispose);
        super.onDestroy();
        // Pairs with the registration in onCreate, so the listener lives exactly from create to
        // destroy.
        gartaBexAPI.getContactsService().unregisterContactsListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // count base fragments in foreground
        fgBaseFragmentCount--;
        Logger.debug(TAG, " onPause() wants stop presencePolling, fgBaseFragmentCount: " + fgBaseFragmentCount);
        if (needsPresencePolling()) {
            if (fgBaseFragmentCount == 0) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // count base fragments in foreground
        fgBaseFragmentCount++;
        if (needsPresencePolling()) {
            Logger.debug(TAG, " onResume() wants start presencePolling, fgBaseFragmentCount: " + fgBaseFragmentCount);
        }
    }

    @Override
    public void onContactsMatchCompleted() {
        if (needsPresencePolling()) {
            if (fgBaseFragmentCount == 0) {
            }
        }
    }

    /**
     * Used to fade in action bar as the list scrolls
     *
     * @param listField
     * @param fadeOverField
     */
    protected void setFadingActionBarBackground(final ActionBar actionBar, final CallbackScrollView listField, final View fadeOverField) {
        int[] attrs = new int[1];
        attrs[0] = R.attr.fading_actionbar_background;
        TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        // If the theme does not define fading_actionbar_background, the green action bar drawable
        // is used.
        int backgroundResource = typedArray.getResourceId(0, R.drawable.action_bar_background_green);
        final Drawable d = getResources().getDrawable(backgroundResource);
        // The background starts fully transparent; only the scroll listener below raises its
        // alpha.
        d.setAlpha(0);
        actionBar.setBackgroundDrawable(d);

        // Before JELLY_BEAN_MR1, this callback re-sets the background each time the drawable
        // invalidates, so every setAlpha from the scroll listener reaches the action bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.setCallback(new Drawable.Callback() {
                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {

                }

                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {

                }

                @Override
                public void invalidateDrawable(final Drawable who) {
                    actionBar.setBackgroundDrawable(who);
                }
            });
        }

        listField.setOnScrollListener(new CallbackScrollView.OnScrollListener() {
            public void onScrolled(int scrollY) {
                // Fade in the background until the content reaches the action bar.
                if (fadeOverField != null && actionBar != null) {
                    int distance = fadeOverField.getHeight() - actionBar.getHeight();
                    // The scroll offset is clamped to [0, distance] and scaled to 0..255. With a
                    // 400 px header and a 100 px action bar, distance is 300, so scrollY 150 gives
                    // alpha 127, and scrollY 500 or more gives 255. A zero distance yields 0/0f,
                    // which is NaN and casts to 0, so the bar stays transparent.
                    int alpha = (int) ((Math.min(Math.max(scrollY, 0), distance) / (float) distance) * 255);

                    if (d != null) {
                        d.setAlpha(alpha);
                    }
                }
            }
        });

        // The resource id was already copied out, so recycling here is fine; typedArray must not
        // be read after this.
        typedArray.recycle();
    }

    /**
     * Shows an error dialog with OK configured for the error message provided.
     *
     * @param errorTitle
     * @param codeString
     */
    protected void showErrorDialog(final String errorTitle, final String codeString) {
        // At most one error dialog at a time. While one is present, later calls are dropped along
        // with their title and code.
        final Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (null == fragment) {
            final ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(errorTitle, codeString);
            final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(errorDialog, FRAGMENT_TAG_ERROR);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * This method is used for edge cases, because DialogFragment will not dismiss until it attaches itself
     *
     * @param tag
     */
    protected void dismissErrorDialog(String tag) {
        // Looks in this fragment's own fragment manager, where showErrorDialog adds the dialog. A
        // non-dialog fragment under the tag is ignored.
        final Fragment dialog = getFragmentManager().findFragmentByTag(tag);
        if (dialog instanceof DialogFragment) {
            final DialogFragment dialogFragment = (DialogFragment) dialog;
            // dismissAllowingStateLoss() allows dismissing the dialog even after onSaveInstanceState calls
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPositiveButtonClicked() {
        // getFragmentManager is null once this fragment is detached, so a late click does nothing.
        if (getFragmentManager() != null) {
            final Fragment dialog = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
            if (dialog instanceof DialogFragment) {
                final DialogFragment dialogFragment = (DialogFragment) dialog;
                dialogFragment.dismissAllowingStateLoss();
            }
        }
    }
    @Override
    public void onNeutralButtonClicked() {

    }

    @Override
    public void onNegativeButtonClicked() {

    }

    /**
     * Close the current activity with the proper back transition
     *
     * @param activity
     */
    protected void doBackTransition(final Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }

    protected DialogFragment onCreateDialog(String id) {
        // Both progress tags share one dialog; the message is whatever showProgressDialog last
        // stored, possibly null or empty.
        if (FRAGMENT_TAG_PROGRESS_ONLY.equals(id) || FRAGMENT_TAG_PROGRESS_WITH_TEXT.equals(id)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, progressDialogMessage, false, true);
        }
        return null;
    }

    /**
     * Get network state
     *
     * @return bool whether or not the network is connected
     */
    protected boolean getNetworkState()

    {
        // Needs an attached activity; getActivity() is null after detach.
        final ConnectivityManager connectivityManager = (ConnectivityManager) this.getActivity().getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        // The first connected network decides the result.
        for (NetworkInfo anInfo : info) {
            if (anInfo != null && anInfo.isConnected()) {
                Logger.debug(TAG, "isNetworkConnected ? " + anInfo.getTypeName() + " " + anInfo.getSubtypeName() + " detailed " + anInfo.getDetailedState());
                // When the manufacturer string matches, a connected MOBILE network also requires
                // the mobile data setting to be on.
                if (android.os.Build.MANUFACTURER.toLowerCase().contains("Samsung".toLowerCase())) {
                    if (anInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                        return isMobileDataEnabled();
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * @return is network mobile or not
     */
    protected boolean isMobileNetwork() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) this.getActivity().getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        // Only the first connected network is checked; the result tells whether it is TYPE_MOBILE.
        for (NetworkInfo anInfo : info) {
            if (anInfo != null && anInfo.isConnected()) {
                Logger.debug(TAG, "isNetworkConnected ? " + anInfo.getTypeName() + " " + anInfo.getSubtypeName() + " detailed " + anInfo.getDetailedState());
                if ((anInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    protected void showProgressDialog(String message) {
        final String previousProgressFragment = currentProgressFragment;

        // A null or empty message selects the progress-only tag; both tags build the same dialog
        // type in onCreateDialog.
        if (TextUtils.isEmpty(message)) {
            currentProgressFragment = FRAGMENT_TAG_PROGRESS_ONLY;
        } else {
            currentProgressFragment = FRAGMENT_TAG_PROGRESS_WITH_TEXT;
        }
        if (previousProgressFragment != null && !previousProgressFragment.equals(currentProgressFragment)) {
            dismissDialog(previousProgressFragment);
        }
        // Stored before showDialog, because onCreateDialog reads progressDialogMessage while
        // building the dialog.
        progressDialogMessage = message;
        showDialog(currentProgressFragment);
    }

    protected void dismissProgressDialog() {
        // Uses the tag from the last showProgressDialog call. Both fields are then cleared, so a
        // second dismiss does nothing.
        dismissDialog(currentProgressFragment);
        currentProgressFragment = null;
        progressDialogMessage = null;
    }

    protected boolean isMobileDataEnabled() {
        // Reads the hidden "mobile data" setting through reflection
        boolean mobileDataEnabled;
        ConnectivityManager cm = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any failure returns true, so callers treat an unknown setting as enabled. A null
        // ConnectivityManager also ends here, through the NullPointerException it causes.
        try {
            String cmClassName = cm.getClass().getName();
            Class cmClass = Class.forName(cmClassName);
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
            // just assume it is enabled
            Logger.error(TAG, e);
            return Boolean.TRUE;
        }
        return mobileDataEnabled;
    }

    /**
     * Helper method for hiding the keyboard.
     *
     * @param context
     * @param view
     */
    protected static void hideKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Used to handle the url click for opening webpage
     *
     * @param urlToSiteCd
     */
    protected void displayWebPage(final int titleResId, final String urlToSiteCd) {

        final Intent wvIntent = new Intent(getActivity(), WebActivity.class);
        // The title is passed as a string resource id, not as text.
        wvIntent.putExtra(WebActivity.EXTRA_TITLE, titleResId);
        wvIntent.putExtra(WebActivity.EXTRA_WEB_URL, urlToSiteCd);
        startActivity(wvIntent);
    }

    /**
     * Used to handle the url click for opening webpage
     *
     * @param urlToSiteCd
     */
    protected void displayMvnoWebPage(final int mvnoTitleResId, final String urlToSiteCd) {
        Intent goIntent = new Intent(getActivity(), GartabexGoWebViewActivity.class);
        goIntent.putExtra(GartabexGoWebViewActivity.GARTABEX_WEB_URL_TITLE, mvnoTitleResId);
        goIntent.putExtra(GartabexGoWebViewActivity.GARTABEX_WEB_URL, urlToSiteCd);
        startActivity(goIntent);
    }

    /**
     * Used to handle the url click for opening webpage
     *
     * @param urlToSiteCd
     */
    protected void displayWebPageInChrome(final String urlToSiteCd) {
        try {
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToSiteCd));
            // The flag lets the viewer open in its own task. If no activity can handle the URI,
            // the catch below shows a generic toast instead.
            chromeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chromeIntent.setPackage(null);
            startActivity(chromeIntent);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
            final Toast errorToast = Toast.makeText(getActivity(), R.string.error_message_generic, Toast.LENGTH_SHORT);
            // Bottom of the screen, raised 50 px from the edge.
            errorToast.setGravity(Gravity.BOTTOM, 0, 50);
            errorToast.show();
        }
    }

    protected void addToDisposables(Disposable disposable) {
        // Created on first use; onDestroy handles the case where this never ran.
        if (null == compositeDisposable) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    protected boolean needsPresencePolling() {
        //to override
        return false;
    }

    @Override
    public void onPersonasLoaded(List<Persona> _personas) {

    }

    @Override
    public void onContactsLoaded(List<Contact> _contacts) {

    }

    @Override
    public void onContactUpdated(Contact _contact) {

    }

    @Override
    public void onContactsUpdated(List<Contact> _contacts) {

    }

    @Override
    public void onFavoritesUpdated() {

    }

    @Override
    public void onFavoritesContactsLoaded(List<ContactMethod> _contactMethods) {

    }

    @Override
    public void onSearchFinished(Persona _persona, ContactMethod _contactMethod) {

    }

    @Override
    public void onContactMatchCompleted(Contact _contact) {

    }

    @Override
    public void onContactMethodUpdated(ContactMethod _contactMethod) {

    }

    @Override
    public void onFrequentPeopleLoaded(List<ContactMethod> _contactMethods) {

    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment gartabexFragment) {

    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment gartabexFragment, int requestCode) {

    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment gartabexFragment, int requestCode) {

    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment gartabexFragment, int requestCode) {

    }
}
