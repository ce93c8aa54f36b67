/*
 * Builds the help screen's buttons in onCreateView. They open the FAQ (only when online), the
 * Zendesk contact and request-list screens, the chat bot in the web page viewer, and help-center
 * articles chosen by labels typed in a text field. A rate-app button is styled but does nothing.
 * Several of the listeners also record analytics events through AnalyticsTracker.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.primo.mobile.android.app.R;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.util.StringUtils;

/**
 * Helps user with Zendesk integrations.
 */
public class ZendeskHelpFragment2 extends BaseFragment {


    public static ZendeskHelpFragment2 newInstance() {
        ZendeskHelpFragment2 fragment = new ZendeskHelpFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ZendeskHelpFragment2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zendesk, container, false);

        Button btnFaq;

        btnFaq = (Button) view.findViewById(R.id.help_btn_faq);
        btnFaq.setTypeface(boldTypeface);

        btnFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps are ignored, and no message is shown.
                if(NetworkUtils.isNetworkConnected()) {
                    NavigationManager.getInstance(getActivity()).showFaq();
                }
            }
        });

        Button rateMyApp = (Button)view.findViewById(R.id.zd_btn_rate_my_app);
        rateMyApp.setTypeface(boldTypeface);

        rateMyApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //DISABLED
            }
        });




        Button zdBtnContact = (Button) view.findViewById(R.id.zd_btn_contact);
        zdBtnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactZendeskActivity.class);
                PrimoApplication.getInstance().startIntent(getActivity(), intent);
                AnalyticsTracker.getInstance().trackEvent("Tapped Contact Us");
                // One tap records two separate analytics events.
                AnalyticsTracker.getInstance().trackEvent("Create New Ticket");

            }
        });
        View zdBtnRequestList = view.findViewById(R.id.zd_btn_request_list);
        zdBtnRequestList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RequestActivity.class);
                PrimoApplication.getInstance().startIntent(getActivity(), intent);
                AnalyticsTracker.getInstance().trackEvent("Tapped My Tickets");

            }
        });





        // Declared final so the support button's listener can read the field when it is clicked.
        final EditText supportField = (EditText) view.findViewById(R.id.zd_edittext_support);

        View zdBtnChatBot = view.findViewById(R.id.zd_btn_chatbot);
        zdBtnChatBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the chat-bot URL stored in UserPreferences, or a built-in default when none
                // is stored. The true flag makes the viewer treat the page as the chat bot and
                // send it the user script.
                NavigationManager.getInstance(getActivity()).showWebPageViewer((UserPreferences.getInstance().getUrlChatBot() != null) ? UserPreferences.getInstance().getUrlChatBot(): "https://chatbot.example/chat/",getString(R.string.chat_bot_title),true);
            }
        });

        View zdBtnSupport = view.findViewById(R.id.zd_btn_support);
        zdBtnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Tapped FAQs");
                // Example: "billing,calls" becomes two labels passed together, and "42" alone
                // matches the numeric pattern and is passed as a single string. Labels are not
                // trimmed, so "a, b" gives " b".
                String s = supportField.getText().toString();

                String[] labels = null;

                // hasLength rejects null and empty text, so an empty field leaves labels null and
                // opens the default category.
                if (StringUtils.hasLength(s)) {
                    labels = s.split(",");
                }
                if (labels != null) {
                    // A single numeric input is passed alone, otherwise all comma-separated labels are passed
                    if (labels.length == 1 && labels[0].matches("-?\\d+")) {
                        new SupportActivity.Builder().listArticlesByLabels(labels[0]).show(getActivity());
                    } else {
                        new SupportActivity.Builder().listArticlesByLabels(labels).show(getActivity());
                    }
                } else {
                    // Open the default Zendesk category
                    SupportActivity.startActivityWithCategory(getActivity(), 200291128L);
                }
            }
        });

        setActionBarTitle(getString(R.string.title_help));

        return view;
    }
}
