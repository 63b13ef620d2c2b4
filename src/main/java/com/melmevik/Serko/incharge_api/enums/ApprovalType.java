/*
 * Two plain constants for a decision: APPROVE or REJECT.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum ApprovalType {
    APPROVE,
    REJECT,
}
