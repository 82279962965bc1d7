/*
 * Opens a single page in an in-app WebView, with a back button and a progress bar that hides when
 * loading finishes.
 */
package com.galronor.radiovietnamonline.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.tools.RadioUtils;

/**
 * Shows a server-sent page: LOAD_URL_ACTION (titled LOAD_TITLE_ACTION) from the More tab, or else
 * the pushed LOAD_URL. The stored LOAD_URL is cleared once it is opened, so MainActivity does not
 * open it again after its next fetch.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the schedule screen's layout, which has the back button, progress bar and
        // WebView.
        setContentView(R.layout.fragment_schedule);
        AppCompatButton btnBack = (AppCompatButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("LOAD_URL_ACTION");
        // An explicit LOAD_URL_ACTION wins; LOAD_URL is used only when it is absent.
        if (url != null) {
            setTitle(getIntent().getStringExtra("LOAD_TITLE_ACTION"));
        } else {
            url = getIntent().getStringExtra("LOAD_URL");
            // Cleared as soon as the pushed page is opened, even before it finishes loading.
            RadioUtils.saveStringSetting(this, "LOAD_URL", null);
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ctrlActivityIndicator);
        WebView webView = (WebView) findViewById(R.id.webView);
        // Pages can run scripts and use DOM storage such as localStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows with the first progress report and hides at 100, so each new page
                // load shows it again.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(url);
    }
}
