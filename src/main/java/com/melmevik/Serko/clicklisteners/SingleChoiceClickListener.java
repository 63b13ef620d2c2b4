/*
 * Handles a pick in a single-choice dialog by keeping the tapped option as the only selected one
 * and showing it on the button that opened the dialog. The button's text gets the option's display
 * value and its tag gets the option's key, which is what PassportCommitClickListener later reads.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import com.melmevik.Serko.adapters.ProfileOptionsAdapter;

public class SingleChoiceClickListener implements DialogInterface.OnClickListener {
    Activity that;
    ProfileOptionsAdapter adapter;
    Button sourceView;

    public SingleChoiceClickListener(Activity activity, ProfileOptionsAdapter optionsAdapter, Button btn){
        that = activity;
        adapter = optionsAdapter;
        sourceView = btn;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Re-tapping the current choice returns at once, leaving the button unchanged and the
        // dialog open.
        if (adapter.getItem(i).isSelected()) return;
        int count = adapter.getCount();
        for (int j = 0; j < count; j++) {
            if (j == i) {
                adapter.getItem(i).toggleSelection();
            } else {
                adapter.getItem(j).setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
        sourceView.setText(adapter.getItem(i).getValue());
        // The tag, not the text, is what callers treat as the chosen value; a button whose tag is
        // still null counts as unfilled.
        sourceView.setTag(adapter.getItem(i).getKey());
        dialogInterface.dismiss();
    }
}
