/*
 * Shows a streak celebration. It displays the previous count, blows it apart with an explosion
 * effect after one second, and at two seconds scales in the count plus one. Title, subtitle and
 * body texts are chosen by whether the previous count is zero. newInstance stores the count in the
 * fragment arguments. onCreateView binds views, reads the count back, schedules the timed effects
 * and wires the close button, in that order, because setStreakUi needs both the views and the
 * count. All delayed work goes through one main-looper Handler, whose pending callbacks are
 * dropped in onDestroy.
 */
package com.gartabex.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.util.Logger;

import java.util.Random;

import tyrantgit.explosionfield.ExplosionField;

public class StreakFragment extends BaseFragment {

    public static final String TAG = "StreakFragment";
    /**
     * Argument key under which newInstance stores the count, read back by unbundleArgs.
     */
    private static final String BUNDLE_STREAK_KEY = "BUNDLE_STREAK_KEY";
    private TextView oldStreakCountTextView;
    private TextView newStreakCountTextView;
    private TextView streakTitleTextView;
    private TextView streakSubtitleTextView;
    private TextView streakBodyTextView;
    private ImageButton closeButton;
    /**
     * Count before this increment. It stays 0 when the arguments lack the key, and 0 selects the
     * single-streak texts.
     */
    private int oldStreakCount;

    /**
     * Bound to the main looper, so the delayed Runnables touch views on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private Random random = new Random();

    /**
     * The count travels in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static StreakFragment newInstance(int streakCount) {

        StreakFragment fragment = new StreakFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STREAK_KEY, streakCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streak, container, false);
        // Binding must come first, and unbundleArgs must run before setStreakUi, which reads
        // oldStreakCount for both the numbers and the text choice.
        bindUiElements(view);
        unbundleArgs();
        setStreakUi();
        setUpClickListeners();
        return view;
    }

    private void setUpClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit would throw.
                getFragmentManager().beginTransaction().remove(StreakFragment.this).commitAllowingStateLoss();
            }
        });
    }

    private void setStreakUi() {

        //show the streak count
        oldStreakCountTextView.setText(String.valueOf(oldStreakCount));
        //explode the streak count after a second and change the values
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // getActivity() is null once the fragment is detached. Any exception from
                    // attaching or exploding is logged here instead of escaping into the main
                    // loop.
                    ExplosionField expFld = ExplosionField.attach2Window(getActivity());
                    expFld.explode(oldStreakCountTextView);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }, 1000);

        // Fires one second after the explosion and swaps the old number for the new one.
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                oldStreakCountTextView.setVisibility(View.GONE);
                // INVISIBLE keeps the new count laid out but hidden until onAnimationStart, so it
                // does not flash at full size before scaling.
                newStreakCountTextView.setVisibility(View.INVISIBLE);
                // Scales both axes from 0 to 1.5 around the view's centre (pivot 0.5 relative to
                // itself), over 500 ms with ease-in-out.
                ScaleAnimation anim =
                        new ScaleAnimation(0f, 1.5f, 0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                        newStreakCountTextView.setVisibility(View.VISIBLE);
                        // Example: a previous count of 4 shows 5.
                        newStreakCountTextView.setText(String.valueOf(oldStreakCount + 1));
                        // The callback can run after the fragment is removed, and getResources()
                        // throws when the fragment is not attached.
                        if (isAdded()) {
                            newStreakCountTextView.setTextColor(getResources().getColor(R.color.next_plus_accent));
                        }
                    }

                    @Override public void onAnimationEnd(Animation animation) {

                    }

                    @Override public void onAnimationRepeat(Animation animation) {

                    }
                });
                newStreakCountTextView.startAnimation(anim);
            }
        }, 2000);

        //change the text
        if (oldStreakCount == 0) {
            // Previous count 0 picks the _single strings. Any other value picks the _multi strings
            // plus a random quip.
            streakTitleTextView.setText(getResources().getString(R.string.topup_streak_title_single));
            streakSubtitleTextView.setText(getResources().getString(R.string.topup_streak_qualifier_single));
            streakBodyTextView.setText(getResources().getString(R.string.topup_streak_quip_single));
        } else {
            streakTitleTextView.setText(getResources().getString(R.string.topup_streak_title_multi));
            streakSubtitleTextView.setText(getResources().getString(R.string.topup_streak_qualifier_multi));
            String msg = getRandomQuip();
            streakBodyTextView.setText(msg);
        }
    }

    private void unbundleArgs() {
        if (getArguments() != null && getArguments().containsKey(BUNDLE_STREAK_KEY)) {
            oldStreakCount = getArguments().getInt(BUNDLE_STREAK_KEY);
        }
    }

    private void bindUiElements(View view) {
        oldStreakCountTextView = (TextView) view.findViewById(R.id.old_streak_count_textView);
        newStreakCountTextView = (TextView) view.findViewById(R.id.new_streak_count_textView);
        streakTitleTextView = (TextView) view.findViewById(R.id.title_streak_textView);
        streakSubtitleTextView = (TextView) view.findViewById(R.id.subtitle_streak_textView);
        streakBodyTextView = (TextView) view.findViewById(R.id.body_streak_textView);
        closeButton = (ImageButton) view.findViewById(R.id.close_button);
    }

    public String getRandomQuip() {
        // Reloaded on each call rather than cached.
        String[] messageArray = getResources().getStringArray(R.array.streak_multi_message);

        // Uniform pick among the array entries. The array must be non-empty, since nextInt(0)
        // throws.
        return messageArray[random.nextInt(messageArray.length)];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes both pending Runnables, so neither runs against the views of a
        // destroyed fragment.
        uiHandler.removeCallbacksAndMessages(null);
    }
}
