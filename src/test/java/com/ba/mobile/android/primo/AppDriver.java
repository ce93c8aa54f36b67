/*
 * Test helper that runs the real app activity under Robolectric against a server that each driver
 * starts for itself. Tests call launch, launchToLogin or logInAsNewUser first, because activity
 * and controller are set there and every view helper reads the current activity. Each interaction
 * helper finds its view by id, acts, then idles the main looper once. waitFor keeps advancing the
 * looper by real elapsed time until a condition holds, and fails on timeout or on any uncaught
 * exception caught by the handler installed in the constructor. The list helpers lay out or build
 * rows straight from adapters, so tests can read text from rows that are not on screen.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.server.Account;
import standin.server.StandInServer;

/**
 * Drives the app as a user does: starts the stand-in server, starts the app through the launcher
 * intent, types into views, presses buttons and waits for the server's answers on the main looper.
 */
public final class AppDriver {

    /**
     * Each driver starts its own server; tests reach its state and records through this field.
     */
    public final StandInServer server = StandInServer.start();
    public UserActionActivity activity;
    public ActivityController<UserActionActivity> controller;
    /** An exception that no code caught on a thread of its own (on a phone it ends the app); waits fail with it. */
    private volatile AssertionError crash;

    public AppDriver() {
        // The default handler is global to the JVM, so each new driver replaces the previous one's
        // handler; only the first crash is kept.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            if (crash == null) {
                crash = new AssertionError("the app died: uncaught on thread " + thread.getName(), e);
            }
        });
    }

    /** Starts the app through the package's launcher intent. */
    public UserActionActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Fails at once if the manifest's application class is not PrimoApplication.
        assertTrue(app instanceof PrimoApplication);
        // The launcher intent starts the app as the home screen would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(UserActionActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Ends the activity as leaving the app does and starts it again through the launcher intent (a new start). */
    public UserActionActivity restart() {
        controller.pause().stop().destroy();
        launch();
        waitFor("the main screen", this::onMainScreen);
        return activity;
    }

    /** Starts the app and goes from the tutorial (first start) to the login screen. */
    public UserActionActivity launchToLogin() {
        launch();
        View tutorial = activity.findViewById(R.id.tutorial_screen);
        if (tutorial != null && tutorial.isShown()) {
            ViewGroup pages = (ViewGroup) tutorial;
            // The tutorial's last child is treated as the next button and clicked four times to
            // page through; when no tutorial shows, this is skipped.
            View next = pages.getChildAt(pages.getChildCount() - 1);
            for (int page = 0; page < 4; page++) {
                next.performClick();
                idle();
            }
        }
        waitFor("the login screen", () -> fragment("LoginSignUpFragment") != null);
        return activity;
    }

    /** Signs up through the screens: login screen → sign-up → form → the account is created and logged in. */
    public void signUp(String username, String password, String email) {
        fillSignUpForm(username, password, email);
        click(R.id.buttonSingUp);
    }

    /** Opens the sign-up form from the login screen and fills it in; the username is checked on the way. */
    public void fillSignUpForm(String username, String password, String email) {
        click(R.id.signup_text);
        waitFor("the sign-up form", () -> fragment("RegisterFragment") != null);
        type(R.id.editTextFirstName, "Ada");
        type(R.id.editTextLastName, "Lovelace");
        type(R.id.editTextEmail, email);
        type(R.id.editTextUsername, username);
        // Focus leaves the username field before the wait, which then needs the availability mark
        // to become visible.
        blur(R.id.editTextUsername);
        waitFor("the username check", () -> view(R.id.username_available).getVisibility() == View.VISIBLE);
        type(R.id.editTextPassword, password);
        type(R.id.editTextConfirmPassword, password);
        click(R.id.checkBoxTermsOfUse);
    }

    /** Logs in through the screens: username → password → sign in. */
    public void logIn(String username, String password) {
        type(R.id.edit_text_username, username);
        click(R.id.btn_sign_in);
        waitFor("the password screen", () -> fragment("LoginPasswordFragment") != null);
        type(R.id.editTextPassword, password);
        // The same button id is pressed on both the username fragment and the password fragment.
        click(R.id.btn_sign_in);
    }

    /** Starts the app and logs in through the screens as a new account that the server holds; waits for the main screen. */
    public Account logInAsNewUser(String username, String password) {
        Account account = server.state.createAccount(username, password);
        launchToLogin();
        logIn(username, password);
        waitFor("the main screen", this::onMainScreen);
        return account;
    }

    /** The main screen shows: its tab bar holds the six tabs. */
    public boolean onMainScreen() {
        View tabs = activity.findViewById(R.id.tab_layout);
        // Six tabs in the support TabLayout mark the full main screen; a missing or hidden tab bar
        // means false.
        return tabs != null && tabs.isShown() && ((android.support.design.widget.TabLayout) tabs).getTabCount() == 6;
    }

    /** Another app (the contacts app, a notification) brings the running app forward with an intent. */
    public void openFromOutside(Intent intent) {
        // Pauses and stops before newIntent, following the lifecycle Android gives an activity in
        // the background that receives an intent.
        controller.pause().stop();
        controller.newIntent(intent);
        controller.restart().start().resume().postResume();
        idle();
    }

    /**
     * Starts the app's messaging service for each push that the Firebase messaging stand-in handed over
     * (Robolectric only records a startService); server messages may come that way instead of over the socket.
     */
    public boolean deliverPushes() {
        Intent intent;
        // Peeks before taking, so any other started service stays queued and ends the loop instead
        // of being consumed.
        while ((intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null
                && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Each push gets its own freshly created service, started with flags 0 and start id 1.
            Robolectric.buildService(com.ba.mobile.android.primo.api.gcm.GcmIntentService.class, intent).create().startCommand(0, 1);
        }
        // Always true, so it can serve as a waitFor condition that delivers pushes on every poll.
        return true;
    }

    public Fragment fragment(String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment found by its tag but not added counts as absent.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            // fail throws, so the cast below never runs on null.
            fail("no view " + activity.getResources().getResourceEntryName(id) + " on the screen");
        }
        return (T) view;
    }

    public void type(int id, String text) {
        TextView field = view(id);
        // Focus comes first, so focus listeners fire as they would when a user taps the field.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Moves the focus away from a field, as a tap on another field does. */
    public void blur(int id) {
        view(id).clearFocus();
        idle();
    }

    public void click(int id) {
        View view = view(id);
        // A disabled view fails the test with its resource name instead of quietly taking the
        // click.
        assertTrue(activity.getResources().getResourceEntryName(id) + " is enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    public String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        // Runs only tasks already due; delayed tasks wait until the clock moves, as it does in
        // waitFor.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds (answers from the servers arrive on it); fails after 40 s, or
     * once a thread of the app has died of an uncaught exception.
     * The app's clock goes on with real time meanwhile, so its delayed work is done when it is due.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        // The 40 s deadline is measured in wall-clock time.
        long end = System.currentTimeMillis() + 40000;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the looper clock by exactly the real time since the previous pass, so a
            // loop of a 20 ms sleep plus work moves it by about that much and delayed posts fire
            // when they would on a device.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            // The crash is checked before the condition, so a dead thread fails the wait even when
            // the condition already holds.
            if (crash != null) {
                throw crash;
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // On timeout, prints every request the server received to show how far the app
                // got.
                for (standin.server.Req r : server.received()) System.out.println("REQ " + r.method + " " + r.path + " " + r.form);
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Saves a picture of the screen as target/NAME.png. */
    public File picture(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the root at 480 x 800 so the picture always has the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100; the PNG format ignores this value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        return png;
    }

    /** Taps the main screen's tab at this position (0 Home, 4 Rewards, 5 Shop ...). */
    public void tab(int position) {
        ((android.support.design.widget.TabLayout) view(R.id.tab_layout)).getTabAt(position).select();
        idle();
    }

    /** Home → My account → Settings, then presses the preference with this key. */
    public void pressSetting(String key) {
        tab(0);
        click(R.id.my_account_button);
        waitFor("my account", () -> fragment("MyAccountFragment") != null);
        click(R.id.settings_layout);
        waitFor("the settings", () -> fragment("SettingsFragment") != null);
        tapPreference(key);
    }

    /** On a preference screen, taps the row of the preference with this key, as a user taps it in the list. */
    public void tapPreference(String key) {
        android.widget.ListView list = view(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                // performItemClick calls the list's item click listener with this row and
                // position, as a tap does.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Opens an app link as Android hands it to the running app: pause, the new intent, resume. */
    public void openLink(String link) {
        // Unlike openFromOutside, this only pauses the activity before the new intent and does not
        // stop it.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))).resume().postResume();
        idle();
    }

    /**
     * The sign-in screen that the app started for a result (Google's or Facebook's stand-in) runs, and its answer (the
     * account that the test picked on it, else cancelled) comes back to the app as Android hands it back.
     */
    @SuppressWarnings("unchecked")
    public void answerSignIn() throws ClassNotFoundException {
        ShadowActivity screen = Shadows.shadowOf(activity);
        // Takes the next activity that the app started for a result.
        Intent signIn = screen.getNextStartedActivityForResult().intent;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(signIn.getComponent().getClassName());
        // Builds and sets up that activity with the same intent, then hands its result code and
        // data back through receiveResult, as onActivityResult would receive them.
        ShadowActivity answer = Shadows.shadowOf(Robolectric.buildActivity(type, signIn).setup().get());
        screen.receiveResult(signIn, answer.getResultCode(), answer.getResultIntent());
        idle();
    }

    /** Lays the screen out as a tall phone screen (480 x 4000), so that short lists show all their rows. */
    public void layout() {
        View root = activity.getWindow().getDecorView();
        root.requestLayout();
        // The 4000 height lets short lists lay out every row as a visible child.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /** The on-screen row of a list at this position, once the screen is laid out (tall enough for short lists). */
    public View row(View list, int position) {
        layout();
        if (list instanceof android.support.v7.widget.RecyclerView) {
            // Only laid-out rows have a view holder, which is why layout runs first.
            return ((android.support.v7.widget.RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
        }
        android.widget.AdapterView<?> adapterView = (android.widget.AdapterView<?>) list;
        // AdapterView children are counted from the first visible position; with first visible 2,
        // position 5 is child 3.
        return adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
    }

    /** The texts of the views with this id in each row of a list (as each row shows when scrolled to), or inside a view. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.List<String> texts(View container, int id) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (container instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) container;
            android.support.v7.widget.RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Creates and binds a fresh holder for every position, so rows that are off screen
                // are read too.
                android.support.v7.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                collect(row.itemView, id, texts);
            }
        } else if (container instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) container;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // A null convert view makes the adapter build each row anew.
                collect(list.getAdapter().getView(i, null, list), id, texts);
            }
        } else {
            collect(container, id, texts);
        }
        return texts;
    }

    private static void collect(View view, int id, java.util.List<String> texts) {
        // Only visible TextViews with the id count, and their text is trimmed; a matching view is
        // not searched further.
        if (view.getId() == id && view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(String.valueOf(((TextView) view).getText()).trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }
}
