/*
 * Keeps the start, end, cancel and repeat listeners that a subclass notifies. addListener appends
 * to the shared list, so a listener added twice is called twice.
 */
package com.seltatra.hide.ui.widgets.animation;

import java.util.ArrayList;

/**
 * Base of the widgets' animators: holds the start/end listeners.
 */
public abstract class Animator2 {
    protected final ArrayList<AnimatorListener> listeners = new ArrayList<>();

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }

    public interface AnimatorListener {
        void onAnimationStart(Animator2 animation);

        void onAnimationEnd(Animator2 animation);

        void onAnimationCancel(Animator2 animation);

        void onAnimationRepeat(Animator2 animation);
    }
}
