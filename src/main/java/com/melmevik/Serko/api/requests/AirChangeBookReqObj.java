/*
 * Request body to book a flight change for a booking within a session, with a break-policy reason.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.BreakPolicyReason;

public class AirChangeBookReqObj {

    public int bookingId;
    public BreakPolicyReason breakPolicyReason;
    public int sessionId;
}
