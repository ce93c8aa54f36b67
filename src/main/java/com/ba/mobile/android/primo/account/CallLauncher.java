/*
 * Chooses and launches outgoing calls, either by handing them to UserActionActivity or by dialing
 * a cellular call through an access number. A process-wide singleton holds the dialing rules
 * (access-number list and calling priority); they are seeded from DialerPreferences and refreshed
 * from the account API, and callWithNumbers uses them to choose between the two routes. Calls
 * handed to the activity are first parked as a pending CacheEntry and then checked for
 * permissions, so that permission callbacks can start them later through startPendingCall.
 * Cellular calls pass a roaming check and then use an access number, either picked from the stored
 * list or fetched and decrypted for the destination. They end in startCellularCall, which fires an
 * ACTION_CALL intent and reports a CallSession.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.cache.CacheEntry;
import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.AccessStringResponse;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.DialLogicResponse;
import com.ba.mobile.android.primo.api.account3.EasyDialAccessNumberResponse;
import com.ba.mobile.android.primo.call.CallSession;
import com.ba.mobile.android.primo.callback.StringResultListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.ba.mobile.android.primo.util2.CryptoUtils;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.DialStrings;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;

import java.util.List;
import java.util.Random;

public class CallLauncher {
    private static final String TAG = "m";

    /**
     * Lazily created by getInstance; the synchronized getter ensures only one instance is built
     * even if several threads ask at once.
     */
    private static CallLauncher instance;
    /**
     * Current dialing rules. The constructor starts them with lists loaded from preferences, and
     * each dial-logic response replaces them wholesale, so hasVoiceCallPriority reads whatever the
     * last response held.
     */
    private DialLogicResponse dialLogicResponse = new DialLogicResponse();
    /**
     * Set to true once startCellularCall has fired an ACTION_CALL intent; this class only clears
     * it through setCallStarted.
     */
    private boolean callStarted = false;
    /**
     * True while a dial-logic request is in flight. refreshDialingRulesIfNeeded uses it to defer
     * rather than issue a second request, and both callbacks of refreshDialingRules clear it.
     */
    private boolean dialingRulesLoading = false;
    /**
     * Call waiting for permissions: placeCall sets it, startPendingCall consumes it, and the
     * permission-denied paths drop it through clearPendingCall.
     */
    private CacheEntry pendingCall = null;


    public synchronized static CallLauncher getInstance() {

        if (instance == null) {
            instance = new CallLauncher();
        }

        return instance;
    }

    /**
     * Seeds the rules from preferences so that calling priority is known before any
     * refreshDialingRules response arrives.
     */
    private CallLauncher() {
        DialerPreferences dp = DialerPreferences.getInstance();
        dialLogicResponse.setAccess_num_list(dp.getDirectDialAccessList());
        dialLogicResponse.setCalling_priority(dp.getDialPriorityList());
    }

    /**
     * Start native call
     */
    public boolean startCellularCall(final String dialingNumber, final String label, final Activity activity, boolean showToast) {
        // The account must have a non-empty MSISDN, otherwise nothing is dialed and a toast
        // appears only when showToast is set. True is returned as soon as the permission request
        // is issued, before the user answers it, so true does not mean the call was dialed.
        if (AccountManager2.getInstance().getResponse().getMsisdn() != null && !AccountManager2.getInstance().getResponse().getMsisdn().isEmpty()) {
            LogManager.getInstance().logEntry(3, -1, TAG, "Started !!!");
            PermissionManager.getInstance().requestCallPhonePermission(activity, 152, new PermissionResultListener() {
                @Override
                public void onGranted(int requestCode) {
                    String activeDialingNumber;
                    // A non-empty label wins over dialingNumber, which lets callWithProgress dial
                    // a fetched access string while still passing the real number.
                    if (label != null && !label.equals("")) {
                        activeDialingNumber = label;
                    } else {
                        activeDialingNumber = dialingNumber;
                    }

                    logDebug("startCellularCall on number " + activeDialingNumber);
                    // The URI is the tel prefix string resource followed by the number as it
                    // stands, for example a composite access string such as 100,222# built by
                    // callThroughAccessNumber.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(activity.getString(R.string.dialpad_txt_tel) + activeDialingNumber));
                    PrimoApplication.getInstance().startIntent(activity, intent);
                    callStarted = true;
                    long currentDate = DateTimeUtils.utcTimeMillis();
                    // The session is logged against the destination taken from dialingNumber even
                    // when a label was dialed. Its end time is set 1000 ms after the start
                    // time.
                    CallSession callSession = new CallSession(extractDestination(dialingNumber), null, false, currentDate);
                    // The session id is the start time in milliseconds as a string.
                    callSession.setSessionId(currentDate + "");
                    callSession.setEndTime(currentDate + 1000);
                    ChatMessagesManager.getInstance().sendCallInfo(callSession);

                }

                @Override
                public void onDenied(int requestCode) {
                }
            });
            return true;
        } else {
            if (showToast) {
                Context context = PrimoApplication.getInstance().getApplicationContext();
                Toast.makeText(context, context.getString(R.string.dial_err_no_msisdn_verified), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Start call by username.
     */
    public int callByUsername(String username, Activity activity, String initiatedFrom) {
        // While a call is active, this returns -1 and nothing is dialed.
        if (!PrimoApplication.getInstance().isCallActive()) {
            // The username is looked up to a phone number, which is cleaned and passed as the
            // alternative number, so callWithNumbers may route either the username or that number.
            return callWithNumbers(username, PhoneNumbers.cleanNumber(ContactCache.getInstance().getPhoneForUsername(username)), activity, initiatedFrom);
        }
        return -1;
    }

    /**
     * Start call. In case that it failed, fallback methods will be used.
     * 1 step call over username
     * 2 step call over the number of that username
     */
    public int callWithFallback(String username, Activity activity, String initiatedFrom) {
        if (!PrimoApplication.getInstance().isCallActive()) {
            // try to call over username
            // and if it fails then use fallback to number
            if (callDestination(username, activity, false, initiatedFrom)) {
                return 2;
            } else {
                return callByUsername(username, activity, initiatedFrom);

            }
        }
        return -1;
    }

    /**
     * Picks a route and returns 4 when a cellular call through an access number was started, 2
     * when the call was handed to callDestination, and -1 when a call is already active or no
     * route applies.
     */
    public int callWithNumbers(String numberString, String altNumberString, Activity activity, String initiatedFrom) {

        if (!PrimoApplication.getInstance().isCallActive()) {


            //Decides from which network call should start
            if ((altNumberString != null) && hasVoiceCallPriority() && callWithRoamingCheck(altNumberString, activity, false)) {

                // voice call over cellular
                return 4;

            } else if (numberString != null && canStartCall()) {
                // calling over SC
                callDestination(numberString, activity, false, initiatedFrom);
                return 2;
            } else if (altNumberString != null) {
                if (canStartCall()) {
                    // calling over SC
                    callDestination(altNumberString, activity, false, initiatedFrom);
                    return 2;
                } else if (shouldUseCellular()) {
                    // might need to use call over cellular network
                    return ((NetworkUtils.isTelephonyReady() && callWithRoamingCheck(altNumberString, activity, true))) ? 4 : -1;
                }
            }
        }

        // no network were available for call
        return -1;
    }

    /**
     * Handles starting call of passed username or number.
     * The type of the destination decides how the call is started.
     *
     * @param destination
     */
    public boolean callDestination(String destination, Activity activity, boolean isPrimary, String initiatedFrom) {

        // Calls to the account's own DID or MSISDN are refused and logged, and false is returned.
        if (!isOwnNumber(destination)) {

            // The contact cache item type selects the route: type 1 goes through callWithType with
            // callType 2, types 2 and 6 are normalized and dialed as a SIP address, and type 3 is
            // dialed as it stands; any other type returns false.
            int itemType = ContactCache.getInstance().getItemType(destination);
            if (itemType == 1) {
                return callWithType(destination, 2, true, activity, initiatedFrom);
            } else if (itemType == 2 ||
                    itemType == 6) {

                String normalizedDestination = PhoneNumbers.normalizeNumber(destination);
                // For example, a normalized destination D becomes D@host, where host is the SIP
                // gateway host from AccountManager2.
                String sipAddress = normalizedDestination + "@" + AccountManager2.getInstance().getSipGatewayHost();
                return placeCall(normalizedDestination, sipAddress, 2, true, activity, isPrimary, initiatedFrom);
            } else if (itemType == 3) {
                return placeCall(destination, destination, 2, true, activity, false, initiatedFrom);
            }
        } else {
            LogManager.getInstance().logEntry(1, -6, TAG, "we are calling numberBelongToMyAccount");
        }

        return false;
    }

    /**
     * Same as placeCall with the destination used as both number and partner, but returns false
     * while another call is active.
     */
    public boolean callWithType(String destination, int callType, boolean showErrors, Activity activity, String initiatedFrom) {
        if (!PrimoApplication.getInstance().isCallActive()) {
            return placeCall(destination, destination, callType, showErrors, activity, false, initiatedFrom);
        }
        return false;
    }

    /**
     * Shows alert dialog if use is roaming. Otherwise calls number through the access number.
     *
     * @param numberToCall number to call
     * @param showErrors   true if error messages should be shown
     * @return false if roaming is on
     */
    private boolean callWithRoamingCheck(String numberToCall, Activity activity, boolean showErrors) {
        // When roaming, only a dialog is shown and false is returned, so no cellular call is
        // attempted and callWithNumbers can fall through to its other routes.
        if (NetworkUtils.isNetworkRoaming()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.dial_dlg_roaming)).setTitle(activity.getString(R.string.dialpad_dlg_title)).
                    setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

            return false;
        } else {
            return callThroughAccessNumber(numberToCall, activity, showErrors);
        }
    }

    /**
     * Calls through access number
     *
     * @param numberToCall
     * @param showErrors
     * @return
     */
    private boolean callThroughAccessNumber(String numberToCall, Activity activity, boolean showErrors) {
        LogManager.getInstance().logEntry(3, -1, TAG, "tsdCall  callNumber = " + numberToCall);

        Context context = PrimoApplication.getInstance().getApplicationContext();
        DialerPreferences dp;
        String callNumber;
        // Filtering happens before the emptiness check, so a string that filters down to nothing
        // is reported as an invalid number.
        numberToCall = DialStrings.filterPhoneNumber(numberToCall);
        if ((numberToCall != null) && (numberToCall.length() > 0)) {

            dp = DialerPreferences.getInstance();
            if (dp != null) {

                // The plus sign is removed because the number is appended after the access number;
                // for example, access number 100 and +222 give the dial string 100,222#.
                callNumber = numberToCall.replaceAll("\\+", "");
                // Each call re-picks the current access number from the stored list, so with
                // several entries successive calls may use different access numbers.
                storeAccessNumber(DialerPreferences.getInstance().getDirectDialAccessList());

                String accessNum = dp.getDirectDialAccessNumber();
                if ((accessNum != null) && (!accessNum.isEmpty())) {
                    // The label is null, so startCellularCall dials this composite string, and
                    // extractDestination later pulls 222 back out of it for the session record.
                    return startCellularCall(accessNum + "," + callNumber + "#", null, activity, showErrors);
                }

                logDebug("Failed !!!");
                if (showErrors) {
                    Toast.makeText(context, context.getString(R.string.dial_err_no_access_numbers), Toast.LENGTH_SHORT).show();
                }

            }
        } else {

            logDebug("Failed !!!");
            if (showErrors) {
                Toast.makeText(context, context.getString(R.string.dial_err_number_invalid), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Handles everything necessary for starting call.
     *
     * @param numberToDial  number to dial
     * @param usernameToAdd call partner
     * @param callType      type of call
     * @param showErrors    true if error messages should be shown
     * @return false if error occurred
     */
    private boolean placeCall(String numberToDial, String usernameToAdd, int callType, boolean showErrors, Activity activity, boolean isVideoForUpgrade, String initiatedFrom) {

        // Network checks run only when showErrors is set: callType 2 is checked for audio and
        // callType 1 for video. Without showErrors, placeCall skips both checks.
        if (showErrors && callType == 2) {
            if (!NetworkUtils.canStartAudioCall(true, isVideoForUpgrade)) {
                return false;
            }
        }

        if (showErrors && callType == 1) {
            if (!NetworkUtils.canStartVideoCall(true)) {
                return false;
            }
        }

        Context context = PrimoApplication.getInstance().getApplicationContext();
        // lets check if user is blocked
        if (!ContactCache.getInstance().isBlocked(usernameToAdd)) {

            numberToDial = PhoneNumbers.normalizeNumber(numberToDial);
            usernameToAdd = PhoneNumbers.normalizeNumber(usernameToAdd);
            // The pending call is stored before the permission check so that the asynchronous
            // grant callbacks in checkCallPermissions can start it later.
            pendingCall = new CacheEntry(usernameToAdd, numberToDial, showErrors, callType, initiatedFrom);

            // When permissions are missing this returns false at once, even though the call may
            // still start once the user grants them.
            if (!checkCallPermissions(callType, activity)) {
                return false;
            }

            return startPendingCall(activity);
        } else {
            Toast.makeText(context, context.getString(R.string.block_contact_is_blocked), Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Drops any pending call so that a later startPendingCall returns false and starts nothing.
     */
    public void clearPendingCall() {
        pendingCall = null;
    }

    public boolean startPendingCall(final Activity activity) {

        // A call starts only with a non-null activity and a pending entry that has not expired. In
        // every other case the pending entry is discarded and false is returned.
        if (activity != null && pendingCall != null && !pendingCall.isExpired()) {
            // The intent is built and passed on the UI thread. The activity must be a
            // UserActionActivity, or the cast below throws ClassCastException.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("initiatedFrom", pendingCall.getInitiatedFrom());
                    mIntent.putExtra("callType", pendingCall.getCallType());
                    mIntent.putExtra("callPartner", pendingCall.getNumber());
                    mIntent.putExtra("callDirection", pendingCall.isShowErrors());

                    ((UserActionActivity) activity).startCallFromIntent(mIntent);
                    // Clearing after the hand-off keeps a later permission callback from starting
                    // the same call again.
                    pendingCall = null;
                }
            });
            // True means the start was posted to the UI thread, not that it has already run.
            return true;
        }
        pendingCall = null;
        return false;
    }

    /**
     * Checks if phone number belong to us.
     *
     * @param numberToDial phone number to check
     * @return true if it is ours otherwise false
     */
    private boolean isOwnNumber(String numberToDial) {
        // When the number contains a plus sign its first character is dropped, so +123 becomes
        // 123; the result is then compared with the account's DID and its MSISDN.
        if (numberToDial.contains("+")) {
            numberToDial = numberToDial.substring(1, numberToDial.length());
        }

        return (numberToDial.equals(AccountManager2.getInstance().getDid2()) ||
                numberToDial.equals(AccountManager2.getInstance().getResponse().getMsisdn()));
    }

    //NETWORK RELATED METHODS-------------------------------------------------------------

    /**
     * @return true if an audio or a video call could be started
     */
    private boolean canStartCall() {
        return canStartAudioCall() || canStartVideoCall();
    }

    /**
     * @return true if video call could be started
     */
    private boolean canStartVideoCall() {
        return NetworkUtils.canStartVideoCall(false);
    }

    /**
     * @return true if audio call could be started
     */
    private boolean canStartAudioCall() {
        return NetworkUtils.canStartAudioCall(false, false);
    }

    /**
     * @return true if the first calling priority is voice
     */
    private boolean hasVoiceCallPriority() {
        // A null rule set counts as no voice priority.
        if (dialLogicResponse == null) {
            return false;
        }

        List<String> prio = dialLogicResponse.getCalling_priority();
        // Only the first entry of the priority list matters, and it must equal Voice exactly, case
        // included.
        return (prio != null && !prio.isEmpty() && prio.get(0).equals("Voice"));
    }

    /**
     * In case that there is no network connection or voice has priority, cellular network usage will be enforced
     *
     * @return true if we should use cellular network otherwise false
     */
    private boolean shouldUseCellular() {
        // Either voice priority or a missing network connection pushes the last fallback in
        // callWithNumbers onto cellular.
        return ((hasVoiceCallPriority() || !NetworkUtils.isNetworkConnected()));
    }

    /**
     * Returns true when call started correctly from dialer.
     */
    public boolean isCallStarted() {
        return callStarted;
    }

    /**
     * The only way to clear callStarted, which startCellularCall sets on every granted dial.
     */
    public void setCallStarted(boolean started) {
        callStarted = started;
    }

    /**
     * This method fetches dialing logic
     */
    public void refreshDialingRules() {

        // Set before the request so that refreshDialingRulesIfNeeded defers while it runs.
        dialingRulesLoading = true;

        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getDialLogic(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                try {
                    // The field is replaced even when the response reports failure, which also
                    // changes what hasVoiceCallPriority sees.
                    dialLogicResponse = (DialLogicResponse) response;
                    if (dialLogicResponse != null) {
                        DialerPreferences dp = DialerPreferences.getInstance();

                        // A successful response persists both lists. A failed one clears the
                        // stored lists and access number only when its error codes include ND0001,
                        // stopping at the first match.
                        if (dialLogicResponse.isSuccess()) {
                            dp.setDirectDialAccessList(dialLogicResponse.getAccess_num_list());
                            dp.setDialPriorityList(dialLogicResponse.getCalling_priority());
                        } else if (!dialLogicResponse.isSuccess() && (dialLogicResponse.getError_codes() != null) && !dialLogicResponse.getError_codes().isEmpty()) {
                            for (String s : dialLogicResponse.getError_codes()) {
                                if (s.equals("ND0001")) {
                                    //reset settings
                                    dp.clearDirectDialAccessList();
                                    dp.setDirectDialAccessNumber("");
                                    dp.clearDialPriorityList();
                                    break;
                                }
                            }
                        }
                        // The current access number is then re-picked from the response's own
                        // list. A null list leaves the stored number unchanged, and an empty list
                        // sets it to an empty string.
                        storeAccessNumber(dialLogicResponse.getAccess_num_list());
                    }
                } catch (Exception e) {
                    // Any exception while handling the response, such as a failed cast, is logged
                    // and not rethrown, so the loading flag below is still cleared.
                    LogManager.getInstance().logWithError(1, "getDialingRules", "parse response", e);
                }

                dialingRulesLoading = false;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                dialingRulesLoading = false;
            }
        });
    }

    // trigger refresh of balance after a delay
    public void refreshSipBalance() {
        // The Handler binds to the looper of the calling thread, so this must be called from a
        // thread that has one. After 1000 ms the balance is requested with a null callback, so its
        // result is not handled here.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getSipBalance(null);
            }
        }, 1000);
    }


    private boolean checkCallPermissions(final int callType, final Activity activity) {
        // The bitwise & runs both permission checks even if the first fails; video calls, callType
        // 1, also need the camera.
        boolean ret = PermissionManager.getInstance().checkPhoneStatePermission(activity) & PermissionManager.getInstance().checkRecordAudioPermission(activity);

        if (callType == 1) {
            ret &= PermissionManager.getInstance().checkCameraPermission(activity);
        }

        if (!ret) {
            // Missing permissions start a chain of requests: call phone, then record audio, then
            // camera for video. Each denial drops the pending call and shows a toast. The final
            // grant calls startPendingCall with the original activity, while the later requests
            // use the application's current activity.
            PermissionManager.getInstance().requestCallPhonePermission(activity, 152, new PermissionResultListener() {
                @Override
                public void onGranted(int requestCode) {
                    // calls are not allowed without permission to record audio
                    PermissionManager.getInstance().requestRecordAudioPermission(PrimoApplication.getInstance().getCurrentActivity(), 151, new PermissionResultListener() {
                        @Override
                        public void onGranted(int requestCode) {
                            if (callType == 1) {
                                // then if we need to go for video enforce camera permission
                                PermissionManager.getInstance().requestCameraPermission(PrimoApplication.getInstance().getCurrentActivity(), 150, new PermissionResultListener() {
                                    @Override
                                    public void onGranted(int requestCode) {
                                        startPendingCall(activity);
                                    }

                                    @Override
                                    public void onDenied(int requestCode) {
                                        clearPendingCall();
                                        Toast.makeText(activity, activity.getString(R.string.call_toast_disconnecting_call_need_permission), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                startPendingCall(activity);
                            }
                        }

                        @Override
                        public void onDenied(int requestCode) {
                            clearPendingCall();
                            Toast.makeText(activity, activity.getString(R.string.call_toast_disconnecting_call_need_permission), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onDenied(int requestCode) {
                    clearPendingCall();
                    Toast.makeText(activity, activity.getString(R.string.call_toast_disconnecting_call_need_permission), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The result reflects only the permissions already held at call time, not the outcome of
        // the requests started above.
        return ret;
    }

    /**
     * For given storedAccessNumbers will extract one and store it as current access number.
     *
     * @param storedAccessNumbers
     */
    private void storeAccessNumber(List<String> storedAccessNumbers) {

        // A null list leaves the stored access number untouched.
        if (storedAccessNumbers != null) {
            DialerPreferences dp = DialerPreferences.getInstance();
            if (storedAccessNumbers.size() > 1) {
                //set one access number which will be used
                dp.setDirectDialAccessNumber(storedAccessNumbers.get(randomBetween(0, storedAccessNumbers.size() - 1)));
            } else if (storedAccessNumbers.size() > 0) {
                dp.setDirectDialAccessNumber(storedAccessNumbers.get(0));
            } else {
                dp.setDirectDialAccessNumber("");
            }
        }
    }

    /**
     * Will return int value between two giving numbers.
     *
     * @param start
     * @param end
     * @return
     */
    private int randomBetween(int start, int end) {
        // Both ends are inclusive: start 0 and end 2 call nextInt(3), giving 0, 1 or 2. end must
        // be at least start, because nextInt throws for a bound of zero or less.
        return start + new Random().nextInt(end - start + 1);
    }

    /**
     * Extracts destination phone number from given string
     *
     * @param username - string that represents formatted string with number inside
     * @return
     */
    private static String extractDestination(String username) {
        // The destination is the part after the last comma, with a trailing hash removed, so
        // 100,222# gives 222. A string without a comma is taken whole, and 222 stays 222.
        String destination = username.split(",")[username.split(",").length - 1];
        String substring = destination.substring(destination.length() - 1, destination.length());
        if (substring.equals("#")) {
            //remove #
            destination = destination.substring(0, destination.length() - 1);
        }
        return destination;
    }

    /**
     * Checks if dialing rules needs to be downloaded
     *
     * @return true if need to download
     */
    public boolean needsDialingRulesUpdate() {

        // A missing or empty stored snapshot always asks for an update.
        String oldValue = DialerPreferences.getInstance().getLastDialingRules();
        if (oldValue != null && !oldValue.isEmpty()) {
            // The current snapshot joins country code, operator name, network type name and a
            // roaming flag of 1 or 0. Any difference from the stored value, ignoring case, means
            // the rules must be fetched again.
            String newValue = NetworkUtils.getCurrentCountryCode()
                    + NetworkUtils.getOperatorName()
                    + NetworkUtils.getNetworkTypeName()
                    + ((NetworkUtils.isNetworkRoaming()) ? 1 : 0);

            logDebug("checkIfNeedToCallDialingLogic oldValue = " + oldValue + " , newValue = " + newValue);

            return !oldValue.equalsIgnoreCase(newValue);
        } else {
            //old network info is empty
            return true;
        }
    }

    /**
     * Sometimes dialing rules needs to be refreshed
     */
    public synchronized void refreshDialingRulesIfNeeded() {
        if (needsDialingRulesUpdate()) {
            //we need to check if we are loading dialing rules already
            if (!dialingRulesLoading) {
                refreshDialingRules();
            } else {
                ThreadManager.getInstance().getDialManagerHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshDialingRulesIfNeeded();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Looks up an access string for one destination through two chained requests: first the
     * account's access string, then the easy-dial access number string for phoneNumber. An error
     * from either request rejects with the server's moreInfo.
     */
    public void fetchAccessNumber(final String phoneNumber, final StringResultListener listener) {
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getAccessString(new ApiCallback() {
            @Override
            public void onError(int errorCode, String moreInfo) {
                listener.onReject(moreInfo);
            }

            @Override
            public void onSuccess(ApiResponse response) {
                final AccessStringResponse accessStringResponse = (AccessStringResponse) response;

                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getEasyDialAccessNumberString(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        EasyDialAccessNumberResponse easyDialAccessNumberResponse = (EasyDialAccessNumberResponse) response;
                        CryptoUtils cryptoUtils = new CryptoUtils();
                        String ecryptedKey = accessStringResponse.getAccess_string();
                        String salt = AccountManager2.getInstance().getUsername2();
                        String enhancedKey = easyDialAccessNumberResponse.getAccess_number_string();

                        // The second response's string, the account username as salt and the first
                        // response's access string are decrypted together. The listener accepts
                        // the result only when it is non-empty and numeric; otherwise it rejects
                        // with null.
                        String decryptedString = cryptoUtils.decryptAes(enhancedKey, salt, ecryptedKey);
                        if (decryptedString != null && !decryptedString.isEmpty() && !PhoneNumbers.isNonNumber(decryptedString)) {
                            listener.onAccept(decryptedString);
                        } else {
                            listener.onReject(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String moreInfo) {
                        listener.onReject(moreInfo);
                    }
                }, phoneNumber);
            }
        });
    }

    /**
     * When online, it first tries an access string for this destination and shows the progress bar
     * while waiting. When offline, or when that lookup is rejected, it falls back to the stored
     * access number through the roaming check.
     */
    public void callWithProgress(final ProgressBar progressBar, final String number, final Activity activity) {

        if (NetworkUtils.isNetworkConnected()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // we have internet - we can do direct lookup
            fetchAccessNumber(number, new StringResultListener() {
                @Override
                public void onAccept(String response) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // The fetched string is passed as the label, so it is what gets dialed, while
                    // number is what the call session records.
                    startCellularCall(number, response, activity, true);
                }

                @Override
                public void onReject(String moreInfo) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // use static one
                    callWithRoamingCheck(number, activity, true);
                }
            });
        } else {
            // use static one
            callWithRoamingCheck(number, activity, true);
        }
    }

    /**
     * Debug entries use the same level and code as the other debug log calls in this class.
     */
    private void logDebug(String message) {
        LogManager.getInstance().logEntry(3, -1, TAG, message);
    }


}
