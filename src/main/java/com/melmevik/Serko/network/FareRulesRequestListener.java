/*
 * Turns a fare-rules response into an HTML page and opens it in WebviewActivity. The constructor
 * shows the shared progress bar, so an instance should be created just before the request is sent.
 * Exactly one of the two callbacks is then expected to hide it again. A failure is passed to
 * UtilsApp.processErrorResponse with the stored Activity. A success builds the markup from every
 * fare rule and starts the web view with the stored title.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.FareRules;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.responses.AirChangeRulesResponse;
import com.melmevik.Serko.core.UtilsApp;

public class FareRulesRequestListener {

    private Activity that;
    private Action action;
    private String title;

    public FareRulesRequestListener(Activity that, String title, Action action) {
        this.that = that;
        this.title = title;
        this.action = action;

        AppApplication.ProgressbarVisible(true);
    }

    public void onRequestFailure(Throwable e) {
        Log.e(getClass().getName(), "OnRequestFailure");
        AppApplication.ProgressbarVisible(false);

        UtilsApp.processErrorResponse(that, e);

    }

    /**
     * Builds a single HTML string: for each fare rule an h2 with its formatted id, then each
     * paragraph's optional coloured h3 heading followed by its lines, each ended by <br>. Every
     * section starts by closing the previous <p>, so the leading "<p>" is paired with the first
     * "</p>".
     */
    public void onRequestSuccess(AirChangeRulesResponse fareRule) {


        StringBuilder paragraphsText = new StringBuilder();
        paragraphsText.append("<p>");
        for (FareRules fr : fareRule.fareRules) {
            paragraphsText.append("</p><p><h2>");
            // Prefixing with "" turns fareId into a String before it is placed into the localized
            // fare_rule format.
            paragraphsText.append(String.format(that.getString(R.string.fare_rule), "" + fr.fareId));
            paragraphsText.append("</h2>");
            for (Paragraph para : fr.rules) {
                if (para.heading != null) {
                    paragraphsText.append("</p><p><h3><font color=\"" +
                            that.getString(R.string.webview_paragraph_color) +
                            "\">");
                    paragraphsText.append(para.heading);
                    paragraphsText.append("</font></h3>");
                }
                for (String line : para.lines) {
                    paragraphsText.append(line);
                    paragraphsText.append("<br>");
                }
            }
            paragraphsText.append("</p>");
        }
        paragraphsText.append("</p>");
        // WebviewActivity reads these extras by key, so the key strings must match there; "ga"
        // labels this page Fare_Rules.
        Intent privacyIntent = new Intent(that, WebviewActivity.class);
        privacyIntent.putExtra("title_text", this.title);
        privacyIntent.putExtra("ga", "Fare_Rules");
        privacyIntent.putExtra("body_text", paragraphsText.toString());
        privacyIntent.putExtra("override_url_loading", false);
        that.startActivity(privacyIntent);
        // The progress bar is hidden only after the web view activity has been started.
        AppApplication.ProgressbarVisible(false);

    }
}
