/*
 * Wraps a single rejection reason string as a request body.
 */
package com.melmevik.Serko.incharge_api.requests;

public class RejectReasonObj {
    public String reason;

    public RejectReasonObj(String reason) {
        this.reason = reason;
    }
}
