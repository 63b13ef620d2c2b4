/*
 * Handles the reply to a batch approval or rejection of itineraries, in the same way as the
 * expense batch listener. Both callbacks hide the shared progress bar. A failure reports the error
 * and, unless a rejection is pending, refreshes the list with false. A success joins every
 * unsuccessful item's reason into one message. An empty message gives a toast counting all results
 * plus a refresh chosen by the fragment type and the pending flag; a non-empty one gives only an
 * untitled dialog.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.incharge.InchargeRejectReasonFragment;
import com.melmevik.Serko.incharge_api.ItineraryMultipleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ItinerarySingleApprovalOrRejection;

public class InchargeMultipleItineraryApprovalListener {
    private Activity that;
    private InchargeRefreshListListener refreshListListener;
    private Fragment currentFragment;
    /**
     * Set once in the constructor; it routes a success to onRefreshCallRejectItems and suppresses
     * the refresh after a failure.
     */
    private boolean rejectionRequestPending = false;

    public InchargeMultipleItineraryApprovalListener(Activity that, Fragment currentFragment, InchargeRefreshListListener refreshListListener, boolean rejectPending) {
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

    public void onRequestSuccess(ItineraryMultipleApprovalOrRejection result) {
        AppApplication.ProgressbarVisible(false);
        String errorMessage = "";
        // Example: with four results of which one fails with reason R, the message is "R\n". The
        // toast and refresh are skipped even though three items succeeded.
        for (ItinerarySingleApprovalOrRejection expResult : result.results
                ) {
            if (!expResult.success) {
                errorMessage = errorMessage + expResult.reason + "\n";
            }
        }
        if (errorMessage.isEmpty()) {
            // A rejection is assumed only when the calling fragment is
            // InchargeRejectReasonFragment; any other fragment, including null, is treated as an
            // approval.
            if (this.currentFragment instanceof InchargeRejectReasonFragment) {
                //this is rejection
                Toast.makeText(that, that.getString(R.string.alert_multi_reject_requested, "" + result.results.size()), Toast.LENGTH_SHORT).show();

                if (rejectionRequestPending) {
                    refreshListListener.onRefreshCallRejectItems();
                } else {
                    refreshListListener.onRefreshList(true);
                }
            } else {
                //this is approval
                Toast.makeText(that, that.getString(R.string.alert_multi_approve_requested, "" + result.results.size()), Toast.LENGTH_SHORT).show();
                if (rejectionRequestPending) {
                    refreshListListener.onRefreshCallRejectItems();
                } else {
                    refreshListListener.onRefreshList(false);
                }
            }
        } else {
            UtilsApp.notificationDialog(that, "", errorMessage, "").show();
        }


    }
}
