package com.hyphenate.exceptions;

/** Stand-in for the messaging SDK: a failed call, with the server's error code. */
public class HyphenateException extends Exception {
    private final int errorCode;

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
