/*
 * Walks the phone sign-in on the login and code screens reached through SdkFlows.toLogin. A
 * five-digit number is refused with a toast before any signup request. A valid national number
 * opens the code screen, which shows the number with its country prefix. A wrong code leaves the
 * user unverified, and the code read from the SMS signs the user in.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.activity.LoginActivity;
import com.belmelio.datarewards.activity.OtpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simplifii.framework.util.Preferences;
import simplifii.framework.utility.SessionPreferences;
import standin.server.SdkApi;

/** Sign in by phone: the number (a malformed one is refused on the screen), the code from the SMS (a wrong one is refused). */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignInTest {

    @Test
    public void theCodeFromTheSmsSignsTheNumberIn() throws Exception {
        SdkFlows flows = new SdkFlows();
        LoginActivity login = flows.toLogin("signin-app").get();

        SdkFlows.field(login.findViewById(AppResources.id.phone_input_layout)).setText("12345");
        login.findViewById(AppResources.id.btn_confirm).performClick();
        assertEquals(login.getString(AppResources.string.error_number), SdkFlows.toast());
        assertTrue(flows.server.received().stream().noneMatch(r -> r.path.equals("/api/v1/signup")));

        OtpActivity otp = flows.requestCode(login, "2015550123").get();
        String phone = "+12015550123";
        assertEquals("+1 201-555-0123", ((TextView) otp.findViewById(AppResources.id.tv_enter_otp)).getText().toString());
        SdkApi.User user = flows.sdk.user(phone);
        String code = flows.smsCode(phone);
        // Adding one modulo 10000 and padding to four digits always gives a different code of the
        // same length; for example 9999 becomes 0000 and 0420 becomes 0421.
        flows.typeCode(otp, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        flows.waitFor("the wrong code's refusal", () -> "Invalid code".equals(SdkFlows.toast()));
        assertFalse(user.verified);
        // After a wrong code the screen stays open, so the user can type again.
        assertFalse(otp.isFinishing());

        assertTrue(flows.enterCode(login, otp, code).getBooleanExtra("isFirstLogin", false));
        assertTrue(user.verified);
        // Once the code is used, it is cleared from the server's user record.
        assertNull(user.code);
        assertEquals(user.id, flows.sdk.device("signin-app").userId);
        assertEquals(flows.sdk.token(phone), SessionPreferences.getString("user_token", ""));
        assertTrue(Preferences.isUserLoggedIn());
    }
}
