/*
 * Gives each test one AppDriver with its server and registration API, and plays both the host app
 * and Android around the data rewards module. startRewards and toLogin perform the host's start.
 * started and open stand for Android creating the activities the app asks for. find, field, rows
 * and fragment search the created views. requestCode, smsCode, typeCode and enterCode make up the
 * phone sign-in, which signIn chains, leaving the home intent for the caller to build.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.DataRewardsBuilder;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.activity.HomeActivity;
import com.belmelio.datarewards.activity.LoginActivity;
import com.belmelio.datarewards.activity.OtpActivity;
import com.belmelio.datarewards.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.server.SdkApi;
import standin.server.StandInServer;

/** Plays the host app and Android for the SDK tests: starts the modules, opens what they start, waits for answers. */
final class SdkFlows {

    /**
     * The phone number that every data rewards start passes to the builder.
     */
    static final String MDN = "15555550100";

    final AppDriver driver = new AppDriver();
    final StandInServer server = driver.server;
    final SdkApi sdk = server.sdk;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity intents taken from Robolectric's queue but not yet claimed; reading that queue
     * removes them, so they are kept here.
     */
    private final List<Intent> startedIntents = new ArrayList<>();

    void waitFor(String what, BooleanSupplier condition) {
        driver.waitFor(what, condition);
    }

    /** The host's start of data rewards with updates, for an app registered with the SDK servers; waits until it is done. */
    SdkApi.App startRewards(String uuid) {
        SdkApi.App registered = sdk.app(uuid);
        DataRewardsModule.init(app, false);
        new DataRewardsBuilder(uuid).mdn(MDN).appUpdate(true).build();
        // Polls until isInitialized holds, so callers find the subscription and config in place.
        waitFor("the data rewards start", DataRewardsModule::isInitialized);
        return registered;
    }

    /** Waits until the app starts an activity of this class and returns its intent (those of others stay queued). */
    Intent started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            // Drains every newly started activity into startedIntents, because
            // getNextStartedActivity hands out each intent only once.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                startedIntents.add(i);
            }
            found[0] = startedIntents.stream().filter(i -> i.getComponent() != null
                    && type.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
            // remove(null) returns false when nothing matched, which keeps the wait going; a match
            // is removed, so a later call never returns it again.
            return startedIntents.remove(found[0]);
        });
        return found[0];
    }

    /** Creates the activity that the app started, as Android does. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup runs create, start and resume with the app's own intent; idling afterwards lets
        // the work posted by those callbacks run.
        ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
        driver.idle();
        return controller;
    }

    /** The first view of a type under a view, whose text (for a TextView) starts with the prefix. */
    static <T extends View> T find(View view, Class<T> type, String prefix) {
        // A view of the type that is not a TextView matches at once; a TextView, including an
        // EditText or Button, must also start with the prefix, and the empty prefix matches any
        // text.
        if (type.isInstance(view) && (!(view instanceof TextView) || ((TextView) view).getText().toString().startsWith(prefix))) {
            return type.cast(view);
        }
        // Searches depth first in child order, so the match returned is the earliest in the layout
        // tree; returns null when nothing under the view matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text field under a view (the phone field and the PIN view each hold one). */
    static EditText field(View view) {
        return find(view, EditText.class, "");
    }

    /** The rows of the first list under a view. */
    static List<String> rows(View view) {
        ListView list = find(view, ListView.class, "");
        List<String> rows = new ArrayList<>();
        // Each row is the adapter item's String.valueOf, so the tests compare whatever the items
        // print.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** The view of the screen's fragment of this class. */
    static View fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .findFirst().map(Fragment::getView).orElse(null);
    }

    /** The one-time code as the SMS brings it to the phone: read through the stand-in's own path. */
    String smsCode(String phone) throws Exception {
        // Only the plus sign is escaped, as %2B, so the query does not read it as a space.
        Request request = new Request.Builder().url(server.baseUrl() + "/standin/sms?to=" + phone.replace("+", "%2B")).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        String code = null;
        // Every match is visited and the last one is kept, so the last code in the body wins;
        // returns null when the body carries no code.
        for (Matcher m = Pattern.compile("Your code is (\\d{4})").matcher(body); m.find(); ) {
            code = m.group(1);
        }
        return code;
    }

    /** Starts data rewards and the splash screen as the host does, with the phone's permissions; to the login screen. */
    ActivityController<LoginActivity> toLogin(String uuid) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        startRewards(uuid);
        // A plain activity plays the host that launches the splash screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SplashActivity.start(host, null);
        open(SplashActivity.class);
        return open(LoginActivity.class);
    }

    /** Types the number into the login screen and confirms; the code screen opens when the server sent the SMS. */
    ActivityController<OtpActivity> requestCode(LoginActivity login, String nationalNumber) {
        field(login.findViewById(AppResources.id.phone_input_layout)).setText(nationalNumber);
        login.findViewById(AppResources.id.btn_confirm).performClick();
        return open(OtpActivity.class);
    }

    /** Types the code; the PIN view sends it once complete. */
    void typeCode(OtpActivity otp, String code) {
        field(otp.findViewById(AppResources.id.pinView)).setText(code);
    }

    /** The whole sign-in: returns the intent of the home screen, not yet created. */
    Intent signIn(String uuid, String nationalNumber, String phone) throws Exception {
        LoginActivity login = toLogin(uuid).get();
        return enterCode(login, requestCode(login, nationalNumber).get(), smsCode(phone));
    }

    /** Types the right code: the code screen closes with OK, the splash screen opens again and leads home (its intent). */
    Intent enterCode(LoginActivity login, OtpActivity otp, String code) {
        typeCode(otp, code);
        // The code screen finishes after the server accepts the code; its OK result is then handed
        // to the login screen as Android would deliver it.
        waitFor("the code's check", otp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        shadowOf(login).receiveResult(new Intent(login, OtpActivity.class), Activity.RESULT_OK, null);
        // On that result the login screen starts the splash again, and the splash starts home,
        // whose intent is returned uncreated.
        open(SplashActivity.class);
        return started(HomeActivity.class);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
