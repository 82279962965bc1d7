/*
 * Shows a station's schedule page inside a WebView. onCreate styles the status bar and enables
 * JavaScript, DOM storage and a JavaScript bridge in the WebView. A client keeps links to the API
 * host inside the view and hands other links to the system, while a chrome client drives the
 * progress bar. The schedule URL is built from the openUrl extra, signed with an HMAC sent as a
 * header alongside device and theme headers, and loaded.
 */
package com.galronor.radiovietnamonline.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.util.HashMap;
import java.util.Map;

public class ScheduleActivity extends AppCompatActivity {
    public static String currentUrl = "";

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gray status bar from Lollipop, white from Marshmallow, with dark icons unless the stored
        // theme is dark.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getResources().getColor(R.color.statusBarGray));


        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarWhite));
            if ("dark".equals(RadioUtils.getStringSetting(this, "themePref", "light"))) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        setContentView(R.layout.fragment_schedule);
        AppCompatButton btnBack;
        btnBack = (AppCompatButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    finish();
            }
        });
        String openUrl = getIntent().getStringExtra("openUrl");
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ctrlActivityIndicator);

        final WebView mWebView = (WebView) findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= 29) {
            // Forced dark rendering is requested only on API 29 and later, and only in the dark
            // theme.
            if (RadioUtils.isDarkTheme(this)) {
                mWebView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }

        mWebView.setBackgroundColor(getResources().getColor(R.color.backgroundWhite));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // Page scripts reach the WebAppBridge methods through a global object named
        // RadioVietNamOnline.
        mWebView.addJavascriptInterface(new WebAppBridge(this), "RadioVietNamOnline");

        mWebView.setWebViewClient(new WebViewClient() {
            private void showError(WebView view, int errorCode, String description, Uri failingUrl) {

                // Replaces the page with a red timeout message; the error details passed in do not
                // appear in the text.
                view.loadData("<html><body style=\"color:red;height:200px;font-size: 30px; \"><strong>" + getString(R.string.connect_timeout) + "</strong></body></html>", "text/html; charset=utf-8", "UTF-8");
            }

            private boolean isApiUrl(Uri target) {
                // Compares only host and scheme, case-insensitively, with the radioApi resource,
                // so any path on that host matches; a URL without a host never matches.
                Uri base = Uri.parse(getString(R.string.radioApi));
                return target.getHost() != null && base.getHost() != null
                        && target.getHost().equalsIgnoreCase(base.getHost())
                        && target.getScheme() != null
                        && target.getScheme().equalsIgnoreCase(base.getScheme());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Older callback, which gets the failing URL as text, so it is parsed before
                // showError.
                showError(view, errorCode, description, Uri.parse(failingUrl));
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
                // A failed image or script leaves the page as it is.
                if (!req.isForMainFrame()) return;
                // Only main-frame failures replace the page.
                showError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never follows a link on its own. tel:
                // opens the dialer; any URL containing mailto: goes to a mail handler; API-host
                // URLs are loaded into this view; everything else opens in an outside app. If no
                // app handles the intent, the tap does nothing.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    return true;
                } else if (url.contains("mailto:")) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                    }

                    return true;
                } else {
                    Uri target = Uri.parse(url);
                    if (isApiUrl(target)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    return true;
                }
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);

                // The bar stays visible until loading reports 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }



        });

        // A missing or empty extra falls back to the r_voh99 station.
        if (openUrl == null || "".equals(openUrl))
            openUrl = "r_voh99";
        // The current time in milliseconds, sent as c_code, makes each URL distinct, so each load
        // gets a fresh HMAC computed over the whole URL, query included.
        String targetUrl = getString(R.string.radioApi) + "schedule?imgNm=" + openUrl + "&c_code=" + System.currentTimeMillis();
        String toEncode = targetUrl;
        String encode = RadioUtils.hmacSha512Hex(toEncode, "HMAC_SECRET_PLACEHOLDER");
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Map<String, String> headerMap = new HashMap<>();

        headerMap.put("X-CSRF-TOKEN", encode);

        // user_id carries the device's ANDROID_ID; theme is "true" or "false".
        headerMap.put("user_id", android_id);
        headerMap.put("theme", String.valueOf(RadioUtils.isDarkTheme(this)));
        headerMap.put("User-Info", RadioUtils.buildUserInfo());


        // The app marker is appended to the stock user agent, so the server still sees the
        // WebView's own identification.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " Radio_VietNam_Online_com.example.radiovietnamonline_6.3.1");
        // The headers go with this request only.
        mWebView.loadUrl(targetUrl, headerMap);


    }


}
