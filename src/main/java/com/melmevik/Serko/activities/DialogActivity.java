package com.melmevik.Serko.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.melmevik.Serko.core.UtilsApp;

/**
 * Shows an informational push notification's "title" and "message" extras as a dialog over a
 * translucent window, and closes when the dialog goes away.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");

        AlertDialog dialog = UtilsApp.notificationDialog(this, title, message, "");
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }
}
