/*
 * A checked exception. One constructor takes a message and a status code, the other a message and
 * a cause.
 */
package com.evvenix.net;

/**
 * A failed request: a message naming the HTTP status code, or the cause of a network error.
 */
public class HttpStatusException extends Exception {
    public HttpStatusException(String message, int statusCode) {
        super(message);
    }

    public HttpStatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
