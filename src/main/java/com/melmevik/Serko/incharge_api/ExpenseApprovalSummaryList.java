package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Gets a list of summaries for expenses that require approval
*/
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpenseApprovalSummaryList
{
    /**
     * Stays null, not empty, when the response has no such key.
     */
    public ArrayList<ExpensesApprovalDetail> expenseApprovalSummaries;
}
