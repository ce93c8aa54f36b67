// Stand-in for the Zendesk Support SDK 1.x "contact us" screen (com.zendesk.sdk.feedback.ui.ContactZendeskActivity); the service is not rebuilt, so it closes at once.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;

public class ContactZendeskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
