/*
 * Base for the buy-plans fragments: in onCreate it copies five shared typefaces from the
 * application into protected fields for subclasses and turns on options-menu callbacks. By default
 * the menu is emptied and replaced with the empty menu resource. It also offers a guarded
 * keyboard-hiding helper and a visibility hook that writes a log entry.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

public abstract class BaseFragment extends Fragment {

    private static final String logTag = "g";

    protected Typeface typefaceRegular;
    protected Typeface typefaceLight;
    protected Typeface typefaceItalic;
    protected Typeface typefaceSemibold;
    protected Typeface typefaceBold;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched in onCreate, so subclasses can read these fields only from onCreate onward, not
        // in their constructors.
        typefaceRegular = PrimoApplication.getInstance().getRegularTypeface();
        typefaceLight = PrimoApplication.getInstance().getLightTypeface();
        typefaceItalic = PrimoApplication.getInstance().getItalicTypeface();
        typefaceSemibold = PrimoApplication.getInstance().getSemiboldTypeface();
        typefaceBold = PrimoApplication.getInstance().getBoldTypeface();

        // Without this flag the system never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items other menu contributors added, so the inflated resource is
        // all that shows.
        menu.clear();
        inflater.inflate(R.menu.empty, menu);
    }

    protected void hideKeyboard(View view) {
        // getActivity() is null while the fragment is detached, so both checks must pass before
        // the system service is looked up.
        if (isAdded() && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Subclasses override this and call super so the log entry is still written.
     */
    public void onFragmentVisible() {
        LogManager.getInstance().logEntry(3, -1, logTag,
                "onFragmentVisible");
    }
}
