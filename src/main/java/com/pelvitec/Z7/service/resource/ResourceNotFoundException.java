package com.pelvitec.Z7.service.resource;

/**
 * This exception is thrown when a resource cannot be found in the filter in {@link ResourceStore}.
 */
public class ResourceNotFoundException extends Exception {

    /**
     * Carries no message or cause; find() uses the message constructor instead, so the failing
     * filter appears in the text.
     */
    public ResourceNotFoundException() {
    }

    public ResourceNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ResourceNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public ResourceNotFoundException(Throwable throwable) {
        super(throwable);
    }

}
