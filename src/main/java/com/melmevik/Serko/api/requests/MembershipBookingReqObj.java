package com.melmevik.Serko.api.requests;

import com.melmevik.Serko.api.IdName;

public class MembershipBookingReqObj {

    public String number;
    public IdName program;

    /**
     * updateProfile
     * Indicates if the membership program details should be updated in the logged in user's profile also.
     */
    public boolean updateProfile;

    /**
     * Builds a new IdName from the id and name; updateProfile is always false here, so callers set
     * it to update the profile as well.
     */
    public MembershipBookingReqObj(String number, int programId, String programName) {

        this.program = new IdName();
        this.updateProfile = false;

        this.number = number;
        this.program.id = programId;
        this.program.name = programName;

    }

}
