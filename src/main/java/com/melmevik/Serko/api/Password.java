/*
 * Holds a new and an old password for a change request.
 */
package com.melmevik.Serko.api;

public class Password {
    public String newPassword;
    public String oldPassword;
}
