/*
 * Handles the reply to approving or rejecting a single itinerary. Both callbacks hide the shared
 * progress bar. A failure reports the error and refreshes the list with false unless a rejection
 * is pending. A successful result gives a toast and a refresh chosen by the fragment type and the
 * rejectPending flag. An unsuccessful one gives a dialog with the server's reason and no refresh.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.incharge.InchargeRejectReasonFragment;
import com.melmevik.Serko.incharge_api.ItinerarySingleApprovalOrRejection;

public class InchargeSingleItineraryApprovalListener {
    private Activity that;
    private InchargeRefreshListListener refreshListListener;
    private Fragment currentFragment;
    /**
     * Fixed at construction; when true, onRefreshCallRejectItems replaces onRefreshList and a
     * failure causes no refresh.
     */
    private boolean rejectionRequestPending = false;

    public InchargeSingleItineraryApprovalListener(Activity that, Fragment currentFragment, InchargeRefreshListListener refreshListListener, boolean rejectPending) {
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

    public void onRequestSuccess(ItinerarySingleApprovalOrRejection result) {

        AppApplication.ProgressbarVisible(false);
        if (result.success) {

            // The calling fragment alone decides the outcome: InchargeRejectReasonFragment means
            // rejection, refreshed with true; anything else means approval, refreshed with false.
            if (this.currentFragment instanceof InchargeRejectReasonFragment) {
                //this is rejection
                Toast.makeText(that, that.getString(R.string.alert_single_reject_requested), Toast.LENGTH_SHORT).show();

                if (rejectionRequestPending) {
                    refreshListListener.onRefreshCallRejectItems();
                } else {
                    refreshListListener.onRefreshList(true);
                }
            } else {

                //this is approval
                Toast.makeText(that, that.getString(R.string.alert_single_approve_requested), Toast.LENGTH_SHORT).show();
                if (rejectionRequestPending) {
                    refreshListListener.onRefreshCallRejectItems();
                } else {
                    refreshListListener.onRefreshList(false);
                }
            }
        } else {
            // A failed single result shows its reason in an untitled dialog, and the list is not
            // refreshed.
            UtilsApp.notificationDialog(that, "", result.reason, "").show();
        }

    }

}
