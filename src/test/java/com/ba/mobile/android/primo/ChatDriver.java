/*
 * Drives the chat screens for the chat tests on top of one AppDriver. It logs in and waits until
 * the XMPP server lists the session, opens chats from the Chats tab, sends messages and reads back
 * what the screen shows. The test screen is never drawn, so every read first measures and lays out
 * the views at a fixed 480-pixel width. Only views that report isShown() are then collected.
 * texts() flattens a view tree into one " | "-joined string, which tests match with startsWith or
 * contains.
 */
package com.ba.mobile.android.primo;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ba.mobile.android.primo.fragments.ChatFragment;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

import standin.server.Account;
import standin.server.Ejabberd;

/** The chat steps that the chat tests share: the user's own account logged in, the Chats tab, a chat opened by name. */
final class ChatDriver {

    final AppDriver app = new AppDriver();
    /**
     * Set by logIn. Null before then; later steps use its xmppUsername and password.
     */
    Account me;

    /** The phone's Android id (the app's XMPP resource and message ids); Robolectric's settings have none. */
    static final String ANDROID_ID = "5a1e2b3c4d5e6f70";

    ChatDriver() {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** Logs in through the screens (as a new account unless the server holds it) and waits for its XMPP session. */
    ChatDriver logIn(String username) {
        // An account the server already holds logs in with its stored password. Any other username
        // becomes a new account with the fixed password "secret-pw1".
        me = app.server.state.byUsername(username);
        if (me == null) {
            me = app.logInAsNewUser(username, "secret-pw1");
        } else {
            app.launchToLogin();
            app.logIn(username, me.password);
            app.waitFor("the main screen", app::onMainScreen);
        }
        // The JID is built from the XMPP username, Ejabberd's domain and a "/", and the wait
        // passes once the server's connected users contain it.
        String jid = me.xmppUsername + "@" + Ejabberd.DOMAIN + "/";
        app.waitFor("the XMPP session", () -> Ejabberd.connectedUsers().contains(jid));
        return this;
    }

    /** Taps a tab of the main screen (0 home ... 2 chats). */
    void tab(int index) {
        ((TabLayout) app.view(R.id.tab_layout)).getTabAt(index).select();
        // Selecting a tab queues its fragment change, and idle() runs that change before the
        // caller looks at the screen.
        app.idle();
    }

    /** Chats tab → new-chat button → types the username into the search field and leaves it: the chat opens. */
    void openNewChat(String username) {
        startChat(username);
        // The chat counts as open only when both the message field and the action bar are shown.
        app.waitFor("the chat with " + username, () -> app.view(R.id.edit_text_message).isShown()
                && app.view(R.id.relative_layout_action).isShown());
    }

    /** Taps the open chat's add-contact bar: the partner becomes a contact (and a roster entry). */
    void addContact() {
        tap(app.view(R.id.button_action));
        // The action bar hides once the contact is added, and that is the signal this wait uses.
        app.waitFor("the contact added", () -> !app.view(R.id.relative_layout_action).isShown());
    }

    /** Puts the phone on Wi-Fi (the app shares files only there, unless the user allows mobile data). */
    static void onWifi() {
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The shadow makes a connected Wi-Fi network the active one.
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** Chats tab → new-chat button → types a username or number into the search field and leaves it. */
    void startChat(String username) {
        tab(2);
        app.click(R.id.fab);
        app.waitFor("the new chat", () -> chatFragment() != null);
        SearchView search = app.view(R.id.search_view);
        // The query is set without submitting it. Focusing and then clearing focus on the inner
        // text field counts as leaving the field, which opens the chat, and idle() runs the queued
        // UI work.
        search.setQuery(username, false);
        app.idle();
        View field = search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        field.requestFocus();
        field.clearFocus();
        app.idle();
    }

    /** The chat on the screen, or null. */
    ChatFragment chatFragment() {
        for (android.app.Fragment fragment : app.activity.getFragmentManager().getFragments()) {
            // Only a resumed ChatFragment counts, so a chat that exists but is not in front
            // returns null.
            if (fragment instanceof ChatFragment && fragment.isResumed()) {
                return (ChatFragment) fragment;
            }
        }
        return null;
    }

    /** Types a message and taps send (the chat's or, in SMS mode, the SMS button). */
    void send(String text) {
        app.type(R.id.edit_text_message, text);
        View chat = app.view(R.id.button_send_message);
        // When the chat's send button is hidden, the SMS send button is tapped instead.
        tap(chat.isShown() ? chat : app.view(R.id.button_send_sms));
    }

    /** The texts of the chat's rows (body, then time and state), as shown. */
    List<String> rows() {
        ListView list = app.view(R.id.message_listView);
        // A forced layout at 480 by at most 4000 pixels makes the list create its row views. Only
        // the rows laid out as children are returned, not every item in the adapter.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The shown views with this id, after a layout pass of the screen. */
    List<View> views(int id) {
        return views(app.activity.getWindow().getDecorView(), id);
    }

    /** The shown views with this id under a window's root (a dialog's), after a layout pass. */
    static List<View> views(View root, int id) {
        // Every root, including a dialog window, gets the same 480x800 layout, so isShown() and
        // the children are up to date before the search.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A view that is not shown prunes its whole subtree, because none of its children can be
        // shown either.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The shown view with this id whose texts contain the text, or null. */
    View shown(int id, String text) {
        for (View view : views(id)) {
            if (texts(view).contains(text)) {
                return view;
            }
        }
        return null;
    }

    /** The list row (a list's child) that holds the shown view with this id and text. */
    View row(int id, String text) {
        View view = shown(id, text);
        // Climbs parents until the parent is an AbsListView or a RecyclerView, so the result is
        // the row itself. If no view matches, the result is null.
        while (view != null && !(view.getParent() instanceof android.widget.AbsListView || view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps a view that the screen shows. */
    void tap(View view) {
        if (!view.isShown()) {
            // A hidden view fails with its resource name instead of being clicked, because
            // performClick does not check visibility.
            throw new AssertionError(view.getResources().getResourceEntryName(view.getId()) + " is not shown");
        }
        view.performClick();
        app.idle();
    }

    /** Taps an item of the action bar's menu; it must be shown there. */
    void menu(int id) {
        android.view.Menu menu = toolbar(app.activity.getWindow().getDecorView()).getMenu();
        android.view.MenuItem item = menu.findItem(id);
        // A missing or invisible item fails the test rather than being fired through
        // performIdentifierAction.
        if (item == null || !item.isVisible()) {
            throw new AssertionError("no menu item " + app.activity.getResources().getResourceEntryName(id));
        }
        menu.performIdentifierAction(id, 0);
        app.idle();
    }

    /**
     * A depth-first search returns the first support Toolbar found under the view, or null.
     */
    private static android.support.v7.widget.Toolbar toolbar(View view) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            return (android.support.v7.widget.Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All texts under a view, joined by " | ". */
    static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView ends the walk with its own text, even an empty one. This includes an
            // EditText, so typed text counts too.
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only VISIBLE children are read, and empty texts add no separator. For example, a
                // row with body "hi", time "10:00" and an empty state gives "hi | 10:00".
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    String text = texts(group.getChildAt(i));
                    if (!text.isEmpty()) {
                        sb.append(sb.length() > 0 ? " | " : "").append(text);
                    }
                }
            }
        }
        return sb.toString();
    }
}
