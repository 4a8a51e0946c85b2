package com.seltatra.gaia.client.hook;

/**
 * A hook that InvocationStubManager registers per process and installs; rehook installs it again
 * once isEnvBad reports that what install put in place is gone.
 */
public interface Hook {

    void install();

    /**
     * True when the installed state has been replaced, or was never installed.
     */
    boolean isEnvBad();
}
