/*
 * Shows a support page in a WebView. The URL comes from the "supportUrl" intent extra, and the
 * toolbar title comes from "ToolBarTitle".
 */
package com.belmelio.datarewards.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.belmelio.datarewards.AppResources;

import simplifii.framework.activity.BaseActivity;

public class SupportWeb extends BaseActivity {
    private String supportUrl;
	private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_support_web);
        supportUrl = getIntent().getStringExtra("supportUrl");
        String title = getIntent().getStringExtra("ToolBarTitle");
        // A missing or empty title falls back to the default support title string.
        if(TextUtils.isEmpty(title))
            initToolBar(getString(AppResources.string.title_support));
        else
            initToolBar(title);
        webView = (WebView) findViewById(AppResources.id.webview);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript is turned on before loading, so scripts on the page run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(supportUrl);
    }

}
