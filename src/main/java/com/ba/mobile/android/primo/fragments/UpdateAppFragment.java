/*
 * Shows an update message and a download button that opens the app's update address with an
 * ACTION_VIEW intent. openUpdate tries the primary update URL resource first. If starting that
 * intent throws an Exception, it tries the fallback URL resource. Only when both attempts throw is
 * the failure logged, and the logged exception is the one from the primary attempt.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

/**
 * Class that adds fragment for updating Primo app.
 */
public class UpdateAppFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_app, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View v) {

        // The message uses the application's regular typeface, while the button uses the inherited
        // bold one.
        Typeface typeface = PrimoApplication.getInstance().getRegularTypeface();

        TextView textViewMessage = (TextView) v.findViewById(R.id.download_textView_message);
        textViewMessage.setTypeface(typeface);

        Button buttonDownload = (Button) v.findViewById(R.id.buttonDownload);
        buttonDownload.setTypeface(boldTypeface);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpdate();
            }
        });
    }

    private void openUpdate() {
        // The fallback URL is tried only when this call throws an Exception.
        try {
            PrimoApplication.getInstance().startIntent(
                    getActivity(),
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.update_URL))
                    )
            );
        } catch (Exception e1) {
            try {
                PrimoApplication.getInstance().startIntent(
                        getActivity(),
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.update_URL_fallback))
                        )
                );
            } catch (Exception e) {
                // Logs e1, the primary URL's exception; the fallback's exception is not logged.
                LogManager.getInstance().logWithCodeError(1, -1, "UpdateAppFragment", "openUpdate", e1);
            }
        }
    }
}
