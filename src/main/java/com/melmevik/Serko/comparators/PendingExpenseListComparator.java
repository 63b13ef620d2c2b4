/*
 * Sorts pending expenses newest first by their expense date and time.
 */
package com.melmevik.Serko.comparators;

import com.melmevik.Serko.database.model.DbPendingExpense;

import java.util.Comparator;

import org.joda.time.DateTime;

public class PendingExpenseListComparator implements Comparator<DbPendingExpense> {
    @Override
    public int compare(DbPendingExpense x, DbPendingExpense y) {
        // A null entry, or one with a null date, compares as 0, equal to whatever it is paired
        // with.
        if (x == null || y == null) return 0;

        DateTime firstDateTime = x.getExpenseDateTime();
        DateTime secondDateTime = y.getExpenseDateTime();

        if (firstDateTime == null || secondDateTime == null) return 0;
        // Newest expense first
        return secondDateTime.compareTo(firstDateTime);
    }
}
