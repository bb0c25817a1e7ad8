/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, adding no fields or behavior of its own.
 */
package com.syveno.tooling.fuse.cdc.api;

public class DuplicateFeatureException extends Exception {

    public DuplicateFeatureException() {
    }

    public DuplicateFeatureException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DuplicateFeatureException(String message) {
        super(message);
    }

    public DuplicateFeatureException(Throwable throwable) {
        super(throwable);
    }

}
