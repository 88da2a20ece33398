/*
 * Stand-in for the QQ (Tencent Open) SDK's NetworkUnavailableException: the error a request gets
 * when the device has no network. Only a type of IRequestListener here; the local Tencent stand-in
 * needs no network, so it never raises it.
 */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;
}
