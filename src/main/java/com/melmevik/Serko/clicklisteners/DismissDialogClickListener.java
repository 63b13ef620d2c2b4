/*
 * Closes a dialog by dismissing it, hiding the soft keyboard first when an input field was
 * supplied. Unlike cancelling, dismissing does not fire the dialog's cancel listener.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.melmevik.Serko.core.UtilsApp;

public class DismissDialogClickListener implements DialogInterface.OnClickListener{

    Activity that;
    EditText sourceView;

    public DismissDialogClickListener() {
    }

    public DismissDialogClickListener(Activity activity, EditText sourceView) {
        that = activity;
        this.sourceView = sourceView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // With no field, as from the no-argument constructor, the keyboard step is skipped.
        if(sourceView != null){
            UtilsApp.hideSoftInput(that, sourceView);
        }
        dialog.dismiss();
    }
}
