/*
 * Detail of one expense awaiting approval, read from JSON with unknown keys ignored. Besides
 * claimant, amount, policy and comment fields, it lists the attached invoices and turns its date
 * parts into a Joda DateTime.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.data.model.ExpenseDate;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpensesApprovalDetail
{
    public int id;
    public String claimantFirstName;
    public String claimantLastName;
    public boolean isCorporate;
    public ExpenseDate expenseDate;
    public BigDecimal grossAmount;
    public String currencyCode;
    public String merchant;
    public String description;
    public String peopleInvolved;
    public String comments;
    public String approverComments;
    public boolean isBreakingPolicy;
    public String breakPolicyReason;
    public ArrayList<Invoice> invoices;
    public String financeComments;

    public DateTime getExpenseDateTime()
    {
        // Builds midnight in the default time zone from year, month and day, and returns null when
        // no date was sent.
        return expenseDate != null ? new DateTime(expenseDate.getYear(), expenseDate.getMonth(), expenseDate.getDay(), 0, 0, 0) : null;
    }
}
