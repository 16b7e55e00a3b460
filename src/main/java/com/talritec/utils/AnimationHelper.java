/*
 * Builds one-shot view animations, each a single effect wrapped in a new AnimationSet: a fade-out
 * and two vertical slides measured in the view's own height, one into place from above and one out
 * to above.
 */
package com.talritec.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
    public static AnimationSet alphaAnimation(int duration) {
        AnimationSet set = new AnimationSet(true);
        // Alpha goes from fully opaque (1.0) to fully transparent (0.0); no fill-after is set, so
        // the view shows again once the set ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(duration);
        set.addAnimation(alphaAnimation);
        return set;
    }

    public static AnimationSet inFromTopAnimation(int duration) {
        AnimationSet inFromTop = new AnimationSet(true);
        // Y runs from -1.0 to 0, so the view starts one of its own heights above its place and
        // slides down into it.
        Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(duration);
        translate.setInterpolator(new AccelerateInterpolator());
        // Fill-after keeps the view at the set's final position when it ends instead of snapping
        // back to where it started.
        inFromTop.setFillAfter(true);
        inFromTop.addAnimation(translate);
        return inFromTop;
    }

    public static AnimationSet outToTopAnimation(int duration) {
        AnimationSet outToTop = new AnimationSet(true);
        // Y runs from 0 to -1.0, the reverse of inFromTopAnimation, so the view slides up by its
        // own height and, with fill-after, stays there.
        Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        translate.setDuration(duration);
        translate.setInterpolator(new AccelerateInterpolator());
        outToTop.setFillAfter(true);
        outToTop.addAnimation(translate);
        return outToTop;
    }
}
