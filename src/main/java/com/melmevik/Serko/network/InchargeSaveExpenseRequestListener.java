/*
 * Handles the server's reply to saving or submitting an expense, in two modes chosen by isSyncing.
 * In normal mode the returned status picks a toast or a dialog, and the list is refreshed
 * immediately or when the dialog is dismissed. Cached .jpg files are deleted after the Submitted,
 * Saved, SubmitPending and SubmitFailedUnrecoverable statuses. In sync mode the offline copy is
 * deleted from the local database by its offline id, and the expense is handed back with the
 * server's id. A failure only hides the progress bar and reports the error.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.SuffixFileFilter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbPendingExpense;

import java.io.File;
import java.sql.SQLException;

public class InchargeSaveExpenseRequestListener {
    private Activity that;
    private DbPendingExpense pendingExpense;
    private boolean forceInchargeReload = false;
    /**
     * Chooses between the status handling shown to the user and the offline-sync bookkeeping in
     * onRequestSuccess.
     */
    private boolean isSyncing = false;
    private InchargeRefreshListListener refreshListListener;

    public InchargeSaveExpenseRequestListener(Activity that, boolean isSyncing, DbPendingExpense pendingExpense, InchargeRefreshListListener refreshListListener, boolean forceReload) {
        this.that = that;
        this.isSyncing = isSyncing;
        this.refreshListListener = refreshListListener;
        this.pendingExpense = pendingExpense;
        this.forceInchargeReload = forceReload;
    }

    public void onRequestFailure(Throwable e) {
        AppApplication.ProgressbarVisible(false);
        UtilsApp.processErrorResponse(that, e);
        Log.e("InchargeSaveExpense", "onRequestFailure");

    }

    public void onRequestSuccess(DbPendingExpense result) {
        AppApplication.ProgressbarVisible(false);
        if (!isSyncing) {
            // Submitted and Saved are matched case-sensitively, while the statuses below use
            // equalsIgnoreCase.
            if (result.getStatus().equals("Submitted") || result.getStatus().equals("Saved")) {
                String msg;
                if (result.getStatus().equals("Submitted")) {
                    msg = that.getString(R.string.alert_expense_submitted);
                } else {
                    msg = that.getString(R.string.alert_expense_saved_to_server);
                }
                Toast.makeText(that, msg, Toast.LENGTH_SHORT).show();

                removeLocalInvoiceFiles();
                refreshListListener.onRefreshList(true);
            } else {
                // For SubmitPending the refresh waits for the dialog to be dismissed, while the
                // cached images are removed straight after show.
                if (result.getStatus().equalsIgnoreCase("SubmitPending")) {
                    AlertDialog alertDialog = UtilsApp.notificationDialog(that, that.getString(R.string.alert_processing), that.getString(R.string.alert_expense_submitpending), that.getString(R.string.alert_ok));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshListListener.onRefreshList(true);
                        }
                    });
                    alertDialog.show();
                    removeLocalInvoiceFiles();
                } else if (result.getStatus().equalsIgnoreCase("SubmitFailedUnrecoverable")) {
                    // The server's reason is placed directly before the generic failure text with
                    // no separator; a null reason leaves only the generic text.
                    String statusReason = "";
                    if (result.getStatusReason() != null) {
                        statusReason = result.getStatusReason() + that.getString(R.string.alert_expense_failed);
                    } else {
                        statusReason = that.getString(R.string.alert_expense_failed);
                    }
                    AlertDialog alertDialog = UtilsApp.notificationDialog(that, that.getString(R.string.alert_submit_failed), statusReason, that.getString(R.string.alert_ok));
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshListListener.onRefreshList(true);
                        }
                    });
                    alertDialog.show();

                    removeLocalInvoiceFiles();

                } else if (result.getStatusReason() != null) {
                    AlertDialog alertDialog;
                    alertDialog = UtilsApp.notificationDialog(that, that.getString(R.string.alert_submit_failed), result.getStatusReason(),
                            that.getString(R.string.alert_ok));

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshListListener.onRefreshList(true);
                        }
                    });
                    alertDialog.show();
                }

            }
        } else {
            // With no offline entry to reconcile, the list is simply refreshed.
            if (pendingExpense == null) {
                refreshListListener.onRefreshList(true);
            } else {
                // Remove the old offline entry
                try {
                    // Deletes rows whose offline_id column equals the pending expense's offline
                    // id. An SQLException is only printed, so the server id is still applied and
                    // the listener is still called.
                    DeleteBuilder<DbPendingExpense, Object> expDelete = AppApplication.getDatabaseHelper().getPendingExpenseDao().deleteBuilder();
                    expDelete.where().eq("offline_id", pendingExpense.getOfflineId());
                    expDelete.delete();

                } catch (
                        SQLException e)

                {
                    e.printStackTrace();
                }
                // Copies the server-assigned id onto the local object before handing it to
                // onRefreshSynData with exp set to true.
                pendingExpense.setId(result.getId());
                refreshListListener.onRefreshSynData(pendingExpense, true);
            }
        }
        Log.e("InchargeSaveExpense", "onRequestSuccess");
    }

    /**
     * Deletes the files in the external cache directory that SuffixFileFilter selects for ".jpg";
     * the result of each delete is ignored.
     */
    private void removeLocalInvoiceFiles() {
        File myDirectory = new File(that.getExternalCacheDir().getPath());
        SuffixFileFilter jpgFilter = new SuffixFileFilter(".jpg");
        File[] files = myDirectory.listFiles(jpgFilter);
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }
}
