/*
 * Starts ready-made view animations: alpha fades that also set the view's final visibility, and a
 * two-step horizontal scale-in. Each method returns the animation or its total duration so callers
 * can time follow-up work.
 */
package com.gartabex.android.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Common view animations and their durations.
 */
public class AnimationUtil {
    public static final int FADE_DURATION_EFFECT_DURATION_LONG = 500;
    public static final int FADE_DURATION_NORMAL_FOR_HUMAN_EYE = 300;
    public static final int FADE_DURATION_EFFECT_DURATION_SHORT = 150;
    public static final int ANIMATION_DURATION_TYPING = 200;

    public static Animation fadeViewIn(View view, int duration) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(duration);
        view.startAnimation(fadeIn);
        // Visibility becomes VISIBLE as soon as the fade starts, so the view is shown and laid out
        // for the whole fade.
        view.setVisibility(View.VISIBLE);
        return fadeIn;
    }

    public static Animation fadeViewOut(View view, int duration) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(duration);
        view.startAnimation(fadeOut);
        // The view turns INVISIBLE as soon as the fade starts; unlike GONE, it keeps its layout
        // space.
        view.setVisibility(View.INVISIBLE);
        return fadeOut;
    }

    /**
     * Expand the specified view horizontally in two ScaleAnimation steps.
     * Returns the total duration in milliseconds.
     */
    public static int expandAndAnticipateHorizontally(View view){
        // 400 equals the second step's 300 ms offset plus its 100 ms duration. The first step
        // grows to half width over 0–200 ms, nothing is scheduled from 200–300 ms, and the rest
        // runs from 300–400 ms.
        int totalDuration = 400;
        // false lets each step keep its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);

        //rush it out quickly
        Animation expandFast = new ScaleAnimation(0f, 0.5f, 1f, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 1f);
        expandFast.setDuration(200);
        expandFast.setInterpolator(new DecelerateInterpolator(0.9f));
        animationSet.addAnimation(expandFast);

        //draw it home
        Animation expandSlowly = new ScaleAnimation(0.5f, 1f, 1f, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 1f);
        expandSlowly.setDuration(100);
        expandSlowly.setStartOffset(300);
        expandSlowly.setInterpolator(new AccelerateInterpolator(0.99f));

        animationSet.addAnimation(expandSlowly);

        view.startAnimation(animationSet);

        return totalDuration;
    }

}
