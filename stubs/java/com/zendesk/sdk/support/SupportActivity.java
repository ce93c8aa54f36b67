// Stand-in for the Zendesk Support SDK 1.x help-center screen (com.zendesk.sdk.support.SupportActivity); the help center is not rebuilt, so it closes at once.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SupportActivity extends Activity {

    private static final String EXTRA_CATEGORY_ID = "category_id";
    private static final String EXTRA_LABEL_NAMES = "label_names";

    public static void startActivityWithCategory(Context context, long categoryId) {
        start(context, new Intent(context, SupportActivity.class).putExtra(EXTRA_CATEGORY_ID, categoryId));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static class Builder {
        private String[] labelNames;

        public Builder listArticlesByLabels(String... labelNames) {
            this.labelNames = labelNames;
            return this;
        }

        public void show(Context context) {
            // The labels go into an extra that onCreate never reads, so no articles appear, where
            // the SDK lists those carrying the labels.
            start(context, new Intent(context, SupportActivity.class).putExtra(EXTRA_LABEL_NAMES, labelNames));
        }
    }
}
