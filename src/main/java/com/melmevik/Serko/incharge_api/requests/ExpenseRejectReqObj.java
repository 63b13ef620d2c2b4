/*
 * Pairs one expense id with the reason given for rejecting it.
 */
package com.melmevik.Serko.incharge_api.requests;

public class ExpenseRejectReqObj {

    public int expenseId;

    public String reason;

    public ExpenseRejectReqObj(int expenseId, String reason) {
        this.expenseId = expenseId;
        this.reason = reason;

    }
}
