package com.ba.mobile.android.primo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.contacts.model.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Singleton class which is responsible for storing all kind of shared preferences
 * related to a particular user.
 */
public class UserPreferences {
    /**
     * Class identification for filtering log messages
     */
    private static final String TAG = "c";

    /**
     * The context used for accessing the Android shared preferences
     */
    private Context context;

    /**
     * The singleton instance
     */
    private static UserPreferences instance;

    private UserPreferences() {
        // The application context is kept rather than any caller's context, because the singleton
        // lives as long as the process.
        context = PrimoApplication.getInstance().getApplicationContext();
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still produce
     * a single instance.
     */
    public static synchronized UserPreferences getInstance() {
        if (instance == null) {
            instance = new UserPreferences();
        }
        return instance;
    }

    public String getUserName() {
        return getCurrentUserName();
    }

    public void setSession(String sessionId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("session", sessionId);
        // The session id is stored in the current user's file, so it is lost from view once the
        // current user name changes.
        saveStringPrefs(params, "userSettings");
    }

    public String getSession() {
        return getStringPref("session", "userSettings");
    }

    /**
     * Saves the Google Cloud Messaging registration id
     *
     * @param registrationId - the id to be saved
     */
    public void setGcmRegistrationId(String registrationId) {
        Map<String, String> params = new HashMap<>();
        params.put("gcm_registration_id", registrationId);
        // This writes to the shared "currentUserPrefs" file, not to a per-user file, so the value
        // survives switching users. There is no try/catch here, so a failure reaches the caller.
        SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
        for (String key : params.keySet()) {
            editor.putString(key, params.get(key));
        }
        editor.apply();
    }

    /**
     * Gets the current saved Google Cloud Messaging registration id
     *
     * @return The Google Cloud Messaging registration id
     */
    public String getGcmRegistrationId() {
        try {
            // The value comes from the shared "currentUserPrefs" file. A missing key or a failure
            // gives "".
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("gcm_registration_id", "");
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getCurrentUser", e);
            return "";
        }
    }

    /**
     * Saves the user's token.
     *
     * @param loginToken user's token that will be used for authenticating user's
     *                   requests to the server
     */
    public void setLoginToken(String loginToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("loginToken", loginToken);
        // The token is stored per user, in the file chosen by the current user name at the moment
        // of the call.
        saveStringPrefs(params, "userSettings");
    }

    /**
     * Gets the user's token.
     *
     * @return The user's token
     */
    public String getLoginToken() {
        return getStringPref("loginToken", "userSettings");
    }

    public void setRefreshToken(String refreshToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("refreshToken", refreshToken);
        saveStringPrefs(params, "userSettings");
    }

    public String getRefreshToken() {
        return getStringPref("refreshToken", "userSettings");
    }

    public void setTokenForAuthorization(String tokenForAuthorization) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tokenForAuthorization", tokenForAuthorization);
        saveStringPrefs(params, "userSettings");
    }

    public String getTokenForAuthorization() {
        return getStringPref("tokenForAuthorization", "userSettings");
    }

    public void setVoiceMailToken(String tokenVoice) {
        HashMap<String, String> params = new HashMap<>();
        params.put("voiceMailToken", tokenVoice);
        saveStringPrefs(params, "userSettings");
    }

    public String getVoiceMailToken() {
        return getStringPref("voiceMailToken", "userSettings");
    }

    public void setVoiceMailAccountId(String accountId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("voiceMailAccountId", accountId);
        saveStringPrefs(params, "userSettings");
    }

    public String getVoiceMailAccountId() {
        return getStringPref("voiceMailAccountId", "userSettings");
    }

    /**
     * Saves the host for SIP
     *
     * @param hostForSip SIP host
     */
    public void setHostForSip(String hostForSip) {
        HashMap<String, String> params = new HashMap<>();
        params.put("hostForSip", hostForSip);
        saveStringPrefs(params, "userSettings");
    }

    /**
     * Gets the host for SIP
     *
     * @return SIP host
     */
    public String getHostForSip() {
        return getStringPref("hostForSip", "userSettings");
    }

    /**
     * Saves the DID
     *
     * @param did Direct Inward Dialing number.
     */
    public void setDid(String did) {
        HashMap<String, String> params = new HashMap<>();
        params.put("did", did);
        saveStringPrefs(params, "userSettings");
    }

    /**
     * Gets the DID number
     *
     * @return Direct Inward Dialing number
     */
    public String getDid() {
        return getStringPref("did", "userSettings");
    }

    /**
     * Saves the login token time
     *
     * @param loginTokenTime user's token time
     */
    public void setLoginTokenTime(Integer loginTokenTime) {
        HashMap<String, Integer> params = new HashMap<>();
        params.put("loginTokenTime", loginTokenTime);
        // A null loginTokenTime is only logged by saveIntPrefs, and nothing is stored.
        saveIntPrefs(params, "userSettings");
    }

    /**
     * Saves user's favorites
     *
     * @param favorites user's favorites
     */
    public void setFavorites(ArrayList<KeyValue> favorites) {
        // A null or empty list writes nothing, so favorites already stored are left as they are.
        if (favorites != null && !favorites.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            int favoritesSize = favorites.size();
            for (int k = 0; k < favoritesSize; k++) {
                KeyValue favorite = favorites.get(k);
                // Each favorite is stored as key and value joined by ';' under an indexed key. For
                // example, the entry at index 2 with key "a" and value "b" becomes
                // "prefix_favorite2" = "a;b". getFavorites relies on these indexes starting at 0.
                String colonSeparatedFavorite = favorite.getKey() + ";" + favorite.getValue();
                params.put("prefix_favorite" + k, colonSeparatedFavorite);
            }
            // Entries left over from a longer earlier list are removed, since a null value
            // removes the key.
            for (int k = favoritesSize; !getStringPref("prefix_favorite" + k, "userSettings").isEmpty(); k++) {
                params.put("prefix_favorite" + k, null);
            }
            // All entries go into one editor and one apply, so either the whole list is written or
            // none of it is.
            saveStringPrefs(params, "userSettings");
        }
    }

    public ArrayList<String> getFavorites() {
        Map<String, String> favoritesMap = new TreeMap<>();
        int counter = 0;
        while (counter >= 0) {
            // Reading stops at the first index whose entry is missing or empty. A gap therefore
            // hides every later favorite, for example entries 0, 1 and 3 give back only 0 and 1.
            String favorite = getStringPref("prefix_favorite" + counter, "userSettings");
            if ((favorite == null) || favorite.isEmpty()) {
                counter = -1;
            } else {
                favoritesMap.put("" + counter, favorite);
                ++counter;
            }
        }
        // The returned strings are the raw stored "key;value" pairs, not KeyValue objects. Callers
        // must split on ';' themselves.
        ArrayList<String> favorites = new ArrayList<>();
        for (String favorite : favoritesMap.values()) {
            favorites.add(favorite);
        }
        return favorites;
    }

    /**
     * Get settings switch for using mobile video
     *
     * @return true if use of mobile video  is enabled
     */
    public Boolean isMobileDataVideo() {
        // hasPref is checked first because getBooleanPref falls back to false, while this setting
        // must default to true when never saved.
        if (hasPref("mobile_data_video", "userSettings")) {
            return getBooleanPref("mobile_data_video", "userSettings");
        } else {
            return true;
        }
    }

    /**
     * Get settings switch for using mobile voice
     *
     * @return true if use of mobile voice is enabled
     */
    public Boolean isMobileDataVoice() {
        // A missing key means enabled, the same as mobile data video.
        if (hasPref("mobile_data_voice", "userSettings")) {
            return getBooleanPref("mobile_data_voice", "userSettings");
        } else {
            return true;
        }
    }

    /**
     * Get settings switch for using mobile sharing
     *
     * @return true if use of mobile sharing is enabled
     */
    public Boolean isMobileDataSharing() {
        // A missing key means enabled, the same as the other mobile data switches.
        if (hasPref("mobile_data_sharing", "userSettings")) {
            return getBooleanPref("mobile_data_sharing", "userSettings");
        } else {
            return true;
        }
    }

    /**
     * Get settings switch for using statistics
     *
     * @return true if use of statistics is enabled
     */
    public Boolean isStatisticsEnabled() {
        // A missing key means disabled, unlike the mobile data switches.
        if (hasPref("statistics", "userSettings")) {
            return getBooleanPref("statistics", "userSettings");
        } else {
            return false;
        }
    }

    /**
     * Get settings switch for using chat history (deleting user's historical chat data)
     *
     * @return true if chat history is saved, that is when the switch is off or unset
     */
    public Boolean isChatHistorySaved() {
        if (hasPref("chat_history", "userSettings")) {
            // The stored flag is inverted. A stored chat_history of true means history is not
            // saved. When the key is missing, history counts as saved.
            return !getBooleanPref("chat_history", "userSettings");
        } else {
            return true;
        }
    }

    /**
     * Get settings switch for using marketing option
     *
     * @return true if use of marketing data option is enabled
     */
    public Boolean isMarketingOption() {
        // A missing key means the user has opted in.
        if (hasPref("marketing_option", "userSettings")) {
            return getBooleanPref("marketing_option", "userSettings");
        } else {
            return true;
        }
    }

    /**
     * Sets user's marketing option.
     *
     * @param marketingOption - true if user agrees to receive marketing information
     */
    public void setMarketingOption(boolean marketingOption) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("marketing_option", marketingOption);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveMarketingOptions", e);
        }
    }

    /**
     * Gets user payment status
     *
     * @return true if user is already a paying customer and false otherwise
     */
    public Boolean isPayingUser() {
        boolean isPayingCustomer = false;
        if (hasPref("is_paying_user", "userSettings")) {
            isPayingCustomer = getBooleanPref("is_paying_user", "userSettings");
        }
        // The result is logged on every call, so frequent callers produce frequent log entries.
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "isPayingUser: " + isPayingCustomer);
        return isPayingCustomer;
    }

    /**
     * Sets user payment status
     *
     * @param isPayingUser - set to true if currently logged user is already a paying customer
     */
    public void setPayingUser(boolean isPayingUser) {
        // reset only if necessary
        if (!hasPref("is_paying_user", "userSettings")
                || getBooleanPref("is_paying_user", "userSettings") != isPayingUser) {
            try {
                SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
                editor.putBoolean("is_paying_user", isPayingUser);
                editor.apply();
            } catch (Exception e) {
                LogManager.getInstance().logWithError(Log.DEBUG, TAG, "savePayingUser", e);
            }
        }

    }

    /**
     * Stores the payment status for the given user id, beside the status of the logged user.
     */
    public void updatePayingUser(boolean isPayingUser, String userId) {
        if (userId == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("is_paying_user_" + userId, isPayingUser);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "updatePayingUser", e);
        }
    }

    /**
     * Get settings switch for using dialing rules
     *
     * @return true if use of dialing rules is enabled
     */
    public Boolean isDialingRules() {
        // A missing key means dialing rules are off.
        if (hasPref("dialing_rules", "userSettings")) {
            return getBooleanPref("dialing_rules", "userSettings");
        } else {
            return false;
        }
    }


    /**
     * Gets user's lock screen option.
     *
     * @return true if user agrees to user's lock screen option
     */
    public Boolean isLockScreenEnabled() {
        // A missing key means the lock screen option is on. The caught failure in getBooleanPref
        // would instead give false.
        boolean isMobileLockScreenOptionEnabled = true;
        if (hasPref("lock_screen", "userSettings")) {
            isMobileLockScreenOptionEnabled = getBooleanPref("lock_screen", "userSettings");
        }
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "getLockScreenOption: " + isMobileLockScreenOptionEnabled);
        return isMobileLockScreenOptionEnabled;
    }

    /**
     * Sets user's lock screen option.
     *
     * @param lockScreenOption - true if user agrees that there is some private information on the lock screen
     */
    public void setLockScreenOption(boolean lockScreenOption) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("lock_screen", lockScreenOption);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveLockScreenOption", e);
        }
    }

    /**
     * Sets user's banner option.
     *
     * @param bannerOption - true if user agrees that there is some private information on the banner
     */
    public void setBannerOption(boolean bannerOption) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("banner", bannerOption);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveBannerOption", e);
        }
    }

    /**
     * Updates lock screen or banner options based on the given switches and the user set lock screen value.
     *
     * @param isLockScreenHintsEnabled switch for lock screen hints
     * @param isPpsValue               switch value
     */
    public void updateLockScreenOptions(boolean isLockScreenHintsEnabled, boolean isPpsValue) {
        // With lock screen hints enabled, both the lock screen and banner options are turned off.
        // The lock screen option is left alone only if the user's own stored value is true.
        if (isLockScreenHintsEnabled) {
            if (!isLockScreenUserSetValue()) {
                setLockScreenOption(false);
                setBannerOption(false);
            }
        } else if (!isPpsValue) {
            // With hints disabled, the banner is always turned on. The lock screen option is
            // forced off unless the user's own stored value is true.
            if (!isLockScreenUserSetValue()) {
                setLockScreenOption(false);
            }
            setBannerOption(true);
        } else {
            if (!isLockScreenUserSetValue()) {
                setLockScreenOption(false);
            }
            setBannerOption(true);
        }
    }

    /**
     * Gets user set lock screen value.
     *
     * @return true if user agrees to user's lock screen option
     */
    public Boolean isLockScreenUserSetValue() {
        boolean userLockScreenOptionValue = false;
        // A missing key is treated as false, which lets updateLockScreenOptions override the lock
        // screen option.
        if (hasPref("lock_screen_user_set_value", "userSettings")) {
            userLockScreenOptionValue = getBooleanPref("lock_screen_user_set_value", "userSettings");
        }
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "getLockScreenUserSetValue: " + userLockScreenOptionValue);
        return userLockScreenOptionValue;
    }

    /**
     * Sets user lock screen value.
     *
     * @param userLockScreenOptionValue - true if user agrees that there is some private information on the lock screen
     */
    public void setLockScreenUserSetValue(boolean userLockScreenOptionValue) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("lock_screen_user_set_value", userLockScreenOptionValue);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveLockScreenUserSetValue", e);
        }
    }

    /**
     * Saves the time the user address book was sent
     *
     * @param value time of the sent address book
     */
    public void setAddressBookSentTime(long value) {
        HashMap<String, Long> params = new HashMap<>();
        params.put("address_book_sent_time", value);
        saveLongPrefs(params, "userSettings");
    }

    /**
     * Saves sip presence status to shared prefs.
     *
     * @param sipPresenceStatus - status string
     */
    public void setSipPresenceStatus(String sipPresenceStatus) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sipPresenceStatus", sipPresenceStatus);
        saveStringPrefs(params, "userSettings");
    }

    /**
     * Gets user's saved sip presence status.
     *
     * @return user's saved sip presence status
     */
    public String getSipPresenceStatus() {
        String sipPresenceStatus = getStringPref("sipPresenceStatus", "userSettings");
        // Both a missing key and a stored empty string read as "online", because getStringPref
        // falls back to "".
        return (sipPresenceStatus.isEmpty()) ? "online" : sipPresenceStatus;
    }

    /**
     * Saves user identifier to shared prefs.
     *
     * @param userIdentifier - user identifier
     */
    public void setUserIdentifier(String userIdentifier) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userIdentifier", userIdentifier);
        saveStringPrefs(params, "userSettings");
    }

    /**
     * Gets user's identifier.
     *
     * @return user's saved identifier
     */
    public String getUserIdentifier() {
        return getStringPref("userIdentifier", "userSettings");
    }

    /**
     * Saves user's presence note to shared prefs.
     *
     * @param sipPresenceNote - presence note
     */
    public void setSipPresenceNote(String sipPresenceNote) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sipPresenceNote", sipPresenceNote);
        saveStringPrefs(params, "userSettings");
    }

    /**
     * Gets user's saved sip presence note.
     *
     * @return user's saved sip presence note
     */
    public String getSipPresenceNote() {
        return getStringPref("sipPresenceNote", "userSettings");
    }

    /**
     * Saves user's starting time.
     *
     * @param fetchedHistoryStartPeriod - user's last time
     */
    public void setFetchedHistoryStartPeriod(long fetchedHistoryStartPeriod) {
        HashMap<String, Long> params = new HashMap<>();
        params.put("fetchedHistoryStartPeriod", fetchedHistoryStartPeriod);
        saveLongPrefs(params, "userSettings");
    }

    /**
     * Gets user's last time.
     *
     * @return user's saved last time
     */
    public long getFetchedHistoryStartPeriod() {
        // It returns -1 when the period was never saved, through the default in getLongPref.
        return getLongPref("fetchedHistoryStartPeriod", "userSettings");
    }

    /**
     * Saves Boolean if Branch.io was initialized in the app.
     *
     * @param branchInitialized initialized in the app or not
     */
    public void setBranchInitialized(boolean branchInitialized) {
        HashMap<String, Boolean> params = new HashMap<>();
        params.put("branch_initialized", branchInitialized);
        saveBooleanPrefs(params, "userSettings");
    }

    /**
     * Saves Boolean if application is installed and that user is logged in.
     *
     * @param appInstalledAndLogged initialized or not
     */
    public void setAppInstalledAndLogged(boolean appInstalledAndLogged) {
        HashMap<String, Boolean> params = new HashMap<>();
        params.put("appInstalledAndLogged", appInstalledAndLogged);
        saveBooleanPrefs(params, "userSettings");
    }

    /**
     * Gets the name of the current logged user
     *
     * @return The user's name of the current logged user
     */
    public String getCurrentUserName() {
        try {
            // This name selects every per-user file through getUserSharedPreferences. A missing
            // key or a failure gives "", which means the unprefixed files are used.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("currentUserName", "");
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getCurrentUser", e);
            return "";
        }
    }

    /**
     * Sets Boolean is it first time contacts load for the current user.
     *
     * @param firstTimeContactLoaded Boolean is this the first time to load user contacts
     */
    public void setFirstTimeContactLoaded(boolean firstTimeContactLoaded) {
        HashMap<String, Boolean> params = new HashMap<>();
        params.put("firstTimeContactLoaded", firstTimeContactLoaded);
        saveBooleanPrefs(params, "userSettings");
    }

    /**
     * Gets Boolean is it first time contacts load for the given user.
     *
     * @return Boolean is this the first time to load user contacts
     */
    public boolean isContactFirstTimeLoaded(String username) {
        try {
            // This reads the file of the given username directly, not the current user's, using
            // the same name-plus-"userSettings" scheme as getUserSharedPreferences. A missing key
            // or a failure gives false.
            return context.getSharedPreferences(username + "userSettings", Context.MODE_PRIVATE).getBoolean("firstTimeContactLoaded", false);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "isLoadedContactFirstTime", e);
            return false;
        }
    }

    /**
     * Saves the current logged user's name.
     *
     * @param currentUserName The current user
     */
    public void setCurrentUserName(String currentUserName) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("currentUserName", currentUserName);
            // The name goes to the shared "currentUserPrefs" file, so it must be set before any
            // per-user settings are read or written for that user.
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, currentUserName);
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "setCurrentUser", e);
        }
    }

    /**
     * Saves the current application version
     *
     * @param versionCode - the application version
     */
    public void setApplicationVersion(Integer versionCode) {
        try {
            Map<String, Integer> params = new HashMap<>();
            params.put("gcm_app_version", versionCode);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putInt(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveApplicationVersion", e);
        }
    }

    /**
     * Gets the application version from shared prefs.
     *
     * @return The saved application version or -1 otherwise
     */
    public Integer getApplicationVersion() {
        try {
            // The value is stored in the shared "currentUserPrefs" file, so it does not depend on
            // which user is logged in. It returns -1 when the value was never saved or the read
            // fails.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getInt("gcm_app_version", -1);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getApplicationVersion", e);
            return -1;
        }
    }

    /**
     * Gets Boolean if this is first time app is launched of if user was previously logged in
     *
     * @return true if application is installed before and that there is active user session
     */
    public boolean isAppInstalledAndLogged(String username) {
        try {
            // This reads the given user's file directly, so it can be checked before that user
            // becomes the current user. A missing key or a failure gives false.
            return context.getSharedPreferences(username + "userSettings", Context.MODE_PRIVATE).getBoolean("appInstalledAndLogged", false);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "isAppInstalledAndLogged", e);
            return false;
        }
    }

    /**
     * Saves to preferences if history has been requested from the server for the first time.
     *
     * @param firstTimeFetch is request for the first time
     */
    public void setFirstTimeFetchHistory(boolean firstTimeFetch) {
        HashMap<String, Boolean> params = new HashMap<>();
        params.put("firstTimeFetchHistory", firstTimeFetch);
        saveBooleanPrefs(params, "userSettings");
    }

    /**
     * Returns set of all web socket messages that have not been received on the server yet.
     *
     * @return set of messages represents by strings
     */
    public Set<String> getPpsWebSocketMessages() {
        try {
            return getStringSetPref("ppsWebSocketMessages", "userSettings");
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getPpsWebSocketMessages", e);
            return new TreeSet<>();
        }
    }

    /**
     * Adds PPS web socket message to the pool of messages that have not yet been sent to the server.
     *
     * @param message message that needs to be sent to the server
     */
    public void addPpsWebSocketMessage(ServerMessage message) {
        // The set from getStringSet is copied into a new HashSet before it is changed, because
        // Android does not allow changing the instance it returns. Storing a new set object also
        // makes the editor see a changed value.
        Set<String> set = new HashSet<>(getPpsWebSocketMessages());
        // The data type is copied into the body before serializing, so the stored string carries
        // the type. removePpsWebSocketMessage matches on the exact serialized string, so a message
        // must serialize the same way at removal as it did here.
        message.getData().getB().setType(message.getData().getH());
        set.add(message.writeString());
        HashMap<String, Set<String>> params = new HashMap<>();
        params.put("ppsWebSocketMessages", set);
        // The whole set replaces the stored one under the key. Concurrent add and remove calls can
        // overwrite each other's result, because each one reads, changes and writes the full set.
        saveStringSetPrefs(params, "userSettings");
    }

    /**
     * Removes web socket message from the pool of messages that have not been received on the server.
     *
     * @param message message that is sent to the server
     */
    public void removePpsWebSocketMessage(ServerMessage message) {
        TreeSet<String> messages = new TreeSet<String>(getPpsWebSocketMessages());

        // Removal needs an exact string match. A message that serializes even slightly differently
        // from when it was added stays in the pool. The set is written back even when nothing was
        // removed.
        if (!messages.isEmpty() && messages.contains(message.writeString())) {
            messages.remove(message.writeString());
        }
        HashMap<String, Set<String>> params = new HashMap<>();
        params.put("ppsWebSocketMessages", messages);
        saveStringSetPrefs(params, "userSettings");
    }

    public Set<String> getAndroidPurchaseInfo() {
        try {
            return getStringSetPref("purchased_product_info", "userSettings");
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getAndroidPurchaseInfo", e);
            return new TreeSet<>();
        }
    }

    public void addPurchasedProductInfo(String orderId, String productId, String purchaseToken) {
        Set<String> set = new HashSet<>(getAndroidPurchaseInfo());
        // Each purchase is stored as orderId, productId and purchaseToken joined by '/', for
        // example "o1/p1/t1". removePurchasedProductInfo rebuilds the same string to find the
        // entry.
        set.add(orderId + "/" + productId + "/" + purchaseToken);
        HashMap<String, Set<String>> params = new HashMap<>();
        params.put("purchased_product_info", set);
        // The whole set is read, extended and written back, so two calls close together can lose
        // one of the additions.
        saveStringSetPrefs(params, "userSettings");
    }

    public void removePurchasedProductInfo(String orderId, String productId, String purchaseToken) {
        TreeSet<String> purchaseDetails = new TreeSet<String>(getAndroidPurchaseInfo());

        // Only an entry built from exactly the same three parts in the same order is removed. The
        // set is written back whether or not anything matched.
        if (!purchaseDetails.isEmpty() && purchaseDetails.contains(orderId + "/" + productId + "/" + purchaseToken)) {
            purchaseDetails.remove(orderId + "/" + productId + "/" + purchaseToken);
        }
        HashMap<String, Set<String>> params = new HashMap<>();
        params.put("purchased_product_info", purchaseDetails);
        saveStringSetPrefs(params, "userSettings");
    }

    public void clearPurchasedProductInfo() {
        // An empty set is written rather than the key being removed, so the key stays present but
        // holds no entries.
        TreeSet<String> purchaseDetails = new TreeSet<String>(getAndroidPurchaseInfo());

        if (!purchaseDetails.isEmpty()) {
            purchaseDetails.clear();
        }
        HashMap<String, Set<String>> params = new HashMap<>();
        params.put("purchased_product_info", purchaseDetails);
        saveStringSetPrefs(params, "userSettings");
    }

    /**
     * Saves Terms of Service URL.
     *
     * @param urlTermsOfService URL
     */
    public void setUrlTermsOfService(String urlTermsOfService) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlTermsOfService", urlTermsOfService);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlTermsOfService", e);
        }
    }

    /**
     * Gets Terms of Service URL if previously saved.
     *
     * @return url or null in case no urls previously saved.
     */
    public String getUrlTermsOfService() {
        try {
            // A missing URL gives null, not "" like the per-user string getters, so callers must
            // check for null.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("urlTermsOfService", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getUrlTermsOfService", e);
            return null;
        }
    }

    /**
     * Saves Privacy Policy URL.
     *
     * @param urlPrivacyPolicy URL
     */
    public void setUrlPrivacyPolicy(String urlPrivacyPolicy) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlPrivacyPolicy", urlPrivacyPolicy);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlPrivacyPolicy", e);
        }
    }

    /**
     * Gets Privacy Policy URL if previously saved.
     *
     * @return url or null in case no urls previously saved.
     */
    public String getUrlPrivacyPolicy() {
        try {
            // A missing URL or a failure gives null.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("urlPrivacyPolicy", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getUrlPrivacyPolicy", e);
            return null;
        }
    }

    /**
     * Saves Number Details URL.
     *
     * @param urlNumberInfo number details url link
     */
    public void setUrlNumberInfo(String urlNumberInfo) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlNumberInfo", urlNumberInfo);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlPrimoPhoneNumber", e);
        }
    }

    /**
     * Saves Referrals Info URL.
     *
     * @param urlReferralInfo referrals information url link
     */
    public void setUrlReferralsInfo(String urlReferralInfo) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlReferralInfo", urlReferralInfo);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlReferralsInfo", e);
        }
    }

    /**
     * Saves Rate Sheet URL.
     *
     * @param urlRateSheet Rate Sheet link
     */
    public void setUrlRateSheet(String urlRateSheet) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlRateSheet", urlRateSheet);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlRateSheet", e);
        }
    }

    /**
     * Saves Plans Info URL.
     *
     * @param urlPlansInfo plans info url link
     */
    public void setUrlPlansInfo(String urlPlansInfo) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlPlansInfo", urlPlansInfo);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlPlansInfo", e);
        }
    }

    /**
     * Saves Subscription Details URL.
     *
     * @param urlSubs10 subscription details url link
     */
    public void setUrlSubs10(String urlSubs10) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlSubs10", urlSubs10);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlSubs10", e);
        }
    }

    /**
     * Gets Subscription Details URL if previously saved.
     *
     * @return url or null in case no urls previously saved.
     */
    public String getUrlSubs10() {
        try {
            // A missing URL or a failure gives null.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("urlSubs10", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getUrlSubs10", e);
            return null;
        }
    }

    /**
     * Saves Referrals Announcement Minutes order URL.
     *
     * @param urlRefAnnMinutes order minutes link
     */
    public void setUrlRefAnnMinutes(String urlRefAnnMinutes) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlRefAnnMinutes", urlRefAnnMinutes);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlPrimoMinutes", e);
        }
    }

    /**
     * Gets Referrals Announcement Minutes order URL if previously saved.
     *
     * @return url or null in case no urls previously saved.
     */
    public String getUrlRefAnnMinutes() {
        try {
            // A missing URL or a failure gives null.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("urlRefAnnMinutes", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getUrlPrimoMinutes", e);
            return null;
        }
    }

    /**
     * Saves ChatBot URL.
     *
     * @param urlChatBot ChatBot link.
     */
    public void setUrlChatBot(String urlChatBot) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("urlChatBot", urlChatBot);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUrlChatBot", e);
        }
    }

    /**
     * Gets ChatBot URL if previously saved.
     *
     * @return url or null in case no urls previously saved.
     */
    public String getUrlChatBot() {
        try {
            // A missing URL or a failure gives null.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("urlChatBot", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getUrlChatBot", e);
            return null;
        }
    }

    /**
     * Saves last logged user to prefs.
     *
     * @param lastLoggedUser - last logged user
     */
    public void setLastLoggedUser(String lastLoggedUser) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("lastLoggedUser", lastLoggedUser);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveLastLoggedUser", e);
        }
    }

    /**
     * Gets last logged user if previously saved.
     *
     * @return last logged user id exists or null otherwise
     */
    public String getLastLoggedUser() {
        try {
            // A missing value or a failure gives null. The value is stored in the shared file, so
            // it is kept across user switches.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("lastLoggedUser", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getLastLoggedUser", e);
            return null;
        }
    }

    /**
     * Saves user selected contact order sort option.
     *
     * @param sortType - Given name - Family name Or FamilyName-given name sort
     */
    public void setContactOrderSortType(String sortType) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("contactOrderSortType", sortType);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveUserSelectedContactOrderSort", e);
        }
    }

    /**
     * Gets user selected contact order sort option.
     *
     * @return user selected contact order sort option or null otherwise
     */
    public String getContactOrderSortType() {
        try {
            // A missing value or a failure gives null. The sort type is stored in the shared file,
            // not per user.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("contactOrderSortType", null);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getContactOrderSortType", e);
            return null;
        }
    }

    /**
     * Sets Drawer Bubble Notifications Counter for
     * phone call or chat
     *
     * @param numberOfNotifications - number of notifications
     * @param notificationType      - 1 for phone call, 2 for chat
     */
    public void setDrawerBubbleNotificationsCounter(int numberOfNotifications, int notificationType) {
        try {
            Map<String, Integer> params = new HashMap<>();
            // Only types 1 (call) and 2 (chat) are stored. Any other type applies an empty edit
            // and changes nothing.
            if (notificationType == 1) {
                params.put("drawerBubbleNotCall", numberOfNotifications);
            } else if (notificationType == 2) {
                params.put("drawerBubbleNotChat", numberOfNotifications);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putInt(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveDrawerBubbleNotificationsCounter", e);
        }
    }

    /**
     * Gets Drawer Bubble Notifications Counter for phone call or chat
     *
     * @param notificationType - 1 for phone call, 2 for chat
     */
    public int getDrawerBubbleNotificationsCounter(int notificationType) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE);
            // Types other than 1 or 2 fall through and return 0, the same as a missing counter or
            // a failed read.
            if (notificationType == 1) {
                return prefs.getInt("drawerBubbleNotCall", 0);
            } else if (notificationType == 2) {
                return prefs.getInt("drawerBubbleNotChat", 0);
            }
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getDrawerBubbleNotificationsCounter", e);
        }
        // This is reached for unknown types and after a caught failure.
        return 0;
    }

    /**
     * Saves device's id
     *
     * @param deviceId - device id
     */
    public void setDeviceId(String deviceId) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // This writes to the shared "currentUserPrefs" file without a try/catch, so a failure
        // reaches the caller.
        SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
        for (String key : params.keySet()) {
            editor.putString(key, params.get(key));
        }
        editor.apply();
    }

    /**
     * Gets device's id
     *
     * @return device's id
     */
    public String getDeviceId() {
        // A missing device id gives "". With no try/catch here, a failure reaches the caller.
        return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getString("deviceId", "");
    }

    /**
     * Sets linphone echo cancellation value after testing.
     *
     * @param echoCalibration - echo cancellation value.
     */
    public void setLinphoneEchoCalibration(int echoCalibration) {
        try {
            Map<String, Integer> params = new HashMap<>();
            params.put("linphoneEchoCalibration", echoCalibration);
            SharedPreferences.Editor editor = context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).edit();
            for (String key : params.keySet()) {
                editor.putInt(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveLinphoneEchoCalibration", e);
        }
    }

    /**
     * Gets linphone echo cancellation after testing.
     *
     * @return linphone echo cancellation value or -1 otherwise
     */
    public int getLinphoneEchoCalibration() {
        try {
            // It returns -1 when calibration was never saved or the read fails, so callers can
            // tell "not calibrated" apart from a stored value.
            return context.getSharedPreferences("currentUserPrefs", Context.MODE_PRIVATE).getInt("linphoneEchoCalibration", -1);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getLinphoneEchoCalibration", e);
            return -1;
        }
    }

    /**
     * Gets information if tutorial presented once per user.
     *
     * @return true if tutorial is presented once per user or false otherwise
     */
    public Boolean isTutorialPresented() {
        boolean isTutorialPresented = false;
        if (hasPref("tutorial_presented", "userSettings")) {
            isTutorialPresented = getBooleanPref("tutorial_presented", "userSettings");
        }
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "isTutorialPresented: " + isTutorialPresented);
        return isTutorialPresented;
    }

    /**
     * Sets tutorial presented
     */
    public void setTutorialPresented(boolean isTutorialPresented) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("tutorial_presented", isTutorialPresented);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveTutorialPresented", e);
        }
    }

    /**
     * Sets call tutorial presented
     */
    public void setCallTutorialPresented(boolean isTutorialPresented) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("call_tutorial_presented", isTutorialPresented);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveTutorialPresented", e);
        }
    }

    /**
     * Gets information from prefs is contact import granted.
     *
     * @return true if contact import is granted
     */
    public Boolean isContactImportGranted() {
        boolean isContactImportgranted = false;
        if (hasPref("contact_import_granted", "userSettings")) {
            isContactImportgranted = getBooleanPref("contact_import_granted", "userSettings");
        }
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "isTutorialPresented: " + isContactImportgranted);
        return isContactImportgranted;
    }

    /**
     * Sets contact import granted.
     */
    public void setContactImportGranted(boolean isContactImportGranted) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences("userSettings").edit();
            editor.putBoolean("contact_import_granted", isContactImportGranted);
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "saveTutorialPresented", e);
        }
    }

    /**
     * Gets user specific shared preferences
     *
     * @return {@link SharedPreferences} with user specific preferences,
     * or default specific preferences
     */
    private SharedPreferences getUserSharedPreferences(String prefFileName) {
        String username = "";
        try {
            // If looking up the name fails, the prefix stays "" and the unprefixed file is used.
            username = getCurrentUserName();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getUserSharedPrefs", e);
        }
        // The file name is the current user name followed by prefFileName, so user "u1" reads and
        // writes "u1userSettings". The name is looked up again on every call, so
        // setCurrentUserName must run before any per-user read or write, or the value goes to
        // another user's file. When no user name is stored, the prefix is empty and all such
        // values share the unprefixed file.
        return context.getSharedPreferences(username + prefFileName, Context.MODE_PRIVATE);
    }

    /**
     * Saves booleans defined in the passed {@code params} in the shared preferences file
     * {@code prefFileName} associating every boolean with a key
     *
     * @param params       Shared preferences defined as a map of keys and values to be saved
     * @param prefFileName File name to be used as shared preferences file
     */
    private void saveBooleanPrefs(HashMap<String, Boolean> params, String prefFileName) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences(prefFileName).edit();
            for (String key : params.keySet()) {
                editor.putBoolean(key, params.get(key));
            }
            // apply() updates the in-memory values at once and writes to disk in the background.
            // Exceptions are logged and swallowed, so the caller gets no sign of a failed save.
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "savePrefBool", e);
        }
    }

    /**
     * Saves strings defined in the passed {@code params} in the shared preferences file
     * {@code prefFileName} associating every string with a key
     *
     * @param params       Shared preferences defined as a map of keys and values to be saved
     * @param prefFileName File name to be used as shared preferences file
     */
    private void saveStringPrefs(HashMap<String, String> params, String prefFileName) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences(prefFileName).edit();
            for (String key : params.keySet()) {
                // Under Android's editor, putting a null string removes the key, so a later read
                // gives "" through getStringPref.
                editor.putString(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "savePrefString", e);
        }
    }
    /**
     * Saves integers defined in the passed {@code params} in the shared preferences file
     * {@code prefFileName} associating every integer with a key
     *
     * @param params       Shared preferences defined as a map of keys and values to be saved
     * @param prefFileName File name to be used as shared preferences file
     */
    private void saveIntPrefs(HashMap<String, Integer> params, String prefFileName) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences(prefFileName).edit();
            for (String key : params.keySet()) {
                // A null Integer fails when it is unboxed here. The exception is caught and only
                // logged, so nothing is written.
                editor.putInt(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "savePrefInt", e);
        }
    }

    /**
     * Saves long values defined in the passed {@code params} in the shared preferences file
     * {@code prefFileName} associating every long value with a key
     *
     * @param params       Shared preferences defined as a map of keys and values to be saved
     * @param prefFileName File name to be used as shared preferences file
     */
    private void saveLongPrefs(HashMap<String, Long> params, String prefFileName) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences(prefFileName).edit();
            for (String key : params.keySet()) {
                // Values are stored as long, so they must be read back with getLong. Reading them
                // with getInt would fail with a type error.
                editor.putLong(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "savePrefLong", e);
        }
    }

    /**
     * Gets the boolean value of shared preference item identified with the specified {@code key},
     * and preferences specified as a string in the {@code prefFileName}
     *
     * @param key          identifier of the shared preference item
     * @param prefFileName File name to be used as shared preferences file
     * @return value associated with the requested key, or {@code false} in any other case
     */
    private boolean getBooleanPref(String key, String prefFileName) {
        try {
            // A missing key gives false. Callers that need a true default check hasPref first.
            return getUserSharedPreferences(prefFileName).getBoolean(key, false);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getPrefBool", e);
            return false;
        }
    }

    /**
     * If the specified {@code key} exists as certain item in preferences specified as a string
     * in the {@code prefFileName}
     *
     * @param key          identifier of the shared preference item
     * @param prefFileName File name to be used as shared preferences file
     * @return {@code true} if the specified {@code key} exists, otherwise {@code false}
     */
    private boolean hasPref(String key, String prefFileName) {
        try {
            // This is false both when the key is missing and when the read fails.
            return getUserSharedPreferences(prefFileName).contains(key);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getPrefExist", e);
            return false;
        }
    }

    /**
     * Gets the string value of shared preference item identified with the specified {@code key},
     * and preferences specified as a string in the {@code prefFileName}
     *
     * @param key          identifier of the shared preference item
     * @param prefFileName File name to be used as shared preferences file
     * @return value associated with the requested key, or {@code empty value} in any other case
     */
    private String getStringPref(String key, String prefFileName) {
        try {
            // A missing key or a failure gives "" rather than null.
            return getUserSharedPreferences(prefFileName).getString(key, "");
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getPrefString", e);
            return "";
        }
    }

    /**
     * Gets the string value set of shared preference item identified with specified {@code key},
     * and preferences specified as a string in the {@code prefFileName}
     *
     * @param key          identifier of the shared preference item
     * @param prefFileName File name to be used as shared preferences file
     * @return value associated with the requested key, or {@code empty value} in any other case
     */
    private Set<String> getStringSetPref(String key, String prefFileName) {
        try {
            // The default set is returned when the key is missing. Callers copy the result before
            // changing it instead of editing it in place.
            return getUserSharedPreferences(prefFileName).getStringSet(key, new HashSet<>());
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getPrefStringSet", e);
            return new HashSet<>();
        }
    }

    /**
     * Gets the long value of shared preference item identified with the specified {@code key},
     * and preferences specified as a string in the {@code prefFileName}
     *
     * @param key          identifier of the shared preference item
     * @param prefFileName File name to be used as shared preferences file
     * @return value associated with the requested key, or {@code -1} in any other case
     */
    private long getLongPref(String key, String prefFileName) {
        try {
            // -1 marks a missing key or a failed read, so a stored -1 cannot be told apart from
            // "never saved".
            return getUserSharedPreferences(prefFileName).getLong(key, -1);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getPrefLong", e);
            return -1;
        }
    }

    /**
     * Saves sets of strings defined in the passed {@code params} in the shared preferences file
     * {@code prefFileName} associating every string set with a key
     *
     * @param params       Shared preferences defined as a map of keys and values to be saved
     * @param prefFileName File name to be used as shared preferences file
     */
    private void saveStringSetPrefs(HashMap<String, Set<String>> params, String prefFileName) {
        try {
            SharedPreferences.Editor editor = getUserSharedPreferences(prefFileName).edit();
            for (String key : params.keySet()) {
                // The set passed in is stored as given, so callers hand over a new set rather than
                // the one returned by getStringSet.
                editor.putStringSet(key, params.get(key));
            }
            editor.apply();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "savePrefStringSet", e);
        }
    }
}
