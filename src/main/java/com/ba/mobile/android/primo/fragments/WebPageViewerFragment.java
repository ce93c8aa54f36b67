/*
 * Shows one web page in a WebView, with the URL, title and chat-bot flag read from the arguments.
 * For the chat bot, onCreate builds a script that posts the signed-in user's details to the page
 * through window.postMessage. It also queues a one-time reset when the stored last user differs
 * from the current one. The WebView stays hidden behind a progress bar until a page finishes
 * loading. Then, for chat-bot pages on the requested host, the queued reset and afterwards the
 * user script are evaluated. onDestroy clears the WebView's history and cache and loads a blank
 * page.
 */
package com.ba.mobile.android.primo.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.primo.mobile.android.app.R;

/**
 * Fragment class used for displaying various web pages using WebView. The requested page can be passed as a field in the bundle.
 *
 */
public class WebPageViewerFragment extends BaseFragment{
    private WebView webView = null;
    /**
     * Empty until onCreate reads the arguments. Bundle.getString returns null for an absent key,
     * and isSameHost treats a null URL as no match.
     */
    private String pageUrl = "";
    private String pageTitle = "";
    private boolean isChatBot = false;
    /**
     * Built only when arguments exist and AccountManager2 is available; otherwise it stays null
     * and no script is sent.
     */
    private String pageScript;
    private ProgressBar progressBar;
    /**
     * Set in onCreate when the chat-bot user changed, and cleared after the reset has been
     * evaluated without an exception.
     */
    private boolean needsScriptReset = false;

    public static WebPageViewerFragment newInstance(){
        WebPageViewerFragment fragment = new WebPageViewerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public WebPageViewerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            pageUrl = getArguments().getString("webPageUrl");
            pageTitle = getArguments().getString("webPageTitle");
            isChatBot = getArguments().getBoolean("webPageChatBot");
            if(AccountManager2.getInstance() != null) {

                // For the chat bot, a reset is queued only when the stored last user is null or differs from the
                // current one. Storing the current name right away makes the reset happen once per
                // user change.
                if (isChatBot && (UserPreferences.getInstance().getLastLoggedUser() == null ||
                        !UserPreferences.getInstance().getLastLoggedUser().equals(AccountManager2.getInstance().getUsername2()))) {
                    needsScriptReset = true;
                    UserPreferences.getInstance().setLastLoggedUser(AccountManager2.getInstance().getUsername2());
                }

                // Each value is escaped with escapeJs, and a missing value becomes an empty
                // string. Example: username O'Neil with no email gives username : 'O\'Neil',email
                // : '' in the posted object. userType is paid or non-paid, taken from
                // UserPreferences.
                pageScript = "window.postMessage({username : '"+((AccountManager2.getInstance().getUsername2()!=null) ? escapeJs(AccountManager2.getInstance().getUsername2()) : "")+
                        "',email : '" +((AccountManager2.getInstance().getResponse()!=null && AccountManager2.getInstance().getResponse().getUser()!=null && AccountManager2.getInstance().getResponse().getUser().getEmail()!=null) ? escapeJs(AccountManager2.getInstance().getResponse().getUser().getEmail()) : "")+
                        "',platform : 'Android',userType : '"+ ((UserPreferences.getInstance().isPayingUser()) ? "paid" : "non-paid")+
                        "',plan : '"+((AccountManager2.getInstance().getCurrentRatePlan2()!=null) ? escapeJs(AccountManager2.getInstance().getCurrentRatePlan2().getShort_name()) : "")+
                        "',msisdn : '"+((AccountManager2.getInstance().getResponse()!=null && AccountManager2.getInstance().getResponse().getMsisdn()!=null) ? escapeJs(AccountManager2.getInstance().getResponse().getMsisdn()) : "")+
                        "',did : '"+((AccountManager2.getInstance().getDid2()!=null) ? escapeJs(AccountManager2.getInstance().getDid2()) : "")+"'}, '*')";
            }
        }

    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are replaced first; replacing them last would double the backslashes just
        // added before quotes. Example: it's becomes it\'s, and a line break becomes the two
        // characters \n.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // True when the given URL has the same host as the requested page
    private boolean isSameHost(String url) {
        if (url == null || pageUrl == null) {
            return false;
        }
        // Hosts are compared ignoring case. A URL with no host, such as about:blank, never
        // matches, and a pageUrl with no host matches nothing.
        String host = Uri.parse(pageUrl).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_page_viewer, container, false);
        initViews(rootView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void initViews(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        webView = (WebView) rootView.findViewById(R.id.web_page_view);
		/*Enable web scripts and web plugins*/
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // DOM storage lets the loaded page use localStorage and sessionStorage.
        webView.getSettings().setDomStorageEnabled(true);
        try{
            // A failed load call is logged instead of thrown.
            webView.loadUrl(pageUrl);
        }catch (Exception ex){
            LogManager.getInstance().logEntry(1, -1, "webView.loadUrl", ex.getLocalizedMessage());
        }
        // Stays hidden until onPageFinished shows it and removes the progress bar.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // This runs on every finished page. Scripts are sent only for the chat bot, only
                // with a non-empty script, only on the host of the requested page, and only where
                // DeviceUtils allows evaluateJavascript.
                if(isChatBot && pageScript != null && !pageScript.isEmpty() && isSameHost(url) && DeviceUtils.canEvaluateJavascript()) {

                    // The reset is evaluated before the user script. The flag clears only when the
                    // call did not throw, so a failed reset is tried again on the next qualifying
                    // finished page.
                    if(needsScriptReset) {
                        try {
                            // The value returned by the page is ignored.
                            webView.evaluateJavascript("window.postMessage('reset', '*')", new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object value) {
                                    handleResult((String) value);
                                }

                                public void handleResult(String result) {
                                }
                            });
                            needsScriptReset = false;
                        } catch (Exception ex) {
                            LogManager.getInstance().logEntry(1, -1, "webView.evaluateJavascript", ex.getLocalizedMessage());
                        }
                    }

                    try {
                        // The user script is sent on every qualifying finished page, not only the
                        // first.
                        webView.evaluateJavascript(pageScript, new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object value) {
                                handleResult((String) value);
                            }

                            public void handleResult(String result) {
                            }
                        });
                    } catch (Exception ex) {
                        LogManager.getInstance().logEntry(1, -1, "webView.evaluateJavascript", ex.getLocalizedMessage());
                    }
                }
            }
        });
        // Uses the title read in onCreate, which stays empty when no arguments were given.
        setActionBarTitle(pageTitle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing history and cache and loading about:blank drops the page and its stored data
        // when the fragment is destroyed.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }
}
