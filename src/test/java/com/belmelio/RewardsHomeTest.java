/*
 * Signs a user in, seeds the server with a 5 MB offer and a 50 MB credit, then builds HomeActivity
 * from the home intent that the sign-in returned. The balance and the Earn tab's rows come from
 * the server, and Kiip's button opens KiipActivity without adding a dialog. The Recharge tab
 * spends 20 MB, and the Redeemed tab lists that recharge as verifying after the screen resumes. A
 * second recharge, once the server asks for 100 MB, is refused and the balance stays at 30.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.activity.HomeActivity;
import com.belmelio.datarewards.activity.KiipActivity;
import com.belmelio.datarewards.fragment.EarnFragment;
import com.belmelio.datarewards.fragment.RechargeFragment;
import com.belmelio.datarewards.fragment.RedeemedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.SdkApi;

/** Home: the balance and the offers from the server, Kiip without a reward, a recharge that shows under Pending. */
@RunWith(RobolectricTestRunner.class)
public class RewardsHomeTest {

    private static final String PHONE = "+12125551234";

    @Test
    public void aRechargeLowersTheBalanceAndShowsUnderPending() throws Exception {
        SdkFlows flows = new SdkFlows();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                flows.signIn("home-app", "2125551234", PHONE));
        SdkApi.App registered = flows.sdk.app("home-app");
        registered.offers.put("Watch a video", 5f);
        // Credited before the activity is set up, so its first balance load already reads 50 MB.
        flows.sdk.creditOffer(PHONE, "Survey", 50);
        HomeActivity home = controller.setup().get();

        assertEquals(3, ((TabLayout) home.findViewById(AppResources.id.tab_layout)).getTabCount());
        TextView balance = home.findViewById(AppResources.id.tv_mb);
        flows.waitFor("the balance", () -> balance.getText().toString().equals("50 MB"));
        assertEquals("[Watch a video  +5]", SdkFlows.rows(SdkFlows.fragment(home, EarnFragment.class)).toString());

        // Kiip's moment at check-in brings no reward (no fill): nothing shows
        int dialogs = ShadowDialog.getShownDialogs().size();
        SdkFlows.find(SdkFlows.fragment(home, EarnFragment.class), Button.class, "Kiip").performClick();
        KiipActivity kiip = flows.open(KiipActivity.class).get();
        assertFalse(kiip.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        ((ViewPager) home.findViewById(AppResources.id.viewpager)).setCurrentItem(2);
        Button recharge = SdkFlows.find(SdkFlows.fragment(home, RechargeFragment.class), Button.class, "Recharge");
        recharge.performClick();
        // The empty prefix matches the first TextView of the tab in layout order, which the test
        // reads as the remaining balance.
        TextView left = SdkFlows.find(SdkFlows.fragment(home, RechargeFragment.class), TextView.class, "");
        flows.waitFor("the recharge", () -> left.getText().toString().equals("30 MB"));
        assertEquals(30, flows.sdk.user(PHONE).balance, 0);
        // The pending list is awaited only after this pause and resume.
        controller.pause().resume(); // the user comes back to the screen
        flows.waitFor("the pending list", () -> SdkFlows.rows(SdkFlows.fragment(home, RedeemedFragment.class))
                .contains("Recharge " + PHONE + "  20  (Verifying)"));

        registered.rechargeMb = 100;
        recharge.performClick();
        // The refusal shows the text "1007" as a toast, and the balance on the server is
        // untouched.
        flows.waitFor("the refusal", () -> "1007".equals(SdkFlows.toast()));
        assertEquals(30, flows.sdk.user(PHONE).balance, 0);
    }
}
