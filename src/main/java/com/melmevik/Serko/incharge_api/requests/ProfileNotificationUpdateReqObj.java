/*
 * Mutable holder for an email and two notification toggles, set field by field.
 */
package com.melmevik.Serko.incharge_api.requests;

public class ProfileNotificationUpdateReqObj {

    public String email;
    public boolean expenseApprovalNotificationEnabled;
    public boolean itineraryApprovalNotificationEnabled;
}
