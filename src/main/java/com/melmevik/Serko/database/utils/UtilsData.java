/*
 * Reads and deletes locally stored pending expenses through the app-wide ORMLite helper. The read
 * path finds the current user from the USER_ID preference and, depending on network availability,
 * returns either all of that user's rows or only the unsynced ones. The delete path clears either
 * the whole table or only the rows already synced.
 */
package com.melmevik.Serko.database.utils;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.database.model.DbUserDetails;
import com.melmevik.Serko.util.PrefUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class UtilsData {

    public static ArrayList<DbPendingExpense> getOfflinePendingExpenses(Context context) {
        ArrayList<DbPendingExpense> expenseList = new ArrayList<>();
        try {
            Dao<DbPendingExpense, Object> dbPendingExpenseDao = AppApplication.getDatabaseHelper().getPendingExpenseDao();
            // Falls back to 0 when no user id has been saved, and the lookup then uses that id.
            int userId = PrefUtils.getIntPreferences("USER_ID", 0);
            Dao dbUserDetailsDao = AppApplication.getDatabaseHelper().getUserDetailsDao();
            DbUserDetails userDetails = ((DbUserDetails) dbUserDetailsDao.queryForId(userId));
            // Offline, every row of the user is returned; online, only rows with is_synced false,
            // so rows already sent are left out.
            if (!UtilsNetwork.isNetworkAvailable(context)) {
                expenseList = (ArrayList<DbPendingExpense>) dbPendingExpenseDao.queryForEq(DbPendingExpense.COLUMN_USER, userDetails);
            } else {
                QueryBuilder<DbPendingExpense, Object> queryBuilder = dbPendingExpenseDao.queryBuilder();
                Where<DbPendingExpense, Object> where = queryBuilder.where();
                where.eq(DbPendingExpense.COLUMN_USER, userDetails);
                where.and();
                where.eq(DbPendingExpense.IS_SYNCED, false);
                expenseList = (ArrayList<DbPendingExpense>) queryBuilder.query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return expenseList;
    }

    public static void deleteOfflineData(boolean isAll) {
        try {
            DeleteBuilder deleteBuilder = AppApplication.getDatabaseHelper().getPendingExpenseDao().deleteBuilder();
            // With isAll true every pending expense row of every user is deleted; otherwise only
            // rows marked synced go, and unsent ones are kept.
            if (!isAll)
                deleteBuilder.where().eq(DbPendingExpense.IS_SYNCED, true);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
