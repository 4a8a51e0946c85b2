package com.seltatra.gaia.exception;

/**
 * Carries a bug report's message to the error reporter; it is never thrown.
 */
public class GaiaReportBugEx extends RuntimeException {

    public GaiaReportBugEx(String message) {
        super(message);
    }
}
