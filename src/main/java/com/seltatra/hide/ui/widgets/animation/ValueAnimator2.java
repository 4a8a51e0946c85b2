/*
 * Wraps a framework ValueAnimator. The private constructor hooks one update listener and one
 * lifecycle listener into it, and each forwards every event to this object's own listener lists,
 * passing this wrapper as the argument. ofFloat and ofInt are the only ways to build one; the
 * remaining methods pass straight through to the wrapped animator.
 */
package com.seltatra.hide.ui.widgets.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.ArrayList;

/**
 * A value animator for the widgets, run by the framework's ValueAnimator; listeners get this
 * object back.
 */
public class ValueAnimator2 extends Animator2 {
    private final ValueAnimator animator;
    private final ArrayList<ValueAnimatorUpdateListener> updateListeners = new ArrayList<>();

    private ValueAnimator2(ValueAnimator animator) {
        this.animator = animator;
        animator.addUpdateListener(a -> {
            // Iterates over a copy, so a listener may add listeners during the callback without a
            // ConcurrentModificationException; a listener added this way first hears the next
            // frame.
            for (ValueAnimatorUpdateListener l : new ArrayList<>(updateListeners)) {
                l.onAnimationUpdate(this);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {
                // Lifecycle events follow the same copy rule, using the listeners held in
                // Animator2.
                for (AnimatorListener l : new ArrayList<>(listeners)) l.onAnimationStart(ValueAnimator2.this);
            }

            @Override
            public void onAnimationEnd(Animator a) {
                for (AnimatorListener l : new ArrayList<>(listeners)) l.onAnimationEnd(ValueAnimator2.this);
            }

            @Override
            public void onAnimationCancel(Animator a) {
                for (AnimatorListener l : new ArrayList<>(listeners)) l.onAnimationCancel(ValueAnimator2.this);
            }

            @Override
            public void onAnimationRepeat(Animator a) {
                for (AnimatorListener l : new ArrayList<>(listeners)) l.onAnimationRepeat(ValueAnimator2.this);
            }
        });
    }

    public static ValueAnimator2 ofFloat(float... values) {
        return new ValueAnimator2(ValueAnimator.ofFloat(values));
    }

    public static ValueAnimator2 ofInt(int... values) {
        return new ValueAnimator2(ValueAnimator.ofInt(values));
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void addUpdateListener(ValueAnimatorUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Returns the framework's current value, a Float or an Integer depending on which factory
     * built this animator.
     */
    public Object getAnimatedValue() {
        return animator.getAnimatedValue();
    }

    public interface ValueAnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator2 animation);
    }
}
