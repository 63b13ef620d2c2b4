/*
 * Holds one shared, mutable static reference for each kind of loaded object: profiles, concierge
 * cards, approval summaries and details, pending expenses, bookings and reference data. Any code
 * in the process can read or replace them directly without passing them around. Each field stays
 * null until something assigns it, and nothing here guards concurrent access.
 */
package com.melmevik.Serko.util;

import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.Cities;
import com.melmevik.Serko.api.Currencies;
import com.melmevik.Serko.api.DefaultOrigin;
import com.melmevik.Serko.api.Paragraphs;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.ExpenseApprovalSummaryList;
import com.melmevik.Serko.incharge_api.ExpenseConfiguration;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.ItineraryApprovalDetail;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummaryList;
import com.melmevik.Serko.incharge_api.PendingExpenseSummaryList;

public class CacheUtils {
    /**
     * Two separate Profile slots, so assigning one never affects the other.
     */
    public static Profile travelProfile;
    public static Profile inchargeProfile;
    public static ConciergeCardsResponse conciergeCardsResponse;

    // Incharge
    public static ExpenseApprovalSummaryList expenseApprovalSummaryList;
    public static ExpenseConfiguration expenseConfiguration;
    public static ExpensesApprovalDetail expensesApprovalDetail;

    public static ItineraryApprovalSummaryList itineraryApprovalSummaryList;
    public static ItineraryApprovalDetail itineraryApprovalDetail;

    public static DbPendingExpense dbPendingExpense;
    public static PendingExpenseSummaryList pendingExpenseSummaryList;

    public static Bookings bookings;
    public static Cities cities;
    public static Currencies currencies;
    public static DefaultOrigin defaultOrigin;
    /**
     * privacy and terms share the Paragraphs type and are told apart only by field.
     */
    public static Paragraphs privacy;
    public static Paragraphs terms;
}
