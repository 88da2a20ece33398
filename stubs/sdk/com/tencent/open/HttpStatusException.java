/*
 * Stand-in for the QQ (Tencent Open) SDK's HttpStatusException: the error a request gets when the
 * open API answers with a bad HTTP status. The local Tencent stand-in raises it for a graph path it
 * does not serve. No network.
 */
package com.tencent.open;

public class HttpStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpStatusException(String message) {
        super(message);
    }
}
