/*
 * Checked exception for an invalid artifact coordinate request; its four constructors forward an
 * optional message and cause to Exception.
 */
package com.syveno.tooling.fuse.cdc.api.resolver;

public class InvalidArtifactCoordinateRequest extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidArtifactCoordinateRequest() {
        super();
    }

    public InvalidArtifactCoordinateRequest(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidArtifactCoordinateRequest(String message) {
        super(message);
    }

    public InvalidArtifactCoordinateRequest(Throwable cause) {
        super(cause);
    }
}
