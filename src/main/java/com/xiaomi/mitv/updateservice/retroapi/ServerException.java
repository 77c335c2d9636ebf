package com.xiaomi.mitv.updateservice.retroapi;

/**
 * A reply in which the server refused a request; the error code says why.
 */
public class ServerException extends Exception {
    /**
     * Made by RxResultHelper, it holds the HTTP status as text, for example "500".
     */
    private final String errorCode;

    public ServerException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
