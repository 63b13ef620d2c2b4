package com.melmevik.Serko.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.melmevik.Serko.R;

/**
 * Shows the page at the "url" extra, or the HTML in "body_text", titled "title_text" and
 * reported to analytics as "ga". With "override_url_loading" links open inside this web view;
 * without it they are handed to the system (the browser).
 */
public class WebviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        that = this;
        Bundle extras = getIntent().getExtras();
        setTitleText(extras.getString("title_text", ""));
        setCurrentScreen(extras.getString("ga"), null);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        if (extras.getBoolean("override_url_loading", false)) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        if (extras.getString("url") != null) {
            webView.loadUrl(extras.getString("url"));
        } else {
            webView.loadDataWithBaseURL(null, extras.getString("body_text", ""), "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
