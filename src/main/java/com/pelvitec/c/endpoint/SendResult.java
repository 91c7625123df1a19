/*
 * Outcome a ResultCallback receives: delivered, timed out, or answered with an error code.
 */
package com.pelvitec.c.endpoint;

public enum SendResult {
    SUCCESS,
    TIMEOUT,
    FAILED
}
