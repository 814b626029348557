package com.talvato.android.quinoa.lib.visit;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the data opt-out page given in the "url" extra, opened from the foreground notification's
 * More Info action.
 */
public class DataOptOutWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(TravelAndArrivalForegroundService.MORE_INFO_URL_KEY);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
