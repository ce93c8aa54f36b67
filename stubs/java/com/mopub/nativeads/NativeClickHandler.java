// Stand-in for MoPub's click handler (com.mopub.nativeads.NativeClickHandler): view clicks and click-through URLs.
package com.mopub.nativeads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class NativeClickHandler {

    private final Context context;

    public NativeClickHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnClickListener(View view, final ClickInterface clickInterface) {
        if (view == null) return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInterface.handleClick(v);
            }
        });
    }

    public void clearOnClickListener(View view) {
        if (view != null) view.setOnClickListener(null);
    }

    public void openClickDestinationUrl(String url, View view) {
        if (url == null) return;
        // The URL is opened directly with an ACTION_VIEW intent, without the redirect resolving
        // MoPub does first, and it is silently dropped if no app can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
