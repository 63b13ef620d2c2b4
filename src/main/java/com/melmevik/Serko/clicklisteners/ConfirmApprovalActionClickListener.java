/*
 * Forwards the positive button of a bulk approve or reject confirmation dialog to a callback.
 */
package com.melmevik.Serko.clicklisteners;

import android.content.DialogInterface;

import com.melmevik.Serko.incharge_api.enums.ApprovalType;

public class ConfirmApprovalActionClickListener implements DialogInterface.OnClickListener {

    private ApprovalType approvalType;
    private ExpenseApprovalActionConfirmListener confirmListener;

    /**
     * Implemented by the screen that owns the items, so it can carry out the confirmed bulk
     * action.
     */
    public interface ExpenseApprovalActionConfirmListener{
        void onApproveAllConfirmed();
        void onRejectAllConfirmed();
    }

    public ConfirmApprovalActionClickListener(ApprovalType approvalType, ExpenseApprovalActionConfirmListener confirmListener) {
        this.approvalType = approvalType;
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any approval type other than APPROVE leads to the reject callback, and the pressed
        // button index is not used.
        if (approvalType == ApprovalType.APPROVE) {
            confirmListener.onApproveAllConfirmed();
        } else {
            confirmListener.onRejectAllConfirmed();
        }
    }
}
