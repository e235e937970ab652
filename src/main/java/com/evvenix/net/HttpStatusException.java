package com.evvenix.net;

/**
 * A failed request: the HTTP status code, or the cause of a network error.
 */
public class HttpStatusException extends Exception {
    private int statusCode;

    public HttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
