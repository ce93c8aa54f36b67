/*
 * Handles Branch referral links for invites. handleBranchParams reads the referring parameters
 * Branch recorded and, for a first session or a link click, stores the referrer's user and
 * referral token in the AccountManager2 singleton. shareInvite builds a Branch short link carrying
 * the current user's name, username and referral token. When Branch reports the link through its
 * callback, it opens a share chooser containing it. shareInvite needs AccountManager2 to already
 * hold a profile response; strings come from the application context, while link creation and
 * startActivity use the activity.
 */
package com.ba.mobile.android.primo.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteHelper {


    private static final String TAG = "";
    private Context context;
    private Activity activity;

    /**
     * Keeps the activity for link generation and starting the chooser, and its application context
     * for string lookups.
     */
    public InviteHelper(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();


    }

    /**
     * Returns at once when a session token already exists, so referral data never overwrites an
     * existing session. Otherwise it reads the latest referring parameters; if that throws
     * JSONException, it repeats the same steps on the first referring parameters.
     */
    public void handleBranchParams(Intent intent) {
        if (AccountManager2.getInstance().getSessionToken() != null) {
            LogManager.getInstance().logEntry(3, -1, TAG,
                    "Branch.initBranch:   referral user is "
                            + AccountManager2.getInstance().getSessionToken());
            return;
        }
        JSONObject referringParams = Branch.getInstance().getLatestReferringParams();
        if (referringParams != null) {
            try {
                // getBoolean throws JSONException when a key is missing or not boolean, which
                // sends control to the fallback on the first referring parameters.
                boolean installed = referringParams.getBoolean("+is_first_session");
                boolean openedWithLink = referringParams.getBoolean("+clicked_branch_link");
                if (installed || openedWithLink) {
                    // "username" is preferred; "user" is read only when "username" is absent, and
                    // a missing "user" or "referral_token" also throws JSONException.
                    String user = referringParams.has("username") ? referringParams.getString("username") : referringParams.getString("user");
                    String referralToken = referringParams.getString("referral_token");
                    // The referrer's user goes into the session token slot and the referral token
                    // into the auth key slot.
                    AccountManager2.getInstance().setSessionToken(user);
                    AccountManager2.getInstance().setAuthKey(referralToken);
                }
                // Set whenever parsing succeeds, even when neither flag was true and nothing was
                // stored.
                UserPreferences.getInstance().setBranchInitialized(true);
                LogManager.getInstance().logEntry(3, -1, TAG,
                        "Branch.onInitFinished::params:" + referringParams.toString());
            } catch (JSONException e) {
                LogManager.getInstance().logWithError(1, TAG, "branch.io parameters json error", e);
                // A second JSONException here is only logged, and the initialized flag stays
                // unset.
                referringParams = Branch.getInstance().getFirstReferringParams();
                if (referringParams != null) {
                    try {
                        boolean installed = referringParams.getBoolean("+is_first_session");
                        boolean openedWithLink = referringParams.getBoolean("+clicked_branch_link");
                        if (installed || openedWithLink) {
                            String user = referringParams.has("username") ? referringParams.getString("username") : referringParams.getString("user");
                            String referralToken = referringParams.getString("referral_token");
                            AccountManager2.getInstance().setSessionToken(user);
                            AccountManager2.getInstance().setAuthKey(referralToken);
                        }
                        UserPreferences.getInstance().setBranchInitialized(true);
                        LogManager.getInstance().logEntry(3, -1, TAG,
                                "Branch.onInitFinished::params:" + referringParams.toString());
                    } catch (JSONException e1) {
                        LogManager.getInstance().logWithError(1, TAG, "branch.io parameters json error", e1);
                    }
                }
            }
        }
    }

    public void shareInvite(String referralToken, int rewardValue, String rewardType) {

        AccountProfile profile = AccountManager2.getInstance()
                .getResponse();
        ContentMetadata contentMetadata = new ContentMetadata();
        // The metadata name joins first and last name with a space without any checks. The
        // callback below builds the sender name with null and empty checks instead.
        contentMetadata.addCustomMetadata("user", profile
                .getUser().getFirst_name()
                + " " + profile.getUser().getLast_name());
        contentMetadata.addCustomMetadata("username",
                profile.getUser().getUsername());
        contentMetadata.addCustomMetadata("referral_token", referralToken);
        contentMetadata.addCustomMetadata("description",
                this.context.getString(R.string.invite_txt_desc));
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(contentMetadata);

        LinkProperties
                linkProperties = new LinkProperties()
                .setFeature("share");
        // generateShortUrl reports back through the listener, so the chooser can only be built
        // once the link exists.
        branchUniversalObject.generateShortUrl(activity,
                linkProperties,
                new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String retval,
                                        BranchError error) {
                        if (error == null) {
                            // The profile is read again at callback time rather than reusing the
                            // one captured above.
                            UserAccount user = AccountManager2
                                    .getInstance().getResponse()
                                    .getUser();
                            // Joins first and last name with a space only when both are present:
                            // "Ana" and "Lee" give "Ana Lee", and only "Lee" gives "Lee". When
                            // both are null or empty, it falls back to getUsername2.
                            String senderFullName = "";
                            if (user.getFirst_name() != null
                                    && !user.getFirst_name()
                                    .equals("")) {
                                senderFullName += user
                                        .getFirst_name();
                            }
                            if (user.getLast_name() != null
                                    && !user.getLast_name()
                                    .equals("")) {
                                if (!senderFullName
                                        .equals(""))
                                    senderFullName += " ";
                                senderFullName += user
                                        .getLast_name();
                            }
                            if (senderFullName.equals(""))
                                senderFullName += AccountManager2
                                        .getInstance()
                                        .getUsername2();

                            Intent shareIntent = null;
                            // The subject is the sender name plus the invite subject string; the
                            // body is the invite message followed by the generated link.
                            shareIntent = ShareUtils.createChooserIntent(context, context.getPackageName(), context.getString(R.string.invite_txt_primo_share_title),
                                    senderFullName + " "
                                            + context.getString(R.string.invite_txt_subject),
                                    context.getString(R.string.invite_txt_msg)
                                            + " " + retval);

                            activity.startActivity(shareIntent);
                        } else {
                            // On failure the error is logged at level 3 and no chooser is shown.
                            LogManager
                                    .getInstance()
                                    .logWithError(
                                            3,
                                            TAG,
                                            error.getMessage(),
                                            null);
                        }
                    }
                });
    }

}
