/*
 * Shows the FAQ page in a web view with JavaScript enabled. The factory builds the fragment with
 * an empty argument bundle, and onCreateView inflates the layout, loads the page and sets the
 * action bar title.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.primo.mobile.android.app.R;

public class FaqFragment extends BaseFragment {

    public static final String TAG = "" + FaqFragment.class.getSimpleName();

    public static FaqFragment newInstance() {
        FaqFragment f = new FaqFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_faq, container,false);
        initViews(v);

        setActionBarTitle(getString(R.string.title_faq));

        return v;
    }

    protected void initViews(View v) {

        WebView webView = (WebView) v.findViewById(R.id.web_view_faq);
        webView.getSettings().setJavaScriptEnabled(true);
        // The address comes from a string resource, so it can be given per locale like any other
        // string.
        webView.loadUrl(getString(R.string.my_account_txt_faq_url));

    }

}
