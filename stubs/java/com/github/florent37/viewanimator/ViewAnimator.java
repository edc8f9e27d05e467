package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

// Stand-in for florent37's ViewAnimator: the library is not served. One step of a chain on the
// platform animators; the views of a step play together, thenAnimate starts the next step after it.
public class ViewAnimator {
    private static final Property<View, Float> HEIGHT = new Property<View, Float>(Float.class, "height") {
        @Override
        public Float get(View view) {
            return (float) view.getHeight();
        }

        @Override
        public void set(View view, Float height) {
            view.getLayoutParams().height = height.intValue();
            view.requestLayout();
        }
    };

    private final List<Animator> animators = new ArrayList<>();
    private View view;
    private long duration = 300;
    private TimeInterpolator interpolator;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;
    private ViewAnimator prev;
    private ViewAnimator next;
    private AnimatorSet running;

    public static ViewAnimator animate(View view) {
        ViewAnimator animator = new ViewAnimator();
        animator.view = view;
        return animator;
    }

    public ViewAnimator andAnimate(View view) {
        // Points later calls at this one view, unlike the library, whose andAnimate takes any
        // number of views for the same step.
        this.view = view;
        return this;
    }

    public ViewAnimator thenAnimate(View view) {
        next = animate(view);
        next.prev = this;
        return next;
    }

    private ViewAnimator property(Property<View, Float> property, float... values) {
        animators.add(ObjectAnimator.ofFloat(view, property, values));
        return this;
    }

    public ViewAnimator alpha(float... values) {
        return property(View.ALPHA, values);
    }

    public ViewAnimator translationY(float... values) {
        return property(View.TRANSLATION_Y, values);
    }

    public ViewAnimator height(float... values) {
        return property(HEIGHT, values);
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator accelerate() {
        interpolator = new AccelerateInterpolator();
        return this;
    }

    public ViewAnimator decelerate() {
        interpolator = new DecelerateInterpolator();
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start listener) {
        startListener = listener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop listener) {
        stopListener = listener;
        return this;
    }

    public ViewAnimator start() {
        ViewAnimator first = this;
        while (first.prev != null) {
            first = first.prev;
        }
        first.play();
        return this;
    }

    private void play() {
        running = new AnimatorSet();
        running.playTogether(animators);
        running.setDuration(duration);
        if (interpolator != null) {
            running.setInterpolator(interpolator);
        }
        running.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) {
                    startListener.onStart();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running = null;
                if (cancelled) {
                    return;
                }
                if (stopListener != null) {
                    stopListener.onStop();
                }
                if (next != null) {
                    next.play();
                }
            }
        });
        running.start();
    }

    /** Cancels the chain: a cancelled step reports no stop and starts no next step. */
    public void cancel() {
        ViewAnimator step = this;
        while (step.prev != null) {
            step = step.prev;
        }
        for (; step != null; step = step.next) {
            if (step.running != null) {
                step.running.cancel();
            }
        }
    }
}
