/*
 * Shows privacy-policy or terms text as HTML in WebviewActivity. The constructor shows the shared
 * progress bar, and populate hides it after starting the web view. On failure, a copy held in
 * CacheUtils for the same action is displayed instead, if one exists; otherwise the error is
 * reported. Both callbacks converge on populate, which renders headings and lines and tags the
 * page for the two known actions.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.Paragraphs;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.util.CacheUtils;

public class ParagraphRequestListener {

    private String title;
    private Activity that;
    private Action action;

    public ParagraphRequestListener(Activity that, String title, Action action) {
        this.that = that;
        this.title = title;
        this.action = action;

        AppApplication.ProgressbarVisible(true);
    }

    public void onRequestFailure(Throwable e) {

        // Only the privacy-policy and terms actions have a cached fallback. Any other action, or a
        // null cache entry, reports the error instead.
        Paragraphs paragraphs = null;
        if (action == Action.ACTION_GET_PRIVACY_POLICY) {
            paragraphs = CacheUtils.privacy;
        } else if (action == Action.ACTION_GET_TERMS_CONDITIONS) {
            paragraphs = CacheUtils.terms;
        }
        if (paragraphs == null) {
            Log.e(getClass().getName(), "OnRequestFailure");
            AppApplication.ProgressbarVisible(false);
            UtilsApp.processErrorResponse(that, e);
        } else {
            Log.e(getClass().getName(), "Using cached response");
            populate(paragraphs);
        }

    }

    public void onRequestSuccess(Paragraphs paragraphs) {
        populate(paragraphs);
    }

    /**
     * Public and callable with any Paragraphs. It builds the same heading and line markup as the
     * fare-rules page, but without per-section h2 titles.
     */
    public void populate(Paragraphs paragraphs) {
        StringBuilder paragraphsText = new StringBuilder();
        paragraphsText.append("<p>");
        for (Paragraph para : paragraphs.paragraphs) {
            if (para.heading != null) {
                paragraphsText.append("</p><p><h3><font color=\"" +
                        that.getString(R.string.webview_paragraph_color) +
                        "\">");
                paragraphsText.append(para.heading);
                paragraphsText.append("</font></h3>");
            }
            for (String line : para.lines) {
                String text = line.replace("http://", "https://");
                paragraphsText.append(text);
                paragraphsText.append("<br>");
            }
        }
        paragraphsText.append("</p>");
        Intent privacyIntent = new Intent(that, WebviewActivity.class);
        privacyIntent.putExtra("title_text", this.title);
        privacyIntent.putExtra("body_text", paragraphsText.toString());
        privacyIntent.putExtra("override_url_loading", false);

        // For any other action no "ga" extra is added.
        if (action == Action.ACTION_GET_PRIVACY_POLICY) {
            privacyIntent.putExtra("ga", "Privacy_Policy");
        } else if (action == Action.ACTION_GET_TERMS_CONDITIONS) {
            privacyIntent.putExtra("ga", "Terms_Conditions");
        }
        that.startActivity(privacyIntent);

        AppApplication.ProgressbarVisible(false);

    }
}
