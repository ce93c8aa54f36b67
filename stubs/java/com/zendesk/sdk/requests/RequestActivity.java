// Stand-in for the Zendesk Support SDK 1.x "my tickets" screen (com.zendesk.sdk.requests.RequestActivity); the service is not rebuilt, so it closes at once.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;

public class RequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
