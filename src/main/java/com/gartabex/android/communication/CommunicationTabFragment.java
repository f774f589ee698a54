/*
 * Shows a swipeable pager with a conversation list and, only when calling is enabled, a call
 * history list, and publishes the selected tab index to subscribers. onCreateView builds the pages
 * through setupViewPager and links the tab strip to the pager. It then colors the strip from the
 * stored theme, selects initialTab and pushes that index into a relay. setCurrentTab works before
 * or after the view exists: the index is kept in initialTab and applied when the view is built.
 */
package com.gartabex.android.communication;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.databinding.FragmentCommunicationTabBinding;
import com.gartabex.android.fragment.BaseFragment;
import com.gartabex.android.fragment.CallHistoryFragment;
import com.gartabex.android.fragment.ConversationListFragment;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class CommunicationTabFragment extends BaseFragment {
    /**
     * These values match pager positions because setupViewPager adds messages first and call
     * history second. With calling disabled only position 0 exists.
     */
    public static final int MESSAGES = 0;
    public static final int CALL_HISTORY = 1;
    private int initialTab = 0;

    private ViewPager communicationViewPager;

    /**
     * A BehaviorRelay replays the latest index to each new subscriber and never completes or
     * errors, so late subscribers still learn the current tab.
     */
    private BehaviorRelay<Integer> tabSelectedObservable = BehaviorRelay.create();

    public static CommunicationTabFragment newInstance() {
        return new CommunicationTabFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentCommunicationTabBinding binding = FragmentCommunicationTabBinding.inflate(inflater, container, false);

        communicationViewPager = binding.communicationViewPager;
        setupViewPager(communicationViewPager);
        TabLayout communicationTab = binding.communicationTabs;
        communicationTab.setupWithViewPager(communicationViewPager);
        // With calling disabled the pager holds a single page, so the strip is hidden instead of
        // showing one lone tab.
        if (!GartaBexApplication.isCallingEnabled) {
            communicationTab.setVisibility(View.GONE);
        }

        setupTabTheme(communicationTab);

        communicationViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fires for user swipes and for programmatic setCurrentItem calls that change the
                // page.
                tabSelectedObservable.accept(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The listener is already attached, so selecting a page other than 0 may emit here too.
        // The explicit accept below guarantees an emission when initialTab is 0 and no page change
        // occurs.
        communicationViewPager.setCurrentItem(initialTab);
        tabSelectedObservable.accept(initialTab);

        return binding.getRoot();
    }

    /**
     * Compares the stored theme name case-insensitively against each theme key; the first match
     * wins, and any unknown theme falls to the last branch. The indicator color doubles as the
     * selected text color, so the active label matches its underline.
     */
    private void setupTabTheme(TabLayout communicationTab) {
        int selectedIndicatorColor;
        int textColorId;
        final String currentTheme = gartaBexAPI.getStorage().getCurrentTheme();
        if(currentTheme.equalsIgnoreCase(getString(R.string.theme_key_eclipse))) {
            textColorId = R.color.black_segment_control;
            selectedIndicatorColor = android.R.color.white;
        } else if (currentTheme.equalsIgnoreCase(getString(R.string.theme_key_truconnect))){
            textColorId = R.color.truconnect_theme_secondary_color;
            selectedIndicatorColor = R.color.truconnect_theme_primary_color;
        } else if (currentTheme.equalsIgnoreCase(getString(R.string.theme_key_textplus))){
            textColorId = R.color.classic_actionbar_color;
            selectedIndicatorColor = android.R.color.white;
        } else if (currentTheme.equalsIgnoreCase(getString(R.string.theme_key_halloween))) {
            textColorId = R.color.black_segment_control;
            selectedIndicatorColor = R.color.halloween_actionbar_color;
        } else if(currentTheme.equalsIgnoreCase(getString(R.string.theme_key_winter))) {
            textColorId = R.color.winter_theme_primary_light;
            selectedIndicatorColor = R.color.winter_theme_primary_dark;
        } else if (currentTheme.equalsIgnoreCase(getString(R.string.theme_key_valentine))) {
            textColorId = R.color.valentine_red_disabled;
            selectedIndicatorColor = R.color.valentine_theme_primary_dark;
        } else {
            textColorId = R.color.classic_button_disabled_black;
            selectedIndicatorColor = R.color.radio_button_selected_color;
        }
        // Resolves resource IDs to color ints; getContext needs the fragment to be attached.
        int colorPrimary = ContextCompat.getColor(getContext(), selectedIndicatorColor);
        communicationTab.setSelectedTabIndicatorColor(colorPrimary);
        communicationTab.setTabTextColors(ContextCompat.getColor(getContext(), textColorId), colorPrimary);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        CommunicationPagerAdapter pagerAdapter = new CommunicationPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(getString(R.string.toolbar_messages), ConversationListFragment.newInstance());

        if (GartaBexApplication.isCallingEnabled) {
            pagerAdapter.addFragment(getString(R.string.toolbar_calls), CallHistoryFragment.newInstance());
        }

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Both branches store the index, so a later onCreateView, for example after the view is
     * recreated, reopens on the same tab.
     */
    public void setCurrentTab(int index) {
        if (communicationViewPager != null) {
            initialTab = index;
            communicationViewPager.setCurrentItem(index);
        } else {
            initialTab = index;
        }
    }

    /**
     * Before the view exists this reports 0 (messages) rather than initialTab.
     */
    public int getCurrentTab() {
        if (communicationViewPager != null) {
            return communicationViewPager.getCurrentItem();
        }
        return 0;
    }

    public Observable<Integer> getTabSelectedObservable() {
        return tabSelectedObservable;
    }

    /**
     * Keeps titles and fragments in two parallel lists, so the same position yields a page's
     * fragment and its title. FragmentPagerAdapter calls getItem only when its manager holds no
     * fragment for that position yet.
     */
    private class CommunicationPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<>();
        CommunicationPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Appends to both lists together to keep them aligned. The shown code adds every page
         * before the adapter is set on the pager.
         */
        void addFragment(String title, Fragment fragment) {
            titles.add(title);
            fragments.add(fragment);
        }
    }
}
