package com.zalrevio.core.exception;

/**
 * An argument from the page that the plugin cannot use.
 */
public class MArgumentException extends Exception {
    public MArgumentException(String message) {
        super(message);
    }
}
