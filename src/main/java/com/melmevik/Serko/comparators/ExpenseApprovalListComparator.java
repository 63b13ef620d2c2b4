/*
 * Orders expense approval entries by expense date and time or by claimant name, using the other
 * key to break ties. Both orders are ascending, and entries equal on both keys compare as 0.
 */
package com.melmevik.Serko.comparators;

import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.enums.OrderType;

import java.util.Comparator;

import org.joda.time.DateTime;

public class ExpenseApprovalListComparator implements Comparator<ExpensesApprovalDetail> {
    /**
     * OrderType.Date selects date first; every other OrderType sorts by name first.
     */
    private OrderType sortType;

    public ExpenseApprovalListComparator(OrderType type){
        sortType = type;
    }

    @Override
    public int compare(ExpensesApprovalDetail x, ExpensesApprovalDetail y) {

        DateTime firstDateTime = x.getExpenseDateTime();
        DateTime secondDateTime = y.getExpenseDateTime();

        // Joined with no separator, so "Ann"+"Lee" and "An"+"nLee" both give "AnnLee" and count as
        // the same name; a null part joins as the text "null".
        String firstValue = x.claimantFirstName + x.claimantLastName;
        String secondValue = y.claimantFirstName + y.claimantLastName;

        if (sortType.equals(OrderType.Date)){
            if (firstDateTime.equals(secondDateTime)){
                // Plain case-sensitive String order, so "anna" sorts after "Zoe".
                return firstValue.compareTo(secondValue);
            }else {
                return firstDateTime.compareTo(secondDateTime);
            }
        }else{
            if (firstValue.equals(secondValue)){
                return firstDateTime.compareTo(secondDateTime);
            }else {
                return firstValue.compareTo(secondValue);
            }
        }
    }
}
