/*
 * Password reset request carrying the account email address and a client id, both set by the
 * constructor.
 */
package com.melmevik.Serko.api.requests;

public class PasswordResetReqObj {

    public String emailAddress;
    public String clientId;

    public PasswordResetReqObj(String emailAddress, String clientId) {
        this.emailAddress = emailAddress;
        this.clientId = clientId;
    }

}
