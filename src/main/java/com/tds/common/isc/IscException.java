package com.tds.common.isc;

/**
 * A call between modules failed: unknown service or method, arguments that fit no method, or the
 * method itself threw (then that is the cause).
 */
public class IscException extends Exception {
    public IscException(String message) {
        super(message);
    }

    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
