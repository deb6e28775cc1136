/*
 * Stand-in for the in-app billing helper's result (Google Play billing can't be reached here): a
 * response code, 0 for success, and its message.
 */
package com.inapp.billing.iab.util;

public class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
