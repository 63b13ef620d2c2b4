/*
 * Forwards a confirmed in-policy approval to a callback, passing along the checked item ids and
 * the pending-rejection flag that were captured when the dialog was built.
 */
package com.melmevik.Serko.clicklisteners;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ConfirmInPolicyApprovalClickListener implements DialogInterface.OnClickListener{

    private ArrayList<Integer> checkedApproveItems;
    private ApprovalInPolicyConfirmListener confirmListener;
    private boolean rejectionRequestPending;

    public ConfirmInPolicyApprovalClickListener(ArrayList<Integer> checkedApproveItems, ApprovalInPolicyConfirmListener confirmListener, boolean rejectionRequestPending) {
        this.confirmListener = confirmListener;
        this.checkedApproveItems = checkedApproveItems;
        this.rejectionRequestPending = rejectionRequestPending;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The stored list is passed as the same instance, so anything the caller changed after
        // building the listener is seen here, and the button index is ignored.
        confirmListener.onInPolicySubmissionConfirmed(checkedApproveItems, rejectionRequestPending);
    }

    public interface ApprovalInPolicyConfirmListener{
        void onInPolicySubmissionConfirmed(ArrayList<Integer> checkedApproveItems, boolean rejectionRequestPending);
    }
}
