/*
 * Profile membership request that stores the program and membership number as passed in.
 */
package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.IdName;

public class MembershipProfileReqObj {

    public String number;
    public IdName program;

    public MembershipProfileReqObj(IdName program, String number) {
        this.program = program;
        this.number = number;
    }
}
