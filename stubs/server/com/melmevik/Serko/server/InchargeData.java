/*
 * Part of the stand-in for the app's API server (see ApiServer): one user's expense (Incharge)
 * state from stubs/server/data/incharge.json: the expense configuration and its general-ledger
 * values and groups, the user's own expenses, the expense and itinerary approvals waiting for
 * the user, and every receipt file kept.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.ExpenseConfiguration;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;
import com.melmevik.Serko.incharge_api.ItineraryApprovalDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InchargeData {
    ExpenseConfiguration configuration;
    /** Values of each general-ledger field, by field id. */
    Map<String, List<LedgerValue>> ledgerValues = new HashMap<>();
    List<GeneralLedgerFieldValue> groups = new ArrayList<>();
    List<DbPendingExpense> expenses = new ArrayList<>();
    List<ExpensesApprovalDetail> expenseApprovals = new ArrayList<>();
    List<ItineraryApprovalDetail> itineraryApprovals = new ArrayList<>();
    /** Decided approvals: id to "Approved" or "Rejected". */
    transient Map<Integer, String> expenseDecisions = new HashMap<>();
    transient Map<Integer, String> itineraryDecisions = new HashMap<>();
    /** Receipt files by invoice id. */
    transient Map<Integer, StoredFile> files = new HashMap<>();

    /** A value of a general-ledger field; linkedValueId ties it to a value of the field it depends on. */
    static class LedgerValue {
        GeneralLedgerFieldValue value;
        Integer linkedValueId;
    }

    static class StoredFile {
        String filename;
        String contentType;
        byte[] bytes;
    }
}
