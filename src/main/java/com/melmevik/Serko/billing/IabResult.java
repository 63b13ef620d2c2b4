package com.melmevik.Serko.billing;

/**
 * Represents the result of an in-app billing operation: a message that names its response code.
 */
public class IabResult {
    String mMessage;

    public IabResult(int response, String message) {
        if (message == null || message.trim().length() == 0) {
            mMessage = "Response: " + response;
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public String getMessage() { return mMessage; }
}
