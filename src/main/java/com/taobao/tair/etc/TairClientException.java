package com.taobao.tair.etc;

/**
 * Failure inside the client, such as a value that cannot be serialized or a reply that cannot be
 * decoded.
 */
public class TairClientException extends RuntimeException {
    private static final long serialVersionUID = 5265430539340131335L;

    public TairClientException(String message) {
        super(message);
    }

    public TairClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
