package com.ba.mobile.android.primo;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.service.StopCallInProgressNotificationService;
import com.ba.mobile.android.primo.voip.LinphoneManager;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.Account;
import standin.server.StandInServer;

/**
 * The other party's phone: a second Linphone core in this process, registered at the gateway under
 * the account's SIP identity. It records its calls' states and the DTMF digits it hears.
 */
public final class Phone {

    public final Core core;
    /**
     * Written by the listener; a copy-on-write list can be iterated by a waiting check while a
     * state is added.
     */
    public final List<Call.State> states = new CopyOnWriteArrayList<>();
    /**
     * Each received digit is appended as the character whose code it carries; for example 53
     * appends '5'.
     */
    public final StringBuilder dtmf = new StringBuilder();
    /**
     * Replaced on every state change, so it is the call that last changed state, not necessarily
     * the one call() returned.
     */
    public volatile Call call;
    /** Whether the calls this phone places offer video. */
    public boolean video;
    /**
     * Gives the SIP username and the ppsToken; the token is read on each call(), so a token
     * replaced later is the one sent.
     */
    private final Account account;

    /** The device as a call needs it: permissions granted, enough memory, Wi-Fi, a SIM in a US network, sounds that play. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection so that code reading getTypeName() sees "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Every media source reports a duration of 3000 ms and no preparation delay, so sounds can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("us");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Binding to this service hands back the binder of a service instance that Robolectric has
        // set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopCallInProgressNotificationService.class),
                Robolectric.setupService(StopCallInProgressNotificationService.class).onBind(null));
    }

    public Phone(Account account) {
        this.account = account;
        core = Factory.instance().createCore(null, null, RuntimeEnvironment.getApplication());
        core.addListener(new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call c, Call.State state, String message) {
                // Both fields are written on the same callback, so call always belongs to the
                // latest state in states.
                call = c;
                states.add(state);
            }

            @Override
            public void onDtmfReceived(Core lc, Call c, int digit) {
                dtmf.append((char) digit);
            }
        });
        String host = StandInServer.get().baseUrl().replaceFirst("^https?://", "");
        ProxyConfig config = core.createProxyConfig();
        config.setIdentityAddress(Factory.instance().createAddress("sip:" + account.username + "@" + host));
        config.setServerAddr("sip:" + host);
        core.addProxyConfig(config);
        // As the default, it is the proxy that calls and interpretUrl use.
        core.setDefaultProxyConfig(config);
        core.start();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                core.iterate();
                // Posting itself again after each iterate keeps the core running for as long as
                // the main looper runs.
                handler.postDelayed(this, 20);
            }
        });
    }

    /** Calls a user (or number) through the gateway, with the account's gateway token. */
    public Call call(String user) {
        CallParams params = core.createCallParams(null);
        params.enableVideo(video);
        params.addCustomHeader("X-AuthToken", account.ppsToken);
        // interpretUrl turns a bare user name or number into a SIP address on the default proxy's
        // domain.
        return core.inviteAddressWithParams(core.interpretUrl(user), params);
    }

    public Call.State state() {
        // Reads the volatile field once, so the null check and getState() use the same call.
        Call c = call;
        return c == null ? null : c.getState();
    }

    /** The app's own call states from now on, as its core reports them. */
    public static List<Call.State> appCallStates(AppDriver app) {
        // The app's core exists only once the call engine has been created, so the listener cannot
        // be added before that.
        app.waitFor("the call engine", LinphoneManager::isCreated);
        List<Call.State> states = new CopyOnWriteArrayList<>();
        CallEngine.getInstance().getCore().addListener(new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call c, Call.State state, String message) {
                states.add(state);
            }
        });
        return states;
    }

    /** Shows a tab of the main screen (0 home, 1 calls, 2 chats ...). */
    public static void showTab(AppDriver app, int tab) {
        ((TabLayout) app.view(R.id.tab_layout)).getTabAt(tab).select();
        app.idle();
    }

    /** From the main screen: the Calls tab, then its button that opens the dial pad. */
    public static void openDialPad(AppDriver app) {
        showTab(app, 1);
        app.click(R.id.fab);
        // The dial pad counts as open once a fragment tagged "DialPad" exists.
        app.waitFor("the dial pad", () -> app.fragment("DialPad") != null);
    }

    /** On the dial pad: picks the +1 prefix in the prefix picker, types the digits and presses call. */
    public static void dial(AppDriver app, String digits) {
        app.click(R.id.img_btn_prefix);
        app.waitFor("the prefix picker", () -> app.fragment("PrefixDialogFragment") != null);
        ListView countries = ((DialogFragment) app.fragment("PrefixDialogFragment")).getDialog().findViewById(R.id.list_dialpad_prefix);
        app.waitFor("the countries", () -> countries.getAdapter() != null && countries.getCount() > 0);
        int us = -1;
        // The loop has no break, so the last row whose text contains "United States" is chosen.
        for (int i = 0; i < countries.getCount(); i++) {
            if (String.valueOf(countries.getItemAtPosition(i)).contains("United States")) {
                us = i;
            }
        }
        assertTrue("United States in the picker", us >= 0);
        countries.performItemClick(null, us, us);
        app.idle();
        // Checks that the pick took effect before any digit is typed.
        assertEquals("+1", app.text(R.id.prefixDestination_));
        for (char c : digits.toCharArray()) {
            // Each key is looked up by resource name; for example '7' clicks the view with id
            // key7_.
            app.click(app.activity.getResources().getIdentifier("key" + c + "_", "id", app.activity.getPackageName()));
        }
        app.click(R.id.btnTrigger_);
    }

    /** The texts of one view of each row that a list shows (laid out as on a 480x800 screen). */
    public static List<String> rowTexts(AppDriver app, int listId, int textId) {
        ViewGroup list = app.view(listId);
        list.requestLayout();
        // Without a layout the list has no row views, so it is measured and laid out at exactly
        // 480x800; rows outside that area are not children and are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Rows without a view of textId are skipped.
            if (text != null) {
                texts.add(String.valueOf(text.getText()));
            }
        }
        return texts;
    }
}
