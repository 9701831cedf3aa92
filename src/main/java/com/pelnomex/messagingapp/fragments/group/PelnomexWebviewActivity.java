/*
 * Reads the title and URL from the intent extras, shows the title on a toolbar with an up arrow,
 * and loads the URL in a WebView with JavaScript enabled. The up arrow and the back key both go
 * through onBackPressed. It steps back through the WebView's history first and closes the activity
 * only when there is no earlier page.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;

/**
 * Shows a web page inside the app <br><strong>extras - PARAM_WEBVIEW_TITLE, PARAM_WEBVIEW_URL</strong>.
 */
public class PelnomexWebviewActivity extends PelnomexBaseActivity {

    private static final String TAG = PelnomexWebviewActivity.class.getSimpleName();

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pelnomex_webview);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("PARAM_WEBVIEW_TITLE"));

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages and their redirects stay inside the app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("PARAM_WEBVIEW_URL"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing the up arrow through onBackPressed gives it the same step-back-in-history
            // behaviour as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
