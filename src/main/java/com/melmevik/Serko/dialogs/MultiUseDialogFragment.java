/*
 * Builds one of two alert dialogs, chosen by the "action" argument. Privacy policy and fare rules
 * get a text dialog whose body is parsed from HTML and slides up. Web browsing gets a dialog
 * wrapping a JavaScript-enabled WebView that loads the "url" argument. Both use a custom title
 * view filled from "title_text" and a Close button. A non-empty "ga" argument is also reported to
 * Firebase Analytics as the current screen name. Arguments must be set on the fragment before it
 * is shown; without them onCreateDialog returns null.
 */
package com.melmevik.Serko.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;

public class MultiUseDialogFragment extends DialogFragment {

  protected Activity that;
  private AlertDialog.Builder dialogBuilder;

  @Override
  public AlertDialog onCreateDialog(Bundle savedInstanceState) {

    final Bundle args = this.getArguments();
    if(args == null) {
      return null;
    }

    that = getActivity();

    // unwrap the bundle
    Action requestedAction = (Action) args.getSerializable("action");

    Animation anim = AnimationUtils.loadAnimation(that, R.anim.slide_up);
    LayoutInflater inflater = that.getLayoutInflater();

    // With an empty default, both a missing "ga" key and an empty value skip screen tracking.
    if (!args.getString("ga", "").isEmpty()) {
      // track a screen app analytics
      AppApplication.getFirebaseAnalytics().setCurrentScreen(getActivity(), args.getString("ga"), null);
    }

    if (requestedAction == Action.ACTION_GET_PRIVACY_POLICY ||
        requestedAction == Action.ACTION_GET_FARE_RULES) {

      View configView = inflater.inflate(R.layout.dialog_generic_text, null, false);
      View viewTitle = inflater.inflate(R.layout.dialog_generic_title, null, false);

      TextView tvTitle = viewTitle.findViewById(R.id.topTitle);
      TextView tvBody = configView.findViewById(R.id.bodyText);

      tvTitle.setText(args.getString("title_text"));
      tvBody.setText(Html.fromHtml(args.getString("body_text")));

      tvBody.startAnimation(anim);

      dialogBuilder = new AlertDialog.Builder(getActivity());

      dialogBuilder
          .setCustomTitle(viewTitle)
          .setView(configView)
          .setNegativeButton(that.getString(R.string.alert_close), new CancelDialogClickListener());

    } else if (requestedAction == Action.ACTION_BROWSE_WEB_PAGE) {

      View viewTitle = inflater.inflate(R.layout.dialog_generic_title, null, false);

      TextView tvTitle = viewTitle.findViewById(R.id.topTitle);
      tvTitle.setText(args.getString("title_text"));

      // create WebView and configure it
      WebView wvDynamicContent = new WebView(that) {
        // Lets super.onLayout run only on the first layout pass; later passes are swallowed, so
        // the WebView keeps its first layout.
        boolean layoutChangedOnce = false;

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
          if (!layoutChangedOnce) {
            super.onLayout(changed, l, t, r, b);
            layoutChangedOnce = true;
          }
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction,
                                      Rect previouslyFocusedRect) {
          // Always reports focused as true to the superclass, so losing focus is handled as if
          // focus were gained.
          super.onFocusChanged(true, direction, previouslyFocusedRect);
        }

        @Override
        public boolean onCheckIsTextEditor() {
          // Returning true marks the WebView as a text editor, so the input method can attach to
          // fields inside the page.
          return true;
        }
      };

      // The minimum height is given in pixels, not density-independent units.
      wvDynamicContent.setMinimumHeight(200);
      wvDynamicContent.getSettings().setJavaScriptEnabled(true);
      wvDynamicContent.getSettings().setSupportMultipleWindows(true);

      wvDynamicContent.setFocusable(true);
      wvDynamicContent.setFocusableInTouchMode(true);

      wvDynamicContent.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView w) {
          super.onCloseWindow(w);

          Log.i("MultiUseDialogFragment", "onCloseWindow");
        }
      });

      wvDynamicContent.setWebViewClient(new WebViewClient() {
        // Returning true stops the WebView from loading a clicked link itself; with the default of
        // true, links in the page don't navigate unless the caller stores false.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // caller decides whether link navigation inside the page is intercepted
          return args.getBoolean("override_url_loading", true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);

          Log.i("MultiUseDialogFragment", "onPageFinished : " + url);
        }
      });

      wvDynamicContent.requestFocus(View.FOCUS_DOWN);

      wvDynamicContent.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Press and release both request focus so fields in the page can take typing; returning
          // false leaves the event to the WebView's own scroll and click handling.
          int action = event.getAction();
          switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
              if (!v.hasFocus()) {
                v.requestFocus();

              }
              break;
            default:
              break;
          }
          return false;
        }
      });

      wvDynamicContent.loadUrl(args.getString("url"));

      dialogBuilder = new AlertDialog.Builder(getActivity());

      dialogBuilder
          .setCustomTitle(viewTitle)
          .setView(wvDynamicContent)
          .setNegativeButton(that.getString(R.string.alert_close),
              new CancelDialogClickListener());
    }

    return dialogBuilder.create();
  }
}
