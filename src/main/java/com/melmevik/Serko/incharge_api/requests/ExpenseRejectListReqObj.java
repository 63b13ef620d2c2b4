/*
 * Request holder wrapping a list of per-expense rejections, each with its own reason.
 */
package com.melmevik.Serko.incharge_api.requests;

import java.util.ArrayList;

public class ExpenseRejectListReqObj {

    public ArrayList<ExpenseRejectReqObj> rejections;

    public ExpenseRejectListReqObj(ArrayList<ExpenseRejectReqObj> rejections) {
        this.rejections = rejections;
    }
}
