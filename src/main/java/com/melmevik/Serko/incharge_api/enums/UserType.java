/*
 * Four plain constants for user roles, from APPROVER_ONLY to A_NOBODY.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum UserType {
    APPROVER_ONLY,
    CLAIMANT_ONLY,
    APPROVER_AND_CLAIMANT,
    A_NOBODY,
}
