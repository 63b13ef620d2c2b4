/*
 * Handles the reply to approving or rejecting a single expense. Both callbacks hide the shared
 * progress bar. A failure reports the error and, unless a rejection is pending, refreshes the list
 * with false. A successful result shows a toast and refreshes according to the fragment type and
 * the pending flag. An unsuccessful one shows its reason in an untitled dialog.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.incharge.InchargeRejectReasonFragment;
import com.melmevik.Serko.incharge_api.ExpenseSingleApprovalOrRejection;

public class InchargeSingleExpenseApprovalListener {
    private Activity that;
    private InchargeRefreshListListener refreshListListener;
    private Fragment currentFragment;
    /**
     * When true, a success calls onRefreshCallRejectItems instead of onRefreshList, and a failure
     * skips the refresh.
     */
    private boolean rejectionRequestPending = false;

    public InchargeSingleExpenseApprovalListener(Activity that, Fragment currentFragment, InchargeRefreshListListener refreshListListener, boolean rejectPending) {
        this.that = that;
        this.currentFragment = currentFragment;
        this.refreshListListener = refreshListListener;
        this.rejectionRequestPending = rejectPending;
    }

    public void onRequestFailure(Throwable e) {
        AppApplication.ProgressbarVisible(false);
        UtilsApp.processErrorResponse(that, e);

        if (!rejectionRequestPending) {
            refreshListListener.onRefreshList(false);
        }
    }


    public void onRequestSuccess(ExpenseSingleApprovalOrRejection result) {
        AppApplication.ProgressbarVisible(false);
        if (result.success) {
            // Rejection versus approval is inferred only from whether the caller is
            // InchargeRejectReasonFragment.
            if (this.currentFragment instanceof InchargeRejectReasonFragment) {
                //this is rejection
                Toast.makeText(that, that.getString(R.string.alert_single_reject_requested), Toast.LENGTH_SHORT).show();
                // A null refresh listener is tolerated on success: the toast still appears and no
                // refresh is made.
                if (this.refreshListListener != null) {
                    if (rejectionRequestPending) {
                        refreshListListener.onRefreshCallRejectItems();
                    } else {
                        refreshListListener.onRefreshList(true);
                    }
                }
            } else {
                //this is approval
                Toast.makeText(that, that.getString(R.string.alert_single_approve_requested), Toast.LENGTH_SHORT).show();
                if (this.refreshListListener != null) {
                    if (rejectionRequestPending) {
                        refreshListListener.onRefreshCallRejectItems();
                    } else {
                        refreshListListener.onRefreshList(false);
                    }
                }
            }
        } else {
            // An unsuccessful result shows the server's reason and leaves the list unrefreshed.
            UtilsApp.notificationDialog(that, "", result.reason, "").show();

        }

    }


}
