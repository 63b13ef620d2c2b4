package com.melmevik.Serko.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.melmevik.Serko.R;

/**
 * Full-screen swipe guide that closes only through its button or back.
 */
public class SwipeGuideDialog extends Dialog {

  private Button confirmButton;
  // the activity hosting this dialog
  private Activity that;

  public SwipeGuideDialog(Activity act) {
    super(act);

    that = act;

    // Touches outside can't dismiss it. The back key still can, through onBackPressed.
    this.setCancelable(false);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_guide_swipe);

    // note: set layout params to match parent or the layout will size to be
    // as wide as its content i.e. the text

    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Transparent so the guide overlays the screen beneath.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    confirmButton = (Button) findViewById(R.id.confirm_button);

    confirmButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }

  @Override
  public void onBackPressed() {
    dismiss();
  }

  public Activity getActivity() {
    return that;
  }
}
