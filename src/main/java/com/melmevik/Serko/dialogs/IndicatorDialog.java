/*
 * Shows an untitled progress spinner on a transparent window while a request runs, and the user
 * cannot cancel it directly. Pressing back opens a confirmation alert instead, and confirming it
 * runs stopProcessing. That ends any active pull-to-refresh, clears the activity's pending
 * subscriptions, records an analytics event and dismisses the spinner. The dismiss listener also
 * closes a confirmation that is still on screen, so the alert does not stay behind once the
 * spinner goes away.
 */
package com.melmevik.Serko.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;

public class IndicatorDialog extends Dialog {

  private Activity that;
  private AlertDialog alertDialog;
  protected AlertDialog.Builder alertDialogBuilder;

  public IndicatorDialog(Activity act) {
    super(act);
    that = act;

    // With cancelable false, back presses and outside touches don't close the spinner on their
    // own; back is routed to onBackPressed below.
    this.setCancelable(false);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_progressbar);
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    this.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (alertDialog != null && alertDialog.isShowing()) {
          alertDialog.dismiss();
        }
        dialogInterface.dismiss();
      }
    });
  }

  @Override
  public void onBackPressed() {

    // Each back press builds a new alert and stores it in alertDialog, which the dismiss listener
    // checks.
    alertDialogBuilder = new AlertDialog.Builder(that);

    alertDialogBuilder
        .setTitle(that.getString(R.string.alert_stop_processing))
        .setMessage(that.getString(R.string.alert_stop_this_request))
        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
        .setPositiveButton(that.getString(R.string.alert_stop),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // close the confirmation and stop the running request
                dialog.cancel();

                stopProcessing();
              }
            });

    // create alert dialog
    alertDialog = alertDialogBuilder.create();

    // show it
    alertDialog.show();
  }

  /**
   * The host activity is cast to BaseActivity without a check, so any other host throws
   * ClassCastException here; the trip-data queue call only runs when the host is a TravelActivity.
   */
  private void stopProcessing() {

    if (AppApplication.mPullToRefreshLayout != null &&
        AppApplication.mPullToRefreshLayout.isRefreshing()) {
      AppApplication.mPullToRefreshLayout.setRefreshComplete();
    }

    ((BaseActivity) that).clearCompositeDisposable();
    if (that instanceof TravelActivity) {
      ((BaseActivity) that).tripDataQueue(that, -1000,
          "IndicatorDialog stopProcessing");
    }

    // track user action
    UtilsApp.trackGAEvent("User_Action", "Aborted_Network_Load", "");

    IndicatorDialog.this.dismiss();
  }

  public Activity getActivity() {
    return that;
  }
}
