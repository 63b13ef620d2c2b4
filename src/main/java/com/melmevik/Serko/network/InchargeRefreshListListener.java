package com.melmevik.Serko.network;

import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.enums.ExpenseActionType;

/**
 * Callback to inform all fragment-en and activity that some related action was performed
 */

public interface InchargeRefreshListListener {
    /**
     * Rejected is true after a rejection or an expense save, and false after an approval or a
     * failed approval request.
     */
    void onRefreshList(boolean Rejected);

    void onRefreshSynData(DbPendingExpense savedExpense, boolean exp);

    void onRefreshOfflineExpenses(DbPendingExpense dbPendingExpense, ExpenseActionType actionType);

    void onRefreshCallRejectItems();
}
