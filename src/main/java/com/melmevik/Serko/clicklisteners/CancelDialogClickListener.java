/*
 * Closes a dialog by cancelling it, hiding the soft keyboard first when an input field was
 * supplied. Either constructor can be used: the no-argument one leaves the field null, so only the
 * cancel step runs.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.melmevik.Serko.core.UtilsApp;

public class CancelDialogClickListener implements DialogInterface.OnClickListener{

    Activity that;
    EditText sourceView;

    public CancelDialogClickListener() {
    }

    public CancelDialogClickListener(Activity activity, EditText sourceView) {
        that = activity;
        this.sourceView = sourceView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A null field means there is no keyboard to close, so the hide call is skipped and the
        // activity reference is not needed.
        if(sourceView != null){
            UtilsApp.hideSoftInput(that, sourceView);
        }
        // Cancelling rather than dismissing also fires any cancel listener attached to the dialog
        // before it closes.
        dialog.cancel();
    }
}
