/*
 * Stand-in for the QQ (Tencent Open) SDK's UiError: what IUiListener.onError receives when a
 * sign-in fails. The local Tencent stand-in signs the test account in, so it sends one only if
 * it cannot build the sign-in reply. No network.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;
}
