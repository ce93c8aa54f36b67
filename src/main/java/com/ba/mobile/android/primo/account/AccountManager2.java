/*
 * Holds the signed-in user's account state in one process-wide instance: the cached
 * AccountProfile, tokens, SIP gateway details, recent numbers, rewards and consent flags. Most
 * getters read the profile first and fall back to UserPreferences, and several setters write
 * through to preferences or SessionManager. Account and SIP refreshes go through the API-layer
 * class of the same name; callers that ask while a request is running are queued, and all of them
 * are answered when it finishes. Consent entries decide three allow flags, set Crashlytics' user
 * name and send events and local broadcasts. setRefreshDelay also schedules its own reset.
 */
package com.ba.mobile.android.primo.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.ContainerConfig;
import com.ba.mobile.android.primo.api.account2.ExpiryInfo;
import com.ba.mobile.android.primo.api.account2.PlanInfo;
import com.ba.mobile.android.primo.api.account2.ProductExpiry;
import com.ba.mobile.android.primo.api.account2.ProductInfo;
import com.ba.mobile.android.primo.api.account2.Reward;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.RewardResponse;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.model.KeyValue;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * User account details
 */

public class AccountManager2 {

    private static final String TAG = "l";

    private static AccountManager2 instance;

    /**
     * Starts as an empty profile, but setResponse may store null, so most readers check both it
     * and its user before use.
     */
    private AccountProfile response = new AccountProfile();

    private String sessionToken;

    private String authKey;

    private String ppsToken;

    private boolean consentUpdateSent = false;

    /**
     * Null means not yet loaded from the stored favorites; getRecentNumbers fills it on first use
     * and keeps it for the life of this instance.
     */
    private ArrayList<KeyValue> recentNumbers = null;

    /**
     * True while a pinless account-info request is running, so later callers only join
     * accountInfoCallbacks and start no second request.
     */
    private boolean accountInfoLoading = false;

    /**
     * Same role as accountInfoLoading, for SIP account refreshes and sipRefreshCallbacks.
     */
    private boolean sipRefreshing = false;

    private final List<SuccessErrorCallback> sipRefreshCallbacks = new ArrayList<>();

    private final List<SuccessErrorCallback> accountInfoCallbacks = new ArrayList<>();

    private String sipGatewayToken = null;

    private String sipGatewayHost = null;

    /**
     * In seconds. A positive value is one of the conditions isServiceInfoAvailable needs;
     * setRefreshDelay puts it back to zero once the delay has passed.
     */
    private int refreshDelay = 0;

    private String sipGatewayIp = null;

    private RewardResponse rewards;

    /**
     * Used by updateConsent and isConsentUpToDate; applyConsents works on the list it is given and
     * does not read this one.
     */
    private List<ContainerConfig> consents = new ArrayList<>();

    private boolean userPropertiesAllowed = false;

    private boolean userEventsAllowed = false;

    private boolean fbEventsAllowed = false;

    /**
     * Returns a singleton instance of this class.
     * 
     * @return returns the singleton instance of this class.
     */
    public static synchronized AccountManager2 getInstance() {

        // The method is synchronized, so two threads calling this at the same time still get one
        // shared instance.
        if (instance == null) {

            instance = new AccountManager2();
        }

        return instance;
    }

    public static void clearInstance() {

        // The next getInstance builds a fresh object, so all cached tokens, lists, flags and the
        // once-only consent broadcast start over.
        instance = null;

    }

    public boolean updateUsername(String username) {

        // Null and empty names are refused and return false. When a name is stored, the profile is
        // assumed to hold a non-null user.
        if (username != null && !username.equals("")) {

            response.getUser().setUsername(username);

            return true;
        }

        return false;
    }

    private AccountManager2() {

    }

    public AccountProfile getResponse() {

        return response;
    }

    public void setResponse(AccountProfile response) {

        this.response = response;

    }

    public boolean hasToken() {

        String loginToken = SessionManager.getInstance().getLoginToken();
        return (loginToken != null && !loginToken.isEmpty());
    }

    /**
     * Both the login token held by SessionManager and the current user's name must be non-empty.
     */
    public boolean isLoggedIn() {

        if (hasToken()) {

            String str = UserPreferences.getInstance().getUserName();
            return (str != null && !str.isEmpty());
        }

        return false;
    }

    public boolean isServiceInfoAvailable() {

        try {

            // Checked first: once the delay timer has put refreshDelay back to zero, the service
            // info counts as stale whatever else is cached.
            boolean isValid = refreshDelay > 0;

            if (!isValid) {

                return false;
            }

            // getXmppUsername falls back to resolveUsername, so this check can read preferences
            // and, with no stored name and a login token present, start a sign-out.
            isValid = getXmppPassword() != null && getXmppUsername() != null && ppsToken != null
                    && response.getUser().getSipAlias() != null && response.getUser().getSipPassword() != null;

            return isValid;

        } catch (Exception e) {
            // Exceptions thrown by the getters, such as a null user on the profile, are logged
            // here and reported as false.
            LogManager.getInstance().logWithError(3, TAG, "isServiceInfoAvailable", e);
        }

        return false;
    }

    public boolean loadUsernameFromPreferences() {

        String userName = UserPreferences.getInstance().getUserName();
        return updateUsername(userName);
    }

    public String getUsername2() {

        return resolveUsername(null, false);
    }

    public String resolveUsername(SuccessErrorCallback callback, boolean refreshOnMissing) {

        // The profile's name wins when it is non-empty; only then is the preference read. A name
        // taken from preferences is written into the profile, and a missing user or profile is
        // created first.
        String username = null;

        if (response != null && response.getUser() != null && response.getUser().getUsername() != null
                && !response.getUser().getUsername().isEmpty()) {

            username = response.getUser().getUsername();

        }

        if (username == null) {

            username = UserPreferences.getInstance().getUserName();

            if (username != null && !username.isEmpty()) {

                if (response == null) {

                    response = new AccountProfile();
                }

                if (response.getUser() == null) {

                    response.setUser(new UserAccount());
                }

                response.getUser().setUsername(username);

                // refreshAccountInfo fetches only when isLoggedIn holds; if it does not, the
                // callback is never called on this path.
                if (refreshOnMissing) {

                    LogManager.getInstance().logEntry(3, -1, TAG,
                        "cache missing - starting data refresh");
                    refreshAccountInfo(callback);

                } else if (callback != null) {

                    // false tells the caller that the name came from cache and no refresh ran; the
                    // fetch callbacks report true.
                    callback.onSuccess(false);
                }

            } else {

                if (callback != null) {

                    callback.onError("no username");
                }

                // no stored username while a login token exists: force a sign out
                if (hasToken()) {

                    Intent intent = new Intent().setPackage("com.primo.mobile.android.app")
                            .setAction("com.primo.mobile.android.app.signOut").putExtra("skipLogOutApi", true);

                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                            .sendBroadcast(intent);

                    PrimoApplication.getInstance().logout(true);
                }
            }
        } else if (callback != null) {

            // The profile already held a name, so the caller gets an answer at once with no
            // refresh.
            callback.onSuccess(false);
        }

        return username;
    }

    public boolean hasBalance() {

        if (response != null && response.getUser() != null) {

            return response.getUser().getBalance() != null;
        }

        return false;
    }

    public void refreshAccountInfo(SuccessErrorCallback callback) {

        if (isLoggedIn()) {

            fetchPinlessAccountInfo(callback);
        }
    }

    private void fetchPinlessAccountInfo(final SuccessErrorCallback callback) {

        // With no network, only this caller gets onError("") and is not queued; callers already
        // waiting stay queued for the request that is running.
        if (!NetworkUtils.isNetworkConnected()) {

            LogManager.getInstance().logEntry(3, -1, TAG,
                "getPinlessAccountInfo: no network");

            if (callback != null) {

                callback.onError("");
            }

            return;
        }

        try {

            // Callbacks are added before the in-flight check, so a caller that arrives while a
            // request is running is answered by that request's completion.
            synchronized (accountInfoCallbacks) {

                if (callback != null) {

                    accountInfoCallbacks.add(callback);
                }
            }

            if (!accountInfoLoading) {

                Context context = PrimoApplication.getInstance().getApplicationContext();

                // The flag takes whatever boolean the API call returns, which decides whether
                // later callers start a new request or wait on this one.
                accountInfoLoading = com.ba.mobile.android.primo.api.account.AccountManager2.getInstance()
                        .getPinlessAccountInfo(context, new ApiCallback() {

                            @Override
                            public void onSuccess(ApiResponse response) {

                                accountInfoLoading = false;

                                synchronized (accountInfoCallbacks) {

                                    // Every queued caller gets the same result, and the queue is
                                    // cleared while the lock is held so no callback is told twice.
                                    for (SuccessErrorCallback c : accountInfoCallbacks) {

                                        c.onSuccess(true);
                                    }

                                    accountInfoCallbacks.clear();
                                }
                            }

                            @Override
                            public void onError(int errorType, String errorMessage) {

                                accountInfoLoading = false;

                                synchronized (accountInfoCallbacks) {

                                    for (SuccessErrorCallback c : accountInfoCallbacks) {

                                        c.onError(errorMessage);
                                    }

                                    accountInfoCallbacks.clear();
                                }
                            }
                        });
            }

        } catch (Exception e) {

            // If starting the request throws, every queued caller, including ones from earlier
            // calls, gets the exception message and the queue is emptied.
            accountInfoLoading = false;

            synchronized (accountInfoCallbacks) {

                for (SuccessErrorCallback c : accountInfoCallbacks) {

                    c.onError(e.getMessage());
                }

                accountInfoCallbacks.clear();
            }
        }
    }

    public void refreshSipInfo(final SuccessErrorCallback callback) {

        // Same queueing scheme as fetchPinlessAccountInfo, used for the SIP account request.
        if (!NetworkUtils.isNetworkConnected()) {

            LogManager.getInstance().logEntry(3, -1, TAG, "refreshSipInfo: no network");

            if (callback != null) {

                callback.onError("");
            }

            return;
        }

        try {

            synchronized (sipRefreshCallbacks) {

                if (callback != null) {

                    sipRefreshCallbacks.add(callback);
                }
            }

            if (!sipRefreshing) {

                LogManager.getInstance().logEntry(3, -1, TAG, "refreshSipInfo");

                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getSipAccount(
                    new ApiCallback() {

                        @Override
                        public void onSuccess(ApiResponse response) {

                            sipRefreshing = false;

                            synchronized (sipRefreshCallbacks) {

                                for (SuccessErrorCallback c : sipRefreshCallbacks) {

                                    c.onSuccess(true);
                                }

                                sipRefreshCallbacks.clear();
                            }
                        }

                        @Override
                        public void onError(int errorType, String errorMessage) {

                            sipRefreshing = false;

                            synchronized (sipRefreshCallbacks) {

                                for (SuccessErrorCallback c : sipRefreshCallbacks) {

                                    c.onError(errorMessage);
                                }

                                sipRefreshCallbacks.clear();
                            }

                        }
                    });

                // The flag is set only after getSipAccount has returned without throwing.
                sipRefreshing = true;
            }

        } catch (Exception e) {

            sipRefreshing = false;

            synchronized (sipRefreshCallbacks) {

                for (SuccessErrorCallback c : sipRefreshCallbacks) {

                    // On an exception here the queued callers get an empty message, not the
                    // exception text.
                    c.onError("");
                }

                sipRefreshCallbacks.clear();
            }
        }
    }

    public String getSessionToken() {

        return sessionToken;
    }

    public void setSessionToken(String userToken) {

        this.sessionToken = userToken;
    }

    public String getAuthKey() {

        return authKey;
    }

    public void setAuthKey(String authKey) {

        this.authKey = authKey;
    }

    public ArrayList<KeyValue> getRecentNumbers() {

        if (recentNumbers == null) {
            recentNumbers = new ArrayList<>();

            // Each stored favorite must read "key;value": the part before the first ';' becomes
            // the key and the next part the value, so "k;v" gives key "k" and value "v".
            ArrayList<String> favorites = UserPreferences.getInstance().getFavorites();

            if (favorites != null && !favorites.isEmpty()) {
                for (String s : favorites) {

                    String[] parts = s.split(";");

                    KeyValue keyValue = new KeyValue();

                    keyValue.setKey(parts[0]);
                    keyValue.setValue(parts[1]);

                    recentNumbers.add(keyValue);
                }
            }
        }

        return recentNumbers;
    }

    public void addRecentNumber(KeyValue recentNumber) {

        // Keeps at most three entries, newest first, with unique keys. Example: [A,B,C] plus D
        // gives [D,A,B,C], then index 3 is dropped to give [D,A,B]. Adding B gives [B,A,B,C]; the
        // old B at index 2 is removed, leaving [B,A,C].
        ArrayList<KeyValue> recentNumbers = getRecentNumbers();

        if (recentNumbers.isEmpty()) {

            recentNumbers.add(recentNumber);

        } else {

            // If the newest entry already has this key the list stays as it is, but it is still
            // saved below.
            if (!recentNumbers.get(0).getKey().equals(recentNumber.getKey())) {

                recentNumbers.add(0, recentNumber);

                // size is read before the removal, which is harmless because the loop stops at the
                // first match; an earlier pass has already kept keys unique.
                for (int i = 1, size = recentNumbers.size(); i < size; i++) {

                    if (recentNumbers.get(i).getKey().equals(recentNumber.getKey())) {

                        recentNumbers.remove(i);
                        break;
                    }
                }

                // Adding to a list of three with no duplicate gives four entries, and the oldest,
                // at index 3, is dropped.
                if (recentNumbers.size() > 3) {

                    recentNumbers.remove(3);
                }
            }
        }

        // The whole list is saved on every call, even when nothing changed.
        UserPreferences.getInstance().setFavorites(recentNumbers);
    }

    public String getDisplayName() {

        if (response != null && response.getUser() != null) {

            // Uses first and last name when both are non-empty, so "A" and "B" give "A B". Either
            // one alone is used as it is, and with neither the username is returned.
            String displayName = null;

            if (response.getUser().getFirst_name() != null && !response.getUser().getFirst_name().isEmpty()) {

                displayName = response.getUser().getFirst_name();
            }

            if (response.getUser().getLast_name() != null && !response.getUser().getLast_name().isEmpty()) {

                if (displayName != null) {

                    displayName += " ";
                    displayName += response.getUser().getLast_name();
                } else {

                    displayName = response.getUser().getLast_name();
                }

            }

            if (displayName == null) {

                return getUsername2();
            }

            return displayName;
        }

        return getUsername2();
    }

    public String getDid2() {

        String did = null;

        if (response != null && response.getUser() != null && response.getUser().getDid() != null) {

            did = response.getUser().getDid();
        }

        // Both null and empty DIDs fall back to the value kept in preferences.
        if (did == null || did.isEmpty()) {

            did = UserPreferences.getInstance().getDid();
        }

        return did;
    }

    public void setDid2(String didNumber) {

        if (response != null && response.getUser() != null) {

            response.getUser().setDid(didNumber);
        }

        // The stored DID is compared without regard to case before it is overwritten, so the "DID
        // assigned" broadcast goes out only when the value really changes.
        if (!UserPreferences.getInstance().getDid().equalsIgnoreCase(didNumber)) {

            Intent intent = new Intent("com.primo.mobile.android.app.onUserDidAssigned");

            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                    .sendBroadcast(intent);

            LogManager.getInstance().logEntry(3, -1, TAG,
                "send BROADCAST_ON_USER_DID_ASSIGNED");
        }

        UserPreferences.getInstance().setDid(didNumber);
    }

    public void setDidExpires(Long expires) {

        if (response != null && response.getUser() != null) {

            response.getUser().setDid_expires(expires);
        }
    }

    public long getDidExpires() {

        // A missing profile, user or expiry gives 0, and negative values are clamped to 0, so -5
        // returns 0.
        long expires = response != null && response.getUser() != null
                && response.getUser().getDid_expires() != null ? response.getUser().getDid_expires() : 0;

        if (expires < 0) {

            expires = 0;
        }

        return expires;
    }

    public boolean isTrialAvailable() {

        if (response != null && response.getUser() != null) {

            return response.getUser().isTrial_available();
        }

        return false;
    }

    public String getXmppPassword() {

        String password = null;

        if (response != null && response.getUser() != null) {

            // Empty passwords are treated like missing ones and give null.
            if (response.getUser().getXmpp_password() != null && !response.getUser().getXmpp_password().isEmpty()) {

                password = response.getUser().getXmpp_password();
            }
        }

        return password;
    }

    public String getXmppUsername() {

        String username = null;

        if (response != null && response.getUser() != null && response.getUser().getXmpp_username() != null
                && !response.getUser().getXmpp_username().isEmpty()) {

            username = response.getUser().getXmpp_username();

        }

        // With no XMPP username the account username is used. This goes through resolveUsername,
        // which can trigger a sign-out when no name is stored and a login token exists.
        if (username == null) {
            username = resolveUsername(null, false);
        }

        return username;
    }

    public String getPpsToken() {

        return ppsToken;
    }

    public void setPpsToken(String ppsToken) {

        this.ppsToken = ppsToken;
    }

    public void setBalances(String balance, String giftCredit, String intlMinutes, ProductInfo plan,
            String freeMinutes, String intlLandlines, String did, Long didExpires) {

        // Each string is parsed with Double.parseDouble. A bad number stops the method at that
        // field: fields set before it keep their new values, later ones stay unchanged, and the
        // error is only logged.
        try {

            UserAccount user = response.getUser();

            if (balance != null) {

                user.setBalance(Double.parseDouble(balance));
            }

            if (giftCredit != null) {

                user.setGift_credit(Double.parseDouble(giftCredit));
            }

            if (intlMinutes != null) {

                user.setIntl_minutes(Double.parseDouble(intlMinutes));
            }

            // The plan is always replaced, even with null; the other fields are written only when
            // a value is given.
            user.setCurrentRatePlan(plan);

            if (freeMinutes != null) {

                user.setFree_minutes(Double.parseDouble(freeMinutes));
            }

            if (intlLandlines != null) {

                // The intlLandlines argument is stored as plan minutes.
                user.setPlan_minutes(Double.parseDouble(intlLandlines));
            }

            if (did != null) {

                user.setDid(did);
            }

            // Only a positive expiry is stored, so 0 or a negative value keeps the current one.
            if (didExpires != null && didExpires > 0) {

                user.setDid_expires(didExpires);
            }

        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, TAG, "setBalance", e);
        }
    }

    public void setBalancesValidated(Double balance, double giftCredit, double intlMinutes, ProductInfo plan,
            double freeMinutes, double intlLandlines, ExpiryInfo subscription) {

        try {

            // Unlike setBalances, every field here except balance is written unconditionally,
            // including a null plan or subscription.
            UserAccount user = response.getUser();

            if (balance != null) {

                user.setBalance(balance);
            }

            user.setGift_credit(giftCredit);

            user.setIntl_minutes(intlMinutes);

            user.setCurrentRatePlan(plan);

            user.setFree_minutes(freeMinutes);

            user.setPlan_minutes(intlLandlines);

            user.setSubscriptionPlan(subscription);

        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, TAG, "setBalanceValidateResponse", e);
        }
    }

    public ProductInfo getCurrentRatePlan2() {

        if (response != null && response.getUser() != null) {

            return response.getUser().getCurrentRatePlan();
        }

        return null;
    }

    public PlanInfo getVoiceMailInfo2() {

        if (response != null && response.getUser() != null) {

            return response.getUser().getVoiceMailInfo();
        }

        return null;
    }

    public boolean isPremiumVoiceMail() {

        boolean hasPremiumVM = false;

        PlanInfo vm = getVoiceMailInfo2();

        if (vm != null) {

            hasPremiumVM = vm.isPremium();
        }

        return hasPremiumVM;
    }

    public boolean isAdFree() {

        if (response != null && response.getUser() != null) {

            return response.getUser().isAd_free();
        }

        return false;
    }

    public String getSipGatewayToken() {

        // Cached in memory. When null or empty it is reloaded from getTokenForAuthorization(), the
        // slot setSipGatewayToken writes.
        if (sipGatewayToken == null || sipGatewayToken.isEmpty()) {

            sipGatewayToken = UserPreferences.getInstance().getTokenForAuthorization();

        }

        return sipGatewayToken;
    }

    public void setSipGatewayToken(String sipGatewayToken) {

        this.sipGatewayToken = sipGatewayToken;

        UserPreferences.getInstance().setTokenForAuthorization(sipGatewayToken);
    }

    public String getSipGatewayHost() {

        // Null or empty triggers a reload from preferences, so clearing the host in memory does
        // not clear what getters return while a stored host exists.
        if (sipGatewayHost == null || sipGatewayHost.isEmpty()) {

            sipGatewayHost = UserPreferences.getInstance().getHostForSip();
        }

        return sipGatewayHost;
    }

    public void setSipGatewayHost(String sipGatewayHost, boolean persist) {

        this.sipGatewayHost = sipGatewayHost;

        // A host set without persist lasts only for this instance; after clearInstance the stored
        // host comes back.
        if (persist) {

            UserPreferences.getInstance().setHostForSip(sipGatewayHost);
        }
    }

    public void setRefreshDelay(int delay) {

        this.refreshDelay = delay;

        // Each positive call posts its own reset and none is cancelled. Example: delay 30 posts a
        // task that runs 30000 ms later and sets the delay to 0, after which
        // isServiceInfoAvailable returns false.
        if (delay > 0) {

            ThreadManager.getInstance().getTaskManagerHandler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Goes through getInstance, so after clearInstance the reset lands on the new
                    // instance.
                    AccountManager2.getInstance().setRefreshDelay(0);

                }
            }, delay * 1000);
        }
    }

    public String getSipGatewayIp() {

        return sipGatewayIp;
    }

    public void setSipGatewayIp(String sipGatewayIp) {

        this.sipGatewayIp = sipGatewayIp;
    }

    public void setRewards(RewardResponse rewards) {

        this.rewards = rewards;
    }

    public int getReferralRewardValue() {

        int rewardValue = 0;

        if (rewards != null && rewards.getReward_triggers() != null
                && rewards.getReward_triggers().getIncomplete() != null) {

            // The first incomplete trigger whose name matches either referral name, ignoring case,
            // supplies the value; with no match the result is 0. getRewardName must not be null.
            for (Reward r : rewards.getReward_triggers().getIncomplete()) {

                String rewardName = r.getRewardName();

                if (rewardName.equalsIgnoreCase("REFERRAL_REFERRER")
                        || rewardName.equalsIgnoreCase("REFERRAL_REFERRED")) {

                    rewardValue = r.getRewardValue();
                    break;
                }
            }
        }

        return rewardValue;
    }

    public String getReferralRewardType() {

        String rewardType = null;

        if (rewards != null && rewards.getReward_triggers() != null
                && rewards.getReward_triggers().getIncomplete() != null) {

            // Uses the same match as getReferralRewardValue and returns null when nothing matches.
            for (Reward r : rewards.getReward_triggers().getIncomplete()) {

                String rewardName = r.getRewardName();

                if (rewardName.equalsIgnoreCase("REFERRAL_REFERRER")
                        || rewardName.equalsIgnoreCase("REFERRAL_REFERRED")) {

                    rewardType = r.getRewardType();
                    break;
                }
            }
        }

        return rewardType;
    }

    public int getSub10RewardValue() {

        int rewardValue = 0;

        if (rewards != null && rewards.getReward_triggers() != null
                && rewards.getReward_triggers().getIncomplete() != null) {

            for (Reward r : rewards.getReward_triggers().getIncomplete()) {

                String rewardName = r.getRewardName();

                // Only the first incomplete trigger named SUB_10, ignoring case, counts; with no
                // match the result is 0.
                if (rewardName.equalsIgnoreCase("SUB_10")) {

                    rewardValue = r.getRewardValue();
                    break;
                }
            }
        }

        return rewardValue;
    }

    public String getSub10RewardType() {

        String rewardType = null;

        if (rewards != null && rewards.getReward_triggers() != null
                && rewards.getReward_triggers().getIncomplete() != null) {

            for (Reward r : rewards.getReward_triggers().getIncomplete()) {

                String rewardName = r.getRewardName();

                // Same match as getSub10RewardValue; returns null when nothing matches.
                if (rewardName.equalsIgnoreCase("SUB_10")) {

                    rewardType = r.getRewardType();
                    break;
                }
            }
        }

        return rewardType;
    }

    public void fetchRewardTriggers(final ApiCallback callback) {

        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getRewardTriggers(
            new ApiCallback() {

                @Override
                public void onSuccess(ApiResponse apiResponse) {

                    // The cast assumes the API returns a RewardResponse for this call. The cache
                    // is updated before the caller is told, so the reward getters already see the
                    // new data inside onSuccess.
                    rewards = (RewardResponse) apiResponse;

                    if (callback != null) {

                        callback.onSuccess(apiResponse);
                    }
                }

                @Override
                public void onError(int errorType, String errorMessage) {

                    // On error the cached rewards are left as they were.
                    if (callback != null) {

                        callback.onError(errorType, errorMessage);
                    }
                }
            });
    }

    public String getProductName() {

        String product = null;

        UserAccount user = response != null ? response.getUser() : null;

        // A plan counts only when the account has some identity: a username on the user or an
        // msisdn on the profile.
        if (user != null && user.getCurrentRatePlan() != null
                && (user.getUsername() != null || response.getMsisdn() != null)) {

            product = user.getCurrentRatePlan().getProduct();
        }

        return product;
    }

    public String getPlanCountryCode() {

        String planCountry = null;

        UserAccount user = response != null ? response.getUser() : null;

        if (user != null && user.getCurrentRatePlan() != null
                && (user.getUsername() != null || response.getMsisdn() != null)) {

            planCountry = user.getCurrentRatePlan().getPlan_country_code();
        }

        return planCountry;
    }

    public String getSmsBoltonCountry() {

        String smsBolton = null;

        UserAccount user = response != null ? response.getUser() : null;

        // Same identity check as getProductName, here applied to the SMS bolt-on data.
        if (user != null && user.getSMS_Bolton_data() != null
                && (user.getUsername() != null || response.getMsisdn() != null)) {

            smsBolton = user.getSMS_Bolton_data().getCountry();
        }

        return smsBolton;
    }

    public void setVoiceMailInfo2(PlanInfo planInfo) {

        if (response != null && response.getUser() != null) {

            response.getUser().setVoiceMailInfo(planInfo);
        }

        // The voicemail token is cleared to "" whenever the plan has no token.
        if (planInfo != null && planInfo.getToken() != null) {

            SessionManager.getInstance().saveVoiceMailToken(planInfo.getToken());

        } else {

            SessionManager.getInstance().saveVoiceMailToken("");
        }

        if (planInfo != null && planInfo.getYm_id() != null) {

            // Storing a new voicemail account id also calls VoiceMailManager.refresh. An unchanged
            // id is written back without a refresh.
            if (!UserPreferences.getInstance().getVoiceMailAccountId().equals(planInfo.getYm_id())) {

                UserPreferences.getInstance().setVoiceMailAccountId(planInfo.getYm_id());

                VoiceMailManager.getInstance().refresh();

            } else {
                UserPreferences.getInstance().setVoiceMailAccountId(planInfo.getYm_id());
            }

        } else {

            // A plan with no id clears the stored id to "" and refreshes only if an id was stored
            // before.
            if (!UserPreferences.getInstance().getVoiceMailAccountId().equals("")) {

                UserPreferences.getInstance().setVoiceMailAccountId("");

                VoiceMailManager.getInstance().refresh();

            } else {
                UserPreferences.getInstance().setVoiceMailAccountId("");
            }
        }
    }

    public ProductExpiry getNoAdsInfo2() {

        if (response != null && response.getUser() != null) {

            return response.getUser().getNoAdsInfo();
        }

        return null;
    }

    public void setNoAdsInfo2(ProductExpiry noAdsPlan) {

        if (response != null && response.getUser() != null) {

            response.getUser().setNoAdsInfo(noAdsPlan);
        }
    }

    public boolean isUserPropertiesAllowed() {

        return userPropertiesAllowed;
    }

    public void setUserPropertiesAllowed(boolean userPropertiesAllowed) {

        this.userPropertiesAllowed = userPropertiesAllowed;
    }

    public void setUserEventsAllowed(boolean userEventsAllowed) {

        this.userEventsAllowed = userEventsAllowed;
    }

    public boolean isFbEventsAllowed() {

        return fbEventsAllowed;
    }

    public void setFbEventsAllowed(boolean fbEventsAllowed) {

        this.fbEventsAllowed = fbEventsAllowed;
    }

    public void applyConsents(ArrayList<ContainerConfig> fbConsents) {

        if (fbConsents != null && !fbConsents.isEmpty()) {

            for (ContainerConfig f : fbConsents) {

                // Every entry's property is sent with the flag false; updateConsent sends with
                // true.
                EventTracker.getInstance().sendConsentProperty(f, false);

                // consentUpdateSent is never reset in this class, so at most one update-required
                // broadcast goes out per instance, whatever number of calls or entries ask for it.
                if (!consentUpdateSent && f.isRequiresUpdate()) {

                    consentUpdateSent = true;

                    Intent intent = new Intent().setAction("com.primo.mobile.android.app.onConsentUpdateRequires");

                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                            .sendBroadcast(intent);
                }

                // Status 1 turns on the allow flags that this entry permits, and any other status,
                // including null, turns them off. Flags the entry does not permit are left alone,
                // so a later entry can override an earlier one.
                if (f.getStatus() != null && f.getStatus() == 1) {

                    if (f.getPermitsUserProperties() != null && f.getPermitsUserProperties() == 1) {

                        setUserPropertiesAllowed(true);

                        // The Crashlytics user name is set only while user properties are allowed,
                        // and cleared to "" when they are withdrawn.
                        Crashlytics.setUserName(AccountManager2.getInstance().getUsername2());

                        EventTracker.getInstance().sendAllUserProperties();
                    }

                    if (f.getPermitsFbEvents() != null && f.getPermitsFbEvents() == 1) {

                        setFbEventsAllowed(true);
                    }

                    if (f.getPermitsUserEvents() != null && f.getPermitsUserEvents() == 1) {

                        setUserEventsAllowed(true);
                    }

                } else {

                    if (f.getPermitsUserProperties() != null && f.getPermitsUserProperties() == 1) {

                        setUserPropertiesAllowed(false);

                        Crashlytics.setUserName("");
                    }

                    if (f.getPermitsFbEvents() != null && f.getPermitsFbEvents() == 1) {

                        setFbEventsAllowed(false);
                    }

                    if (f.getPermitsUserEvents() != null && f.getPermitsUserEvents() == 1) {

                        setUserEventsAllowed(false);
                    }
                }
            }
        }
    }

    public void applyConsent(ContainerConfig consent) {

        // Applies the same status and permission rules as applyConsents to one entry, but sends no
        // consent property, no update-required broadcast and no full user-property resend.
        if (consent != null) {

            if (consent.getStatus() != null && consent.getStatus() == 1) {

                if (consent.getPermitsUserProperties() != null && consent.getPermitsUserProperties() == 1) {

                    setUserPropertiesAllowed(true);

                    Crashlytics.setUserName(AccountManager2.getInstance().getUsername2());
                }

                if (consent.getPermitsFbEvents() != null && consent.getPermitsFbEvents() == 1) {

                    setFbEventsAllowed(true);
                }

                if (consent.getPermitsUserEvents() != null && consent.getPermitsUserEvents() == 1) {

                    setUserEventsAllowed(true);
                }

            } else {

                if (consent.getPermitsUserProperties() != null && consent.getPermitsUserProperties() == 1) {

                    setUserPropertiesAllowed(false);

                    Crashlytics.setUserName("");
                }

                if (consent.getPermitsFbEvents() != null && consent.getPermitsFbEvents() == 1) {

                    setFbEventsAllowed(false);
                }

                if (consent.getPermitsUserEvents() != null && consent.getPermitsUserEvents() == 1) {

                    setUserEventsAllowed(false);
                }
            }
        }
    }

    /**
     * The list is kept as given, so later changes to it by the caller are seen here.
     */
    public void setConsents(List<ContainerConfig> consents) {

        this.consents = consents;
    }

    public void updateConsent(ContainerConfig consent, boolean isActive) {

        if (consents != null) {

            // Names match ignoring case, and only the first match is changed. Its status becomes 1
            // or 0 and its requires-update mark is cleared after the property is sent. The allow
            // flags are not changed here.
            for (ContainerConfig c : consents) {

                if (c.getName().equalsIgnoreCase(consent.getName())) {

                    c.setStatus(isActive ? 1 : 0);

                    EventTracker.getInstance().sendConsentProperty(c, true);

                    c.setRequiresUpdate(false);

                    break;
                }
            }
        }

        // Every user property is sent again after a change, but only while properties are allowed.
        if (AccountManager2.getInstance().isUserPropertiesAllowed()) {

            EventTracker.getInstance().sendAllUserProperties();
        }
    }

    public boolean isConsentUpToDate() {

        boolean isUpToDate = true;

        // A null or empty list counts as up to date; any one entry that still needs an update
        // makes it false.
        if (consents != null) {

            for (ContainerConfig c : consents) {

                if (c.isRequiresUpdate()) {

                    isUpToDate = false;
                    break;
                }
            }
        }

        return isUpToDate;
    }

}
