/*
 * Routes the app's screens through one shared instance bound to the current Activity. Each show
 * method either reuses a fragment already tracked under its tag or builds a fresh one with its
 * arguments, then hands it to replaceFragment, which swaps it into the container and pushes a back
 * stack entry. Alongside the FragmentManager back stack it keeps tagStack, a list of tags in push
 * order, and currentTag, the top of that list; findFragment only trusts tags on the list, and the
 * pop methods trim it as screens leave. Dialogs bypass the container and go through showDialog
 * instead. Callers must get the instance through getInstance with the live activity, because a
 * different, finishing or destroyed activity causes the old instance to be released and rebuilt.
 */
package com.ba.mobile.android.primo.activity.actionbar;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.DeepLink;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.fragments.BuyDidFragment;
import com.ba.mobile.android.primo.fragments.ContactSelectFragment;
import com.ba.mobile.android.primo.fragments.GenderDialogFragment;
import com.ba.mobile.android.primo.fragments.ImportContactsFragment;
import com.ba.mobile.android.primo.fragments.InternationalRatesFragment;
import com.ba.mobile.android.primo.fragments.InviteFragment;
import com.ba.mobile.android.primo.fragments.LockScreenSettingsFragment;
import com.ba.mobile.android.primo.fragments.LoginPasswordFragment;
import com.ba.mobile.android.primo.fragments.LoginSignUpFragment;
import com.ba.mobile.android.primo.fragments.MyAccountFragment;
import com.ba.mobile.android.primo.fragments.EditPictureFragment;
import com.ba.mobile.android.primo.fragments.ProfileFragment;
import com.ba.mobile.android.primo.fragments.PrivacyFragment;
import com.ba.mobile.android.primo.fragments.ProfileFragment2;
import com.ba.mobile.android.primo.fragments.RegisterFragment;
import com.ba.mobile.android.primo.fragments.SettingsFragment;
import com.ba.mobile.android.primo.fragments.SocialNetworksFragment;
import com.ba.mobile.android.primo.fragments.SupportFragment;
import com.ba.mobile.android.primo.fragments.ZendeskHelpFragment;
import com.ba.mobile.android.primo.fragments.UpdateAppFragment;
import com.ba.mobile.android.primo.fragments.VoiceMailGreetingFragment;
import com.ba.mobile.android.primo.fragments.VoiceMailSettingsFragment;
import com.ba.mobile.android.primo.fragments.WebPageViewerFragment;
import com.ba.mobile.android.primo.fragments.ZendeskHelpFragment2;
import com.ba.mobile.android.primo.fragments.BillingHistoryFragment;
import com.ba.mobile.android.primo.fragments.dialogs.BirthdayDialogFragment;
import com.ba.mobile.android.primo.fragments.dialogs.BlockListDialogFragment;
import com.ba.mobile.android.primo.fragments.dialogs.ConfirmDialogFragment;
import com.ba.mobile.android.primo.fragments.dialogs.CustomDialogFragment;
import com.ba.mobile.android.primo.fragments.dialogs.DialpadPrefixDialogFragment;
import com.ba.mobile.android.primo.fragments.dialogs.PaymentOptionsDialogFragment;
import com.ba.mobile.android.primo.fragments.dialogs.YouAreAllSetDialog;
import com.ba.mobile.android.primo.fragments.BlockListFragment;
import com.ba.mobile.android.primo.fragments.BuyCreditsFragment;
import com.ba.mobile.android.primo.fragments.BuyPlanCountryFragment;
import com.ba.mobile.android.primo.fragments.BuyPlanDetailsFragment;
import com.ba.mobile.android.primo.fragments.BuyPlanNotSupportedFragment;
import com.ba.mobile.android.primo.fragments.CallingHistoryFragment;
import com.ba.mobile.android.primo.fragments.ChangePasswordFragment;
import com.ba.mobile.android.primo.fragments.ChatFragment;
import com.ba.mobile.android.primo.fragments.ConsentsFragment;
import com.ba.mobile.android.primo.fragments.CountriesIncludedFragment;
import com.ba.mobile.android.primo.fragments.DialpadFragment;
import com.ba.mobile.android.primo.fragments.EditEmailFragment;
import com.ba.mobile.android.primo.fragments.EditNameFragment;
import com.ba.mobile.android.primo.fragments.EditPlaceFragment;
import com.ba.mobile.android.primo.fragments.PresenceStatusFragment;
import com.ba.mobile.android.primo.fragments.FaqFragment;
import com.ba.mobile.android.primo.fragments.ResetPasswordFragment;
import com.ba.mobile.android.primo.fragments.ForgotUsernameFragment;
import com.ba.mobile.android.primo.callback.BooleanCallback;
import com.ba.mobile.android.primo.callback.ListLoadListener;
import com.ba.mobile.android.primo.callback.PairSelectionListener;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.zendesk.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one instance at a time in the static field; every method works through that
 * instance's activity and FragmentManager, which release sets to null.
 */
public class NavigationManager {
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * Tags pushed by replaceFragment, oldest first; a tag is added only when a back stack entry is
     * added. removeFragment pops the back stack but leaves this list alone, so showLoginPassword
     * calls popNavigationList itself after each removal.
     */
    private List<String> tagStack = new ArrayList<>();
    /**
     * replaceFragment sets this to null when it finds the FragmentManager destroyed, so the next
     * getInstance call builds a fresh instance.
     */
    private static NavigationManager instance;
    /**
     * Log tag passed to LogManager for every debug and error entry written here.
     */
    private static final String TAG = "b";
    /**
     * Set to the pushed tag on each push, and moved to the new top or null by popNavigationList.
     */
    private String currentTag;

    /**
     * Rebuilds the instance when there is none, when the bound activity is gone, finishing or
     * destroyed, when release has cleared its FragmentManager, or when a different activity asks.
     * Rebuilding drops the old tag list, so navigation history tracked here does not carry over to
     * a new activity.
     */
    public static NavigationManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new NavigationManager(activity);
        } else if(!isActivityValid() || instance.fragmentManager == null || activity != instance.activity) {
            release();
            instance = new NavigationManager(activity);
        }

        return instance;
    }

    /**
     * Takes the FragmentManager from the given activity, so a null activity throws here.
     */
    private NavigationManager(Activity activity) {
        this.fragmentManager = activity.getFragmentManager();
        this.activity = activity;

        // enableDebugLogging is a static switch, so this turns fragment transaction logging off
        // for the whole process, not just this manager.
        FragmentManager.enableDebugLogging(false);
    }

    /**
     * Clears the tags and references first, so code still holding the old object sees a null
     * activity and FragmentManager rather than the previous ones.
     */
    public static void release() {
        clearState();
        instance = null;
    }

    private static void clearState() {
        if(instance != null) {
            if(instance.tagStack != null) {
                instance.tagStack.clear();
            }
            instance.activity = null;
            instance.fragmentManager = null;
        }
    }

    /**
     * A missing or finishing activity is invalid; on API 17 and up, where isDestroyed exists, a
     * destroyed one is too. Below API 17 any activity that is not finishing counts as valid.
     */
    private static boolean isActivityValid() {
        if(instance.activity == null) {
            return false;
        } else if(instance.activity.isFinishing()) {
            return false;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !instance.activity.isDestroyed();
        }
        return true;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    /**
     * Called after the back press has popped the fragment back stack: drops the popped tag so the
     * tag list keeps one entry per back stack entry, and returns the fragment now shown in the
     * container, or null when none is left.
     */
    public Fragment getTopFragment() {
        popCurrentTag();
        return fragmentManager.findFragmentById(R.id.container);
    }

    /**
     * Hiding dismisses the message dialog shown under the custom dialog's tag, if it is showing.
     */
    public void setDialogVisible(boolean visible) {
        Fragment fragment = fragmentManager.findFragmentByTag(CustomDialogFragment.TAG);
        // Only the hide case acts; passing true changes nothing. The lookup goes straight to the
        // FragmentManager because dialogs never enter tagStack, and since showConfirmDialog and
        // showDeepLinkDialog also use CustomDialogFragment.TAG, hiding dismisses those dialogs
        // too.
        if (!visible && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * A known destination reuses the chat already tracked under "ChatFragment" plus the
     * destination, so reopening the chat that is on top swaps it in place without a new back stack
     * entry. An empty or null destination always builds a new chat under a tag with a counter
     * suffix.
     */
    public void showChat(String destination) {
        String tag = "ChatFragment" + destination;
        Fragment chat = findFragment(tag);
        if (destination == null || destination.equals("")) {
            // Removes the previous unnamed chat before the counter moves on. Example: with
            // newChatTagCounter 2 and an empty destination, "ChatFragment2" is removed and the new chat
            // is tagged "ChatFragment3". A null destination gives "ChatFragmentnull2" and
            // "ChatFragmentnull3" instead.
            Fragment fragment = findFragment(tag + ChatFragment.newChatTagCounter);

            if (fragment != null) {
                removeFragment(fragment);
            }

            chat = ChatFragment.newInstance(destination);
            ChatFragment.newChatTagCounter++;
            tag = tag + ChatFragment.newChatTagCounter;
        } else {
            if (chat == null) {
                chat = ChatFragment.newInstance(destination);
            }
        }

        if (chat != null) {
            replaceFragment(chat, tag);
        }
    }

    /**
     * Always builds a new chat carrying the shared content, even for a known destination, and
     * bumps the same static counter showChat uses. Example: destination "d" with the counter at 4
     * is tagged "ChatFragmentd5", so each share gets its own tag and back stack entry.
     */
    public void showChatWithShare(String destination, String share) {
        String tag = "ChatFragment" + destination;
        ChatFragment chat = ChatFragment.newInstance(destination, share);
        ChatFragment.newChatTagCounter++;
        tag = tag + ChatFragment.newChatTagCounter;

        if (chat != null) {
            replaceFragment(chat, tag);
        }
    }

    /**
     * Reuse pattern shared by most show methods below. When the tracked fragment is the top
     * screen, replaceFragment swaps it in place without a new back stack entry. When it sits
     * lower, it is added again on top with a new entry, and its tag then appears twice in
     * tagStack.
     */
    public void showMyAccount() {
        String tag = "MyAccountFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = MyAccountFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * A fresh instance here is a ProfileFragment2, tracked under the plain "ProfileFragment" tag;
     * contact profiles use showContactProfile's per-user tags instead.
     */
    public void showProfile(){
        String tag = "ProfileFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = ProfileFragment2.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showSocialNetworks() {
        String tag = "SocialNetworksFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = SocialNetworksFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showPrivacy(){
        String tag = "PrimoUserPrivacyFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = PrivacyFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * Always rebuilds so the new showPrevious flag reaches the screen. removeFragment also pops
     * the top back stack entry, whichever screen it belongs to, but keeps the tag. So when the old
     * consents screen was on top, tagStack still ends with "ConsentsFragment", and replaceFragment
     * adds the new one without a back stack entry.
     */
    public void showConsents(boolean showPrevious) {
        Fragment fragment1 = findFragment("ConsentsFragment");
        if (fragment1 != null) {
            removeFragment(fragment1);
        }
        ConsentsFragment fragment = ConsentsFragment.newInstance(showPrevious);
        if (fragment != null) {
            replaceFragment(fragment, "ConsentsFragment");
        }
    }


    /**
     * Always rebuilds the dial pad for the given type, with both extra flags false. The cast
     * assumes anything tracked under "DialPad" is a DialpadFragment.
     */
    public void showDialPad(String dialPadType) {
        DialpadFragment fragment1 = (DialpadFragment) findFragment("DialPad");
        if (fragment1 != null) {
            removeFragment(fragment1);
        }

        DialpadFragment fragment = DialpadFragment.newInstance(dialPadType, false, false);
        if (fragment != null) {
            replaceFragment(fragment, "DialPad");
        }
    }

    public void showSettings(){
        String tag = "SettingsFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = SettingsFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showVoiceMailSettings(){
        String tag = "VoiceMailSettingsFragment";

        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = VoiceMailSettingsFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showVoiceMailGreetings() {
        String tag = "VoiceMailGreetingsFragment";
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = VoiceMailGreetingFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * Each username gets its own tag, so profiles of different contacts are separate screens, and
     * each can be reused on its own.
     */
    public void showContactProfile(String username){
        String tag = ProfileFragment.FRAGMENT_TAG + username;
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = ProfileFragment.newInstance(username);
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showInternationalRates(){
        String tag = "InternationalRatesFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = InternationalRatesFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showTransactionHistory(){
        String tag = "TransactionHistoryFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = BillingHistoryFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showCallingHistory() {
        String tag = "CallingHistoryDialogFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = CallingHistoryFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * A tracked instance is reused as is, so the forceLogout value passed now is ignored when the
     * screen already exists.
     */
    public void showChangePassword(boolean forceLogout) {
        String tag = ChangePasswordFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = ChangePasswordFragment.newInstance(forceLogout);
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showZendeskFragment() {
        String tag = "ZendeskFragment";
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = ZendeskHelpFragment2.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showFaq() {
        String tag = FaqFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = FaqFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * Rebuilds on every call, because the product and country reach the screen only through a new
     * fragment's arguments. Any tracked copy is removed first, which also pops the top back stack
     * entry.
     */
    public void showBuyPlanDetails(Product product, Country country) {
        String tag = BuyPlanDetailsFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment != null) {
            removeFragment(fragment);
        }
        Bundle args = new Bundle();
        args.putParcelable("product", product);
        args.putParcelable("country", country);
        BuyPlanDetailsFragment buyPlanDetailsFragment = new BuyPlanDetailsFragment();
        buyPlanDetailsFragment.setArguments(args);

        replaceFragment(buyPlanDetailsFragment, tag);
    }

    /**
     * fromActiveRates is stored as "scrollToBottom". It follows the same remove-then-rebuild steps
     * as showBuyPlanDetails.
     */
    public void showBuyPlanCountry(Country country, boolean fromActiveRates) {
        String tag = BuyPlanCountryFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment != null) {
            removeFragment(fragment);
        }
        Bundle args = new Bundle();
        args.putParcelable("country", country);
        args.putBoolean("scrollToBottom", fromActiveRates);
        BuyPlanCountryFragment buyPlanCountryFragment = new BuyPlanCountryFragment();
        buyPlanCountryFragment.setArguments(args);

        replaceFragment(buyPlanCountryFragment, tag);
    }

    public void showPlanNotSupported() {
        String tag = BuyPlanNotSupportedFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = BuyPlanNotSupportedFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showBuyCredits() {
        String tag = BuyCreditsFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = BuyCreditsFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * Rebuilds each time so the showVoiceMailFirst argument is current; the arguments are set
     * after newInstance, and setArguments replaces any Bundle the fragment had.
     */
    public void showBuyDid(boolean showVoiceMailFirst) {
        String tag = BuyDidFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment != null) {
            removeFragment(fragment);
        }

        Bundle args = new Bundle();
        args.putBoolean("showVoiceMailFirst", showVoiceMailFirst);
        Fragment didFragment = BuyDidFragment.newInstance();
                didFragment.setArguments(args);
        replaceFragment(didFragment, tag);
    }

    public void showBlockList() {
        String tag = "BlockListFragment";
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = BlockListFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showPictureEdit() {
        String tag = "PrimoPictureFragment";

        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = EditPictureFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showLoginSignUp() {
        String tag = "LoginSignUpFragment";
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = new LoginSignUpFragment();
        }
        if(fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * Rebuilds the password screen for the given username. If one is already tracked, a tracked
     * forgot-password screen is dropped first and then the password screen, each followed by
     * popNavigationList. The order matters because popNavigationList removes a tag only when it is
     * the top entry. Example: tags [LoginSignUpFragment, LoginPasswordFragment,
     * ForgotPasswordFragment] become [LoginSignUpFragment] before the new screen is pushed.
     */
    public void showLoginPassword(String username, String message) {
        String loginPasswordTag = "LoginPasswordFragment";
        Fragment fragment = findFragment(loginPasswordTag);

        if (fragment != null) {
            String forgotPasswordTag = "ForgotPasswordFragment";
            Fragment forgotPassword = findFragment(forgotPasswordTag);
            if(forgotPassword !=null) {
                removeFragment(forgotPassword);
                popNavigationList(forgotPasswordTag);
            }
            removeFragment(fragment);
            popNavigationList(loginPasswordTag);
        }

        Bundle args = new Bundle();
        args.putString("username", username);
        // A null message leaves the "validate_message" key out of the Bundle instead of storing
        // null.
        if (message != null) {
            args.putString("validate_message", message);
        }

        LoginPasswordFragment loginPasswordFragment = new LoginPasswordFragment();
        loginPasswordFragment.setArguments(args);
        replaceFragment(loginPasswordFragment, loginPasswordTag);
    }

    public void showForgotUsername() {
        String tag = "ForgotUsernameFragment";
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = new ForgotUsernameFragment();
        }
        if(fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * The screen shown is a ResetPasswordFragment; showLoginPassword looks it up and removes it
     * under this same "ForgotPasswordFragment" tag.
     */
    public void showForgotPassword() {
        String tag = "ForgotPasswordFragment";
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = new ResetPasswordFragment();
        }
        if(fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * Rebuilds on every call so the latest registration details and tokens reach the screen.
     * Unlike showLoginPassword, it does not pop tagStack after removing the old screen.
     */
    public void showRegister(String user, String msisdn, boolean isAccountUpdate, String accountTempLoginToken, String digitsToken) {
        String tag = "RegisterFragment";
        Fragment fragment = findFragment(tag);

        if (fragment != null) {
            removeFragment(fragment);
        }

        Bundle args = new Bundle();
        args.putString("username", user);
        args.putString("msisdn", msisdn);
        args.putString("digitsToken", digitsToken);
        args.putString("accountTempLoginToken", accountTempLoginToken);
        args.putBoolean("isAccountUpdate", isAccountUpdate);

        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.setArguments(args);
        replaceFragment(registerFragment, tag);
    }

    public void showUpdateApp() {
        String tag = "UpdateAppFragment";
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = new UpdateAppFragment();
        }
        if(fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showZendeskHelp() {
        String tag = ZendeskHelpFragment.TAG;
        Fragment fragment = findFragment(tag);

        if (fragment == null) {
            fragment = ZendeskHelpFragment.create();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    public void showSupport() {
        String tag = SupportFragment.TAG;
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = SupportFragment.create();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }
    }

    /**
     * One tag serves every page, so opening a second page removes the first before the new viewer,
     * with its url, title and chat-bot flag, is pushed.
     */
    public void showWebPageViewer(String url, String title, boolean isChatBot){
        Fragment fDialog = findFragment("WebPageViewerDialogFragment");

        if (fDialog != null) {
            removeFragment(fDialog);
        }
        Bundle args = new Bundle();
        args.putString("webPageUrl", url);
        args.putString("webPageTitle", title);
        args.putBoolean("webPageChatBot", isChatBot);

        Fragment fragment = WebPageViewerFragment.newInstance();
        fragment.setArguments(args);

        replaceFragment(fragment, "WebPageViewerDialogFragment");
    }

    public void showCountriesIncluded(){
        String tag = CountriesIncludedFragment.TAG;

        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = CountriesIncludedFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }

    }

    public void showImportContacts() {
        String tag = "ImportContactsFragment";

        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            fragment = ImportContactsFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, tag);
        }

    }

    /**
     * Always rebuilds the invite screen after removing any tracked one.
     */
    public void showInviteReward() {
        Fragment fDialog = findFragment("InviteRewardFragment");

        if (fDialog != null) {
            removeFragment(fDialog);
        }

        Fragment fragment = InviteFragment.newInstance();
        replaceFragment(fragment, "InviteRewardFragment");
    }


    public void showEditName(){
        Fragment fragment = findFragment("EditFirstLastNameFragment");

        if (fragment == null) {
            fragment = EditNameFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, "EditFirstLastNameFragment");
        }
    }

    public void showEditEmail(){
        Fragment fragment = findFragment("EditEmailFragment");

        if (fragment == null) {
            fragment = EditEmailFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, "EditEmailFragment");
        }
    }

    /**
     * Always rebuilds, so the listener passed now is the one the new screen receives.
     */
    public void showPresenceStatus(PairSelectionListener listener) {
        String tag = PresenceStatusFragment.TAG;
        Fragment fDialog = findFragment(tag);

        if (fDialog != null) {
            removeFragment(fDialog);
        }
        Fragment fragment = PresenceStatusFragment.newInstance(listener);
        replaceFragment(fragment, tag);

    }

    /**
     * isBirth is stored as "birthplace". The EditPlaceFragment is placed in the container like any
     * other screen, not shown through showDialog.
     */
    public void showEditBirthPlace(boolean isBirth) {
        String tag = "EditBirthPlaceFragment";
        Fragment fDialog = findFragment(tag);

        if (fDialog != null) {
            removeFragment(fDialog);
        }

        Bundle args = new Bundle();
        args.putBoolean("birthplace", isBirth);
        EditPlaceFragment dialog = new EditPlaceFragment();
        dialog.setArguments(args);
        replaceFragment(dialog, tag);
    }

    /**
     * The caller string is stored as "caller_action". setArguments runs after newInstance, so this
     * Bundle is the one the fragment ends up with.
     */
    public void showContactSelect(ListLoadListener listener, String caller) {
        String tag = "contact_select";
        Fragment fDialog = findFragment(tag);

        if (fDialog != null) {
            removeFragment(fDialog);
        }

        Bundle args = new Bundle();
        args.putString("caller_action",caller);

        Fragment fragment = ContactSelectFragment.newInstance(listener);
        fragment.setArguments(args);

        replaceFragment(fragment, tag);
    }

    /**
     * Shown as a dialog rather than in the container, so it never enters tagStack, and a new
     * dialog is made on each call.
     */
    public void showBlockContactDialog(String destination) {
        BlockListDialogFragment fragment = new BlockListDialogFragment();
        Bundle args = new Bundle();
        args.putString("destination",destination);
        fragment.setArguments(args);

        showDialog(fragment, fragmentManager, "BlockContactDialogFragment");
    }

    /**
     * Places the GenderDialogFragment from the fragments package in the container as a full
     * screen; showGenderSelectDialog shows the class of the same name from the dialogs package as
     * a real dialog.
     */
    public void showGenderDialog() {
        Fragment fragment = findFragment("GenderDialogFragment");

        if (fragment == null) {
            fragment = GenderDialogFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, "GenderDialogFragment");
        }
    }

    /**
     * Builds a fresh two-button dialog each call. The texts go in the arguments, while the
     * listener is set on the instance itself.
     */
    public void showCustomDialog(TripleActionListener listener, String title, String body, String button1Text, String button2Text) {
        Bundle args = new Bundle();
        args.putString("customDialogTitle", title);
        args.putString("customTxt1", body);
        args.putString("customBtnTxt1", button1Text);
        args.putString("customBtnTxt2", button2Text);

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        fragment.setListener(listener);

        showDialog(fragment, fragmentManager, CustomDialogFragment.TAG);
    }

    /**
     * The dialog gets an empty Bundle and takes its content from the DeepLink object instead.
     */
    public void showDeepLinkDialog(final DeepLink deepLink) {
        Bundle args = new Bundle();

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        fragment.setDeepLinkContent(deepLink);
        showDialog(fragment, fragmentManager, CustomDialogFragment.TAG);
    }

    /**
     * Shares CustomDialogFragment.TAG with the custom and deep-link dialogs rather than having a
     * tag of its own.
     */
    public void showConfirmDialog(TripleActionListener listener, String title, String body, String button1Text, String button2Text) {
        Bundle args = new Bundle();
        args.putString("customDialogTitle", title);
        args.putString("customTxt1", body);
        args.putString("customBtnTxt1", button1Text);
        args.putString("customBtnTxt2", button2Text);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        fragment.setConfirmListener(listener);
        showDialog(fragment, fragmentManager, CustomDialogFragment.TAG);
    }

    public void showGenderSelectDialog(BooleanCallback callback) {
        com.ba.mobile.android.primo.fragments.dialogs.GenderDialogFragment fragment = new com.ba.mobile.android.primo.fragments.dialogs.GenderDialogFragment();

        fragment.setResultListener(callback);
        showDialog(fragment, fragmentManager, com.ba.mobile.android.primo.fragments.dialogs.GenderDialogFragment.TAG);
    }

    /**
     * The "price" key is added only when getPriceText finds a conversion currency; otherwise it is
     * absent from the Bundle.
     */
    public void showPaymentOptionsDialog(Product associatedProduct, String creditsName) {
        PaymentOptionsDialogFragment fragment = new PaymentOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("product", associatedProduct);
        args.putString("message", creditsName);

        String currencyText = getPriceText(associatedProduct);
        if (currencyText != null) {
            args.putString("price", currencyText);
        }
        fragment.setArguments(args);
        showDialog(fragment, fragmentManager, PaymentOptionsDialogFragment.TAG);
    }

    /**
     * Joins the conversion currency and rate with one space; for example, currency "X" and rate 2
     * give "X 2". Returns null when no currency is set; a null product throws here.
     */
    private String getPriceText(Product product) {
        if (product.getConvert_currency() == null) {
            return null;
        }
        String number = product.getConvert_currency()+" "+product.getConvert_rate();
        return number;
    }

    public void showYouAreAllSet(String productName){
        YouAreAllSetDialog fragment = new YouAreAllSetDialog();
        fragment.setMessage(productName);

        showDialog(fragment, fragmentManager, YouAreAllSetDialog.TAG);
    }

    public void showBirthdayDialog(BooleanCallback callback) {
        BirthdayDialogFragment fragment = new BirthdayDialogFragment();
        fragment.setBirthdayCallback(callback);
        showDialog(fragment, fragmentManager, BirthdayDialogFragment.TAG);
    }

    /**
     * Opens as a full screen in the container and follows showMyAccount's reuse pattern.
     */
    public void showLockScreenSettings() {
        Fragment fragment = findFragment("LockScreenSettingsDialogFragment");
        if (fragment == null) {
            fragment = LockScreenSettingsFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, "LockScreenSettingsDialogFragment");
        }
    }

    /**
     * Uses the BirthdayDialogFragment from the fragments package in the container;
     * showBirthdayDialog uses the dialogs-package class of the same name as a dialog.
     */
    public void showBirthdayFragment() {
        Fragment fragment = findFragment("BirthdayDialogFragment");
        if (fragment == null) {
            fragment = com.ba.mobile.android.primo.fragments.BirthdayDialogFragment.newInstance();
        }

        if (fragment != null) {
            replaceFragment(fragment, "BirthdayDialogFragment");
        }
    }

    /**
     * Creates a new prefix dialog each call and passes the listener straight to it.
     */
    public void showDialpadPrefixDialog(DialpadPrefixDialogFragment.PrefixSelectedListener prefixListener) {
        DialpadPrefixDialogFragment fragment = new DialpadPrefixDialogFragment();

        fragment.setListener(prefixListener);
        showDialog(fragment, fragmentManager, "PrefixDialogFragment");
    }

    // Only fragments whose tag is on the navigation stack are looked up.
    private Fragment findFragment(String tag) {
        // A null tag returns null without scanning the list.
        if (tag == null) {
            return null;
        }
        Fragment fragment = null;
        try {
            // The first matching tag ends the scan. The FragmentManager can still return null if
            // it no longer holds that fragment. Any exception is logged, and null is returned.
            for (String stackTag : tagStack) {
                if (stackTag.equals(tag)) {
                    fragment = fragmentManager.findFragmentByTag(tag);
                    break;
                }
            }
        } catch (Exception e) {
            logError("getFragmentFromBackStack", e);
        }

        return fragment;
    }

    /**
     * Swaps the fragment into the container and records its tag, holding the instance lock so two
     * calls cannot interleave their tagStack updates. Every failure is caught and logged: a
     * ClassCastException when the activity is not a UserActionActivity, or an
     * IllegalStateException from commit after the activity saved its state.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        synchronized (this) {
            // Both activity calls come before the transaction is built, so a failed cast stops the
            // method before any fragment or tag changes.
            try {
                ((UserActionActivity) activity).showScreen(1);
                ((UserActionActivity) activity).hideKeyboard();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // A fragment that is already added is removed in the same transaction before
                // replace, so a reused instance goes through remove and add within one commit.
                if ((fragment).isAdded()) {
                    fragmentTransaction.remove(fragment);
                }

                fragmentTransaction.replace(R.id.container, fragment,
                        tag);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Example: with tags [A, B], replacing with tag B adds no back stack entry and
                // leaves the tags as they are; replacing with A pushes an entry and makes the tags
                // [A, B, A].
                boolean section = true;
                if (tagStack != null && tagStack.size() > 0 &&
                        tag.equals(tagStack.get(tagStack.size() - 1))) {
                    section = false;       // same tag on top: replace without a new back stack entry
                }
                if (section) {
                    fragmentTransaction.addToBackStack(null);
                    currentTag = tag;
                    tagStack.add(tag);
                }

                // On API 17 and up, a destroyed FragmentManager gets no commit; the shared
                // instance is dropped instead, so the next getInstance call rebinds. The tag has
                // already been pushed by then.
                if (com.ba.mobile.android.primo.util2.DeviceUtils.isJellyBeanMr1OrHigher()) {
                    boolean destroyed = fragmentManager.isDestroyed();
                    if (!destroyed) {
                        fragmentTransaction.commit();
                    } else {
                        instance = null;
                    }
                } else {
                    fragmentTransaction.commit();
                }
                logDebug("setFragment - " + tag);
                logStack("setFragment");
            } catch (Exception e) {
                logError("setFragment - " + tag, e);
            }
        }
    }

    /**
     * Pops currentTag only if it is the top tag, then returns the updated currentTag, that is, the
     * tag now on top rather than the one removed. Example: tags [A, B] with currentTag B become
     * [A], and A is returned; with a single tag the result is null.
     */
    public String popCurrentTag() {
        popNavigationList(currentTag);
        return currentTag;
    }

    /**
     * Removes the last tag only when it equals the given one; any other tag, even one deeper in
     * the list, leaves the list untouched. Afterwards currentTag points at the new top, or is null
     * when the list is empty.
     */
    private void popNavigationList(String tag) {
        logStack("popNavigationList");
        if (tagStack != null && tagStack.size() > 0 && tagStack.get(tagStack.size() - 1).equals(tag)) {
            tagStack.remove(tagStack.size() - 1);

            if (tagStack != null && tagStack.size() > 0) {
                currentTag = tagStack.get(tagStack.size() - 1);
            } else {
                currentTag = null;
            }
        }
        logStack("popNavigationList");
    }

    /**
     * Pops every back stack entry and then clears the tag list, so both end up empty together.
     */
    public void clearFragmentStack() {
        logStack("clearFragmentStack");
        reset();
        popAllBackStack();
        if (!isTagStackEmpty()) {
            tagStack.clear();
        }
    }

    private void popAllBackStack() {
        // The count is read once up front, so each entry present at the start gets one pop
        // attempt. If an immediate pop throws, an async popBackStack is queued instead; a failure
        // there is logged, and the loop moves on.
        int count = fragmentManager.getBackStackEntryCount();

        for (int i = 0; i < count; i++) {
            try {
                try {
                    fragmentManager.popBackStackImmediate();
                } catch (Exception e) {
                    logError("Fragment popBackStackImm", e);
                    fragmentManager.popBackStack();
                }
            } catch (Exception e) {
                logError("Fragment popBackStack", e);
            }
        }
    }

    public boolean isTagStackEmpty() {
        if (tagStack == null || tagStack.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Removes the fragment with commitAllowingStateLoss, so the removal still applies after the
     * activity saved its state, then asks for an async pop of the top back stack entry, whichever
     * screen that entry belongs to. tagStack is not touched. A null fragment does nothing.
     */
    public void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                logError("removeFragment", e);
            }
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            try {
                fragmentManager.popBackStack();
            } catch (Exception e) {
                logError("Fragment popBackStack", e);
            }
        }
    }

    /**
     * Shows the dialog only while the app state is 3 and the activity reports itself resumed;
     * otherwise the skip is logged. Returns true only when show was called, and every caller here
     * ignores the result. A failed cast or show is logged and yields false.
     */
    private boolean showDialog(DialogFragment fragment, FragmentManager fragmentManager, String tag) {
        try {
            if (PrimoApplication.getInstance().getAppState() == 3 && ((UserActionActivity) activity).isActivityResumed()) {
                fragment.show(fragmentManager, tag);
                return true;
            } else {
                logDialogSkipped(fragment, tag);
            }
        } catch (Exception e) {
            logError("showFragment", e);
        }
        return false;
    }

    private void logDialogSkipped(DialogFragment fragment, String tag) {
        logError("fragment = " + tag + " needed to be showed but activity did onSaveInstance ", null);
    }

    /**
     * Example: tags [A, B] with msg "x" log "x Stack: A B ", trailing space included; an empty
     * list logs "x Stack: ".
     */
    private void logStack(String msg) {
        String groupName = "";
        for (String stackTag : tagStack) {
            groupName = groupName + stackTag + " ";
        }
        logDebug(msg + " Stack: " + groupName);
    }

    private void logDebug(String msg) {
        LogManager.getInstance().logEntry(3, -1, TAG, msg);
    }

    private void logError(String msg, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -1, TAG, msg, e);
    }

    public void reset() {
    }
}
