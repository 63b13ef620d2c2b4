/*
 * Pairs an optional reason id with a free-text comment.
 */
package com.melmevik.Serko.api;

public class BreakPolicyReason {
    public Integer reasonId;
    public String comment;
}
