/*
 * Shows a full-screen, untitled policy dialog whose HTML message the user accepts or declines.
 * Each button reports the choice to the optional listener as BUTTON_POSITIVE or BUTTON_NEGATIVE
 * and then dismisses, while the back key dismisses without notifying the listener.
 */
package com.melmevik.Serko.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melmevik.Serko.R;

public class CancellationPolicyDialog extends Dialog {
    private TextView messageView;
    private CharSequence messageText;
    private OnClickListener clickListener;

    public CancellationPolicyDialog(Activity context) {
        super(context);
        // Touching outside does nothing, while the back key is overridden separately to dismiss.
        setCancelable(false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cancel_policy);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Looks up the platform message id inside the custom layout.
        messageView = (TextView) findViewById(android.R.id.message);
        if(messageText != null)
            messageView.setText(messageText);

        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                if(clickListener != null)
                    clickListener.onClick(CancellationPolicyDialog.this, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null)
                    clickListener.onClick(CancellationPolicyDialog.this, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * With a null listener the buttons only dismiss.
     */
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setMessage(CharSequence text) {
        messageText = text;
        if(messageView != null)
            messageView.setText((text != null) ? Html.fromHtml(text.toString()) : "");
    }
}
