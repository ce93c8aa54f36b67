/*
 * Base for the app's fragments. In onCreate it caches five application typefaces, requires the
 * host activity to implement DismissListener, and turns on an options menu, which is replaced by
 * an empty menu resource. The DismissListener is handed to ActionBarHelper whenever a title or
 * search view is shown, and is cleared in onDestroy. It also provides guarded helpers for toasts,
 * hiding the keyboard, back navigation and logging through LogManager.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.activity.actionbar.ActionBarHelper;
import com.ba.mobile.android.primo.callback.DismissListener;
import com.primo.mobile.android.app.R;

/**
 * Base for all {@link Fragment}s.
 */
public class BaseFragment extends Fragment {
    protected Typeface primaryTypeface;
    protected Typeface secondaryTypeface;
    protected Typeface tertiaryTypeface;
    protected Typeface mediumTypeface;
    protected Typeface boldTypeface;
    protected View contentView;
    /**
     * The host activity cast to DismissListener; set in onCreate and null after onDestroy.
     */
    private DismissListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primaryTypeface = PrimoApplication.getInstance().getRegularTypeface();
        secondaryTypeface = PrimoApplication.getInstance().getLightTypeface();
        tertiaryTypeface = PrimoApplication.getInstance().getItalicTypeface();
        mediumTypeface = PrimoApplication.getInstance().getSemiboldTypeface();
        boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
        // The cast fails in onCreate with a localized message when the host activity does not
        // implement DismissListener; a null activity casts without error.
        try {
            callback = (DismissListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getString(R.string.navigation_txt_err_must_imp_callback));
        }
        setHasOptionsMenu(true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindContentView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Existing items are cleared before the empty menu resource is inflated, so the menu shows
        // none of them.
        menu.clear();
        inflater.inflate(R.menu.empty, menu);
    }

    /**
     * Called from onViewCreated with the created root; subclasses can override it to bind their
     * own views.
     */
    protected void bindContentView(View view) {
        this.contentView = view;
    }

    /**
     * Sets the action bar title.
     */
    protected void setActionBarTitle(String title) {
        ActionBarHelper.getInstance(getActivity()).showTitle(title, callback);
    }

    protected SearchView getSearchView() {
        return ActionBarHelper.getInstance(getActivity()).showSearchView(callback);
    }

    protected void showToast(String message) {

        if (message != null && !message.equals("")) {
            Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when the fragment is detached or no view is given. The window token is taken
     * from the view passed in.
     */
    protected void hideKeyboard(View view) {
        if (!isAdded() || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Hands back navigation to the activity's own onBackPressed, which decides whether to pop the
     * back stack or finish.
     */
    protected void navigateBack() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        getActivity().onBackPressed();
    }

    /**
     * Passes level 3 and code -1 to LogManager unchanged; logError passes level 1 together with
     * the throwable.
     */
    protected void logInfo(String specificKey, String error) {
        LogManager.getInstance().logEntry(3, -1, specificKey, error);
    }

    protected void logError(String specificKey, String error, Throwable ex) {
        LogManager.getInstance().logWithCodeError(1, -1, specificKey, error, ex);
    }
}
