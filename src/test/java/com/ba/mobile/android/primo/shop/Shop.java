/*
 * Holds the steps the shop tests share: picking a country through the shop tab's search, and
 * finding views inside a screen or dialog by its fragment tag. in() looks in the dialog's window
 * when the fragment is a DialogFragment with a dialog, and in the fragment's own view otherwise.
 * text() and waitForDialog build on the same tag lookup through AppDriver.
 */
package com.ba.mobile.android.primo.shop;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

/** Steps that the shop tests share: the country search of the shop tab, and views of one screen or dialog. */
final class Shop {

    private Shop() {
    }

    /** Shop tab → taps the country search and types the query in the country search → taps the first suggestion. */
    static void searchAndPick(AppDriver app, String query) {
        app.tab(5);
        AutoCompleteTextView search = app.view(R.id.editText_search_destination);
        // Waits until the plan catalogue has its country groups, so that the suggestions are built
        // from a loaded catalogue.
        app.waitFor("the catalogue", () -> com.ba.mobile.android.primo.account.PlanCatalog.getInstance().getCountryGroups() != null);
        app.click(R.id.editText_search_destination);
        app.type(R.id.editText_search_destination, query);
        app.waitFor("the suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() > 0);
        // Selecting position 0 and then completing has the same effect as tapping the first
        // suggestion.
        search.setListSelection(0);
        search.performCompletion();
        app.idle();
    }

    /** A view of the screen or dialog shown under this tag. */
    @SuppressWarnings("unchecked")
    static <T extends View> T in(AppDriver app, String tag, int id) {
        Fragment fragment = app.fragment(tag);
        // A DialogFragment's views sit in its dialog window rather than in getView(). With no
        // fragment under the tag, fragment is null and getView() throws NullPointerException.
        View root = fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                ? ((DialogFragment) fragment).getDialog().getWindow().getDecorView() : fragment.getView();
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment.
        return (T) root.findViewById(id);
    }

    static String text(AppDriver app, String tag, int id) {
        // String.valueOf turns the CharSequence into a String, so assertEquals against plain
        // strings compares contents.
        return String.valueOf(((TextView) in(app, tag, id)).getText());
    }

    /** Waits for a dialog under this tag (the payment options' tag is blank). */
    static void waitForDialog(AppDriver app, String tag) {
        // instanceof is false for null, so this also waits for the fragment to be added at all.
        app.waitFor("the dialog " + tag, () -> app.fragment(tag) instanceof DialogFragment);
    }
}
