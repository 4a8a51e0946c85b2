package com.seltatra.gaia.client.env;

/**
 * Lets only the most recently installed of several chained handlers act; the others forward.
 */
public interface CallGuard {

    boolean isCurrent();

    /**
     * Makes this instance the current one.
     */
    void nextSequence();
}
