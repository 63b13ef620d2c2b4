package com.melmevik.Serko.billing;

/**
 * Represents the result of an in-app billing operation: a response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = "Response: " + response;
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public String getMessage() { return mMessage; }
}
