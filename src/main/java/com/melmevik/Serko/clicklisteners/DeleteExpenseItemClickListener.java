/*
 * Deletes an expense after the user confirms, with three paths depending on its state. A new,
 * never-saved expense just has its cached files cleared and its screen closed. A synced expense is
 * deleted on the server through an Rx request that the activity keeps so it can be disposed. An
 * expense that exists only offline is removed from the local pending table, and the refresh
 * listener is told which row went away.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.enums.ExpenseActionType;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.InchargeRefreshListListener;
import com.melmevik.Serko.network.InchargeSaveExpenseRequestListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.sql.SQLException;

public class DeleteExpenseItemClickListener implements DialogInterface.OnClickListener{

    private Activity that;
    private boolean isNewExpense, forceInchargeReload;
    private DbPendingExpense expense;
    private InchargeRefreshListListener refreshListener;

    public DeleteExpenseItemClickListener(Activity that, boolean isNewExpense, DbPendingExpense expense, InchargeRefreshListListener refreshListener, boolean forceInchargeReload) {
        this.that = that;
        this.isNewExpense = isNewExpense;
        this.expense = expense;
        this.refreshListener = refreshListener;
        this.forceInchargeReload = forceInchargeReload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(isNewExpense){
            try {
                // Clearing the external cache drops any files captured for the unsaved expense. If
                // the clearing fails, it is only logged and the screen still closes.
                UtilsApp.cleanDirectory(that.getExternalCacheDir());
            } catch (IOException ioe) {
                Log.e("resetLocalData", that.getString(R.string.alert_error_couldnt_clean_cache_dir) + ioe.getMessage());
            }

            ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
            // Only when a reload is forced does the list refresh, with true passed to the
            // listener.
            if(this.forceInchargeReload){
                InchargeRefreshListListener inchargeRefreshServerListener = this.refreshListener;
                inchargeRefreshServerListener.onRefreshList(true);
            }
        }
        else{
            if(expense.isSynced()){
                AppApplication.ProgressbarVisible(true);
                InchargeSaveExpenseRequestListener inchargeDeleteSuccessListener = new InchargeSaveExpenseRequestListener(that, true, null, this.refreshListener, false);
               // The delete is deferred into flatMap so that it runs on the schedulers applied by
               // compose. The success callback ignores the response body.
               Disposable disposable =  Observable.just(true)
                        .flatMap(ok -> ApiClient.getApiService().deleteExpenseById(expense.getId()))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(response -> inchargeDeleteSuccessListener.onRequestSuccess(null), inchargeDeleteSuccessListener::onRequestFailure
                        );
               ((BaseActivity)that).addDisposable(disposable);
                // This refresh runs as soon as the request is started and does not wait for the
                // server's answer.
                if(this.refreshListener != null){
                    refreshListener.onRefreshList(false);
                }

            }
            else{
                try {
                    DeleteBuilder<DbPendingExpense, Object> builder = AppApplication.getDatabaseHelper().getPendingExpenseDao().deleteBuilder();
                    // Offline rows are matched by their local offline id, since an unsynced
                    // expense has no server id to use.
                    builder.where().eq("offline_id", expense.getOfflineId());
                    builder.delete();
                    // The listener receives the removed expense and the DELETE action so it can
                    // update its offline list without a reload.
                    refreshListener.onRefreshOfflineExpenses(expense, ExpenseActionType.DELETE);
                    ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
                } catch (SQLException e) {
                    // On a database error the screen stays open and nothing is refreshed.
                    e.printStackTrace();
                }
            }
        }
    }
}
