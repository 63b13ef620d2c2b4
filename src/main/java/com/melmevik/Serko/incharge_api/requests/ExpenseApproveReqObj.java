/*
 * Request holder keeping the given list of expense ids in a public field.
 */
package com.melmevik.Serko.incharge_api.requests;

import java.util.ArrayList;

public class ExpenseApproveReqObj {

    public ArrayList<Integer> expenseIds;

    public ExpenseApproveReqObj(ArrayList<Integer> expenseIds) {
        this.expenseIds = expenseIds;
    }
}
