package com.seltatra.gaia.exception;

import java.io.IOException;

/**
 * A file operation failed because the disk is full.
 */
public class DiskNoSpaceException extends IOException {

    public DiskNoSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
