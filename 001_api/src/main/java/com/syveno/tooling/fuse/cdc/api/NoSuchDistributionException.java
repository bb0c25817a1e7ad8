/*
 * Checked exception that resolveDistribution throws when the resolver returns no result for the
 * configured distribution artifact; constructors only forward message and cause.
 */
package com.syveno.tooling.fuse.cdc.api;

public class NoSuchDistributionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchDistributionException() {
    }

    public NoSuchDistributionException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public NoSuchDistributionException(String message) {
        super(message);
    }

    public NoSuchDistributionException(Throwable throwable) {
        super(throwable);
    }

}
