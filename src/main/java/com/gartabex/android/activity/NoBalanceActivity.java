/*
 * Shows the no-balance flow in one container. It starts with an information fragment until storage
 * records that the user has seen it, and with the options fragment after that. The two fragments
 * switch places through the NoBalanceInterface callbacks, each replacing whatever is in the
 * container. Opening the screen also tints the status bar on Lollipop and later and logs a
 * screenView analytics event.
 */
package com.gartabex.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.gartabex.android.R;
import com.gartabex.android.fragment.NoBalanceInfoFragment;
import com.gartabex.android.fragment.NoBalanceOptionsFragment;
import com.gartabex.android.interfaces.NoBalanceInterface;
import com.gartabex.util.Logger;

import java.util.HashMap;

public class NoBalanceActivity extends BaseActivity implements NoBalanceInterface {

    private static String TAG = NoBalanceActivity.class.getSimpleName();
    /**
     * Both fields are reused by each callback; a new transaction is begun for every swap, since a
     * committed transaction cannot be committed again.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.ad_free_status_bar_color));
        }
        setContentView(R.layout.activity_no_balance);


        HashMap<String, String> attrMap = new HashMap<String, String>();
        attrMap.put("screenname", "NoBalanceFlow");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", attrMap);

        fragmentManager = getSupportFragmentManager();
        // Runs only on a fresh start. After recreation, the fragment manager restores the fragment
        // already in the container, and adding again would stack a second one.
        if (savedInstanceState == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            if(!gartaBexAPI.getStorage().hasUserSeenNoBalanceInfo()) {
                fragmentTransaction.add(R.id.no_balance_container, NoBalanceInfoFragment.getInstance(), NoBalanceInfoFragment.TAG);
            } else {
                fragmentTransaction.add(R.id.no_balance_container, NoBalanceOptionsFragment.getInstance(), NoBalanceOptionsFragment.TAG);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState()");
        // Only logs how many fragments the manager holds; nothing extra is saved.
        if(fragmentManager.getFragments() != null){
            Logger.debug(TAG, "onSaveInstanceState fragmentManager.getFragments().size(): " + fragmentManager.getFragments().size());
        }
    }

    @Override
    public void onNoBalanceInformationAccepted() {
        Logger.debug(TAG, "onNoBalanceInformationAccepted()");
        fragmentTransaction = fragmentManager.beginTransaction();
        // Replace removes the info fragment, so the options fragment is the only one in the
        // container.
        fragmentTransaction.replace(R.id.no_balance_container, NoBalanceOptionsFragment.getInstance(), NoBalanceOptionsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onShowNoBalanceInformationPressed() {
        Logger.debug(TAG,"onShowNoBalanceInformationPressed()");
        fragmentTransaction = fragmentManager.beginTransaction();
        // Brings the information fragment back in place of whatever the container holds.
        fragmentTransaction.replace(R.id.no_balance_container, NoBalanceInfoFragment.getInstance(), NoBalanceInfoFragment.TAG);
        fragmentTransaction.commit();
    }
}
