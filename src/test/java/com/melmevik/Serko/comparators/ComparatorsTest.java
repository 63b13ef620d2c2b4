/*
 * Checks the order that three list comparators give on small hand-built lists: expense and
 * itinerary approvals under both OrderType values, and pending expenses by date. Only names and
 * dates are set on each object. The names helper turns each sorted expense into "first name@day",
 * so one assertion shows both keys of the order.
 */
package com.melmevik.Serko.comparators;

import static org.junit.Assert.assertEquals;

import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummary;
import com.melmevik.Serko.incharge_api.enums.OrderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ComparatorsTest {

    /**
     * Sets only year, month and day; any other ExpenseDate field keeps its default.
     */
    private static ExpenseDate date(int year, int month, int day) {
        ExpenseDate date = new ExpenseDate();
        date.setYear(year);
        date.setMonth(month);
        date.setDay(day);
        return date;
    }

    private static ExpensesApprovalDetail expense(String first, String last, ExpenseDate date) {
        ExpensesApprovalDetail detail = new ExpensesApprovalDetail();
        detail.claimantFirstName = first;
        detail.claimantLastName = last;
        detail.expenseDate = date;
        return detail;
    }

    private static ItineraryApprovalSummary itinerary(String first, String last, String expiry) {
        ItineraryApprovalSummary summary = new ItineraryApprovalSummary();
        summary.travellerFirstName = first;
        summary.travellerLastName = last;
        summary.expiryDate = expiry;
        return summary;
    }

    private static List<String> names(List<ExpensesApprovalDetail> list) {
        List<String> names = new ArrayList<>();
        // Amy on 9 March becomes "Amy@9"; the month is left out because every expense here falls
        // in March.
        for (ExpensesApprovalDetail detail : list) names.add(detail.claimantFirstName + "@" + detail.expenseDate.getDay());
        return names;
    }

    @Test
    public void expenseApprovalsSortByDateThenNameOrByNameThenDate() {
        List<ExpensesApprovalDetail> list = new ArrayList<>(Arrays.asList(
                expense("Zoe", "Hill", date(2026, 3, 2)),
                expense("Amy", "Lee", date(2026, 3, 9)),
                expense("Bob", "King", date(2026, 3, 2))));

        // Under Date the two expenses of 2 March come first, Bob ahead of Zoe, and Amy on the 9th
        // comes last.
        list.sort(new ExpenseApprovalListComparator(OrderType.Date));
        assertEquals(Arrays.asList("Bob@2", "Zoe@2", "Amy@9"), names(list));

        list.add(expense("Amy", "Lee", date(2026, 3, 1)));
        // Under Name the two Amys, one added on the 1st, are ordered by date between themselves,
        // giving Amy@1 before Amy@9, then Bob and Zoe.
        list.sort(new ExpenseApprovalListComparator(OrderType.Name));
        assertEquals(Arrays.asList("Amy@1", "Amy@9", "Bob@2", "Zoe@2"), names(list));
    }

    @Test
    public void itineraryApprovalsSortByExpiryThenTravellerOrByTravellerThenExpiry() {
        List<ItineraryApprovalSummary> list = new ArrayList<>(Arrays.asList(
                itinerary("Kim", "Ng", "2026-05-02T10:00:00"),
                itinerary("Al", "Bo", "2026-05-03T10:00:00"),
                itinerary("Jo", "Ray", "2026-05-02T10:00:00")));

        // Expiries are date-time strings; Jo and Kim share 2 May and Jo comes first, while Al's 3
        // May sorts last.
        list.sort(new ItineraryApprovalListComparator(OrderType.Date));
        assertEquals("Jo", list.get(0).travellerFirstName);
        assertEquals("Kim", list.get(1).travellerFirstName);
        assertEquals("Al", list.get(2).travellerFirstName);

        // Only the first two places are checked here: Al, then Jo.
        list.sort(new ItineraryApprovalListComparator(OrderType.Name));
        assertEquals("Al", list.get(0).travellerFirstName);
        assertEquals("Jo", list.get(1).travellerFirstName);
    }

    @Test
    public void pendingExpensesNewestFirstAndUndatedLeftInPlace() {
        DbPendingExpense older = new DbPendingExpense();
        older.setExpenseDate(date(2026, 1, 5));
        DbPendingExpense newer = new DbPendingExpense();
        newer.setExpenseDate(date(2026, 2, 5));
        DbPendingExpense undated = new DbPendingExpense();

        // undated never had an expense date set.
        PendingExpenseListComparator comparator = new PendingExpenseListComparator();
        List<DbPendingExpense> list = new ArrayList<>(Arrays.asList(older, newer));
        list.sort(comparator);
        assertEquals(newer, list.get(0));
        // An expense with no date, and a null expense, both compare as 0 against a dated one, so
        // neither is moved ahead of it or behind it.
        assertEquals(0, comparator.compare(undated, older));
        assertEquals(0, comparator.compare(null, older));
    }
}
