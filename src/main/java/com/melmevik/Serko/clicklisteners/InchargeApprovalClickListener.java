package com.melmevik.Serko.clicklisteners;

import java.util.ArrayList;

/**
 * An interface to notify a user's selection to approve or reject the checked items
 */
public interface InchargeApprovalClickListener {
    /**
     * Both methods receive the list of checked items.
     */
    void onApproveSelected(ArrayList<Integer> checkedApproveItems);
    void onRejectSelected(ArrayList<Integer> checkedApproveItems);
}
