/*
 * Holds the account details read from an account response and hands them to the rest of the app.
 * parseJson reads a JSONObject key by key into the fields: a missing key leaves text as null,
 * numbers as null, flags as false and did_expires as -1. getAccountInfoFromRespond then copies
 * those fields into an AccountProfile and its UserAccount, rebuilds the social login list, and
 * passes the response to the analytics and event trackers and to UserPreferences. The copy step
 * only reads what the fields already hold, so parseJson has to run first for the JSON values to
 * reach the profile.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.CreditExpiry;
import com.ba.mobile.android.primo.api.account2.ExpiryInfo;
import com.ba.mobile.android.primo.api.account2.PlanInfo;
import com.ba.mobile.android.primo.api.account2.ProductExpiry;
import com.ba.mobile.android.primo.api.account2.ProductInfo;
import com.ba.mobile.android.primo.api.account2.SocialAccounts;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse extends ApiResponse {
    /**
     * Tag passed to LogManager when parseJson hits a JSONException.
     */
    private final static String TAG = "aa";

    /**
     * These text fields are null whenever parseJson finds no key of the same name.
     */
    protected String first_name;
    protected String last_name;
    protected String email;
    protected String city;
    /**
     * Filled from the JSON key "country", not "msisdn_country_code", and exposed through
     * getCountry and setCountry.
     */
    protected String msisdn_country_code;
    protected String home_city;
    protected String home_country;
    protected String preferred_language;
    protected String plan_state;
    /**
     * Read with getDouble, so an integer value such as 5 in the JSON is held as 5.0.
     */
    protected Double cos_id;
    /**
     * Copied to the AccountProfile itself rather than to its UserAccount in
     * getAccountInfoFromRespond.
     */
    protected String msisdn;
    protected String direct_dial_in;
    protected String profile_picture_id;
    private String gender;

    /**
     * Boxed so that null (key absent) stays distinct from a real 0 balance or 0 minutes.
     */
    protected Double balance;
    protected Double gift_credit;
    protected Double intl_minutes;
    /**
     * The from and residence location strings are passed to the UserAccount unchanged by
     * getAccountInfoFromRespond.
     */
    private String from_longitude;
    private String from_latitude;
    private String from_location_string;
    private String residence_longitude;
    private String residence_latitude;
    private String residence_location_string;
    private Integer has_profile_pic;
    /**
     * Primitive flags, so an absent key and an explicit false both read as false.
     */
    protected boolean marketing_email_option;
    protected boolean marketing_sms_option;
    private Double plan_minutes;
    private Double free_minutes;
    private boolean is_paying;
    private String profile_image_large;
    private String profile_image_small;
    /**
     * Passed on as the profile's customer ID in getAccountInfoFromRespond.
     */
    private String PUID;

    /**
     * Boxed long; parseJson stores -1 when the key is absent, and that -1 is copied to the
     * UserAccount as it stands.
     */
    private Long did_expires;
    private boolean ad_free;
    private boolean subscription;
    private boolean did_trial_available;
    private String birthday;
    /**
     * This nested plan object and the ones below are handed to the UserAccount as the same
     * references held here.
     */
    private ProductInfo current_plan;

    private PlanInfo youmail_info;

    private CreditExpiry SMS_Bolton_data;
    private ProductExpiry noad_info;


    private ExpiryInfo subscription_plan;
    /**
     * Only whether its facebook and google entries are non-null is used, to build the social login
     * list.
     */
    private SocialAccounts social_providers;

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns msisdn_country_code; getAccountInfoFromRespond passes it to UserAccount.setCountry.
     */
    public String getCountry() {
        return msisdn_country_code;
    }

    public void setCountry(String country) {
        this.msisdn_country_code = country;
    }

    public String getHome_city() {
        return home_city;
    }

    public void setHome_city(String home_city) {
        this.home_city = home_city;
    }

    public String getHome_country() {
        return home_country;
    }

    public void setHome_country(String home_country) {
        this.home_country = home_country;
    }

    public String getPreferred_language() {
        return preferred_language;
    }

    public void setPreferred_language(String preferred_language) {
        this.preferred_language = preferred_language;
    }

    public java.lang.Double getBalance() {
        return balance;
    }

    public void setBalance(java.lang.Double balance) {
        this.balance = balance;
    }

    public java.lang.Double getGift_credit() {
        return gift_credit;
    }

    public void setGift_credit(java.lang.Double gift_credit) {
        this.gift_credit = gift_credit;
    }

    public java.lang.Double getIntl_minutes() {
        return intl_minutes;
    }

    public void setIntl_minutes(java.lang.Double intl_minutes) {
        this.intl_minutes = intl_minutes;
    }

    public java.lang.Double getCos_id() {
        return cos_id;
    }

    public void setCos_id(java.lang.Double cos_id) {
        this.cos_id = cos_id;
    }

    public String getPlan_state() {
        return plan_state;
    }

    public void setPlan_state(String plan_state) {
        this.plan_state = plan_state;
    }

    public String getProfile_picture_id() {
        return profile_picture_id;
    }

    public void setProfile_picture_id(String profile_picture_id) {
        this.profile_picture_id = profile_picture_id;
    }

    public String getMsisdn() {
        return msisdn;
    }
    public String getDirect_dial_in() {
        return direct_dial_in;
    }

    public void setDirect_dial_in(String direct_dial_in) {
        this.direct_dial_in = direct_dial_in;
    }

    public String getFrom_longitude() {
        return from_longitude;
    }

    public String getFrom_latitude() {
        return from_latitude;
    }

    public String getFrom_location_string() {
        return from_location_string;
    }

    public String getResidence_longitude() {
        return residence_longitude;
    }

    public String getResidence_latitude() {
        return residence_latitude;
    }

    public String getResidence_location_string() {
        return residence_location_string;
    }

    public Integer getHas_profile_pic() {
        return has_profile_pic;
    }

    public boolean getMarketing_email_option() {
        return marketing_email_option;
    }

    public void setMarketing_email_option(boolean marketing_email_option) {
        this.marketing_email_option = marketing_email_option;
    }

    public boolean getMarketing_sms_option() {
        return marketing_sms_option;
    }

    public void setMarketing_sms_option(boolean marketing_sms_option) {
        this.marketing_sms_option = marketing_sms_option;
    }

    public ProductInfo getCurrent_plan() {
        return current_plan;
    }
    public ExpiryInfo getSubscription_plan() { return subscription_plan; }

    public Double getPlan_minutes() {
        return plan_minutes;
    }

    public void setPlan_minutes(Double plan_minutes) {
        this.plan_minutes = plan_minutes;
    }

    public Double getFree_minutes() {
        return free_minutes;
    }

    public void setFree_minutes(Double free_minutes) {
        this.free_minutes = free_minutes;
    }

    /**
     * Read twice in getAccountInfoFromRespond: once for the UserAccount and once for
     * UserPreferences.setPayingUser.
     */
    public boolean is_paying() {
        return is_paying;
    }

    public void setIs_paying(boolean is_paying) {
        this.is_paying = is_paying;
    }

    public String getProfile_image_large() {
        return profile_image_large;
    }

    public void setProfile_image_large(String profile_image_large) {
        this.profile_image_large = profile_image_large;
    }

    public String getProfile_image_small() {
        return profile_image_small;
    }

    public void setProfile_image_small(String profile_image_small) {
        this.profile_image_small = profile_image_small;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }


    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Long getDid_expires() {
        return did_expires;
    }

    public void setDid_expires(Long did_expires) {
        this.did_expires = did_expires;
    }

    public boolean isAd_free() {
        return ad_free;
    }

    public void setAd_free(boolean ad_free) {
        this.ad_free = ad_free;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }

    public boolean isDid_trial_available() {
        return did_trial_available;
    }

    public void setDid_trial_available(boolean did_trial_available) {
        this.did_trial_available = did_trial_available;
    }

    public PlanInfo getYoumail_info() {
        return youmail_info;
    }

    public ProductExpiry getNoad_info(){
        return noad_info;
    }

    public CreditExpiry getSMS_Bolton_data() {
        return SMS_Bolton_data;
    }

    public SocialAccounts getSocial_providers() {
        return social_providers;
    }

    public String getPUID() {
        return PUID;
    }

    public void setPUID(String PUID) {
        this.PUID = PUID;
    }

    @Override
    public Object parseJson(Object response) {

        // The argument must be a JSONObject or null; any other type fails on this cast before the
        // try block.
        JSONObject object = (JSONObject) response;
        if ( object != null ){
            try {

                // Success is true only when the key exists and holds true; a missing key gives
                // false.
                setSuccess(object.has("success") && object.getBoolean("success"));
                // Each text field uses the same has-then-get pattern, so an absent key clears any
                // value set before.
                setFirst_name(object.has("first_name") ? object.getString("first_name") : null);
                setLast_name(object.has("last_name") ? object.getString("last_name") : null);
                setEmail(object.has("email") ? object.getString("email") : null);
                setCity(object.has("city") ? object.getString("city") : null);
                // The "country" key lands in msisdn_country_code through setCountry.
                setCountry(object.has("country") ? object.getString("country") : null);
                setHome_city(object.has("home_city") ? object.getString("home_city") : null);
                setHome_country(object.has("home_country") ? object.getString("home_country") : null);
                setPreferred_language(object.has("preferred_language") ? object.getString("preferred_language") : null);
                setPlan_state(object.has("plan_state") ? object.getString("plan_state") : null);
                setProfile_picture_id(object.has("profile_picture_id") ? object.getString("profile_picture_id") : null);
                // Flags combine has and getBoolean with &&, so getBoolean runs only when the key
                // exists.
                setMarketing_email_option(object.has("marketing_email_option") && object.getBoolean("marketing_email_option"));
                setMarketing_sms_option(object.has("marketing_sms_option") && object.getBoolean("marketing_sms_option"));
                // The conditional mixes a double and null, so its type is Double: a present value
                // such as 12.5 is boxed, and an absent key yields null without unboxing.
                setBalance(object.has("balance") ? (double)object.getDouble("balance") : null);
                setGift_credit(object.has("gift_credit") ? (double) object.getDouble("gift_credit") : null);
                setIntl_minutes(object.has("intl_minutes") ? (double)object.getDouble("intl_minutes") : null);
                setCos_id(object.has("cos_id") ? (double)object.getDouble("cos_id") : null);
                setDirect_dial_in(object.has("direct_dial_in") ? object.getString("direct_dial_in") : null);
                setFree_minutes(object.has("free_minutes") ? (double)object.getDouble("free_minutes") : null);
                setPlan_minutes(object.has("plan_minutes") ? (double)object.getDouble("plan_minutes") : null);
                setIs_paying(object.has("is_paying") && object.getBoolean("is_paying"));
                setProfile_image_large(object.has("profile_image_large") ? object.getString("profile_image_large") : null);
                setProfile_image_small(object.has("profile_image_small") ? object.getString("profile_image_small"):null);
                setBirthday(object.has("birthday") ? object.getString("birthday") : null);
                setGender(object.has("gender") ? object.getString("gender"):null);
                // Unlike the other numbers, an absent expiry becomes -1L rather than null.
                setDid_expires(object.has("did_expires") ? object.getLong("did_expires") : -1L);
                setAd_free(object.has("ad_free") && object.getBoolean("ad_free"));
                setSubscription(object.has("subscription") && object.getBoolean("subscription"));
                setDid_trial_available(object.has("did_trial_available") && object.getBoolean("did_trial_available"));
                setPUID(object.has("PUID") ? object.getString("PUID") : null);

                // Returning this lets the caller use the parsed response directly.
                return this;

            } catch (JSONException e) {
                // Setters already called before the failing key keep their values, so a failed
                // parse can leave this object partly filled while the method returns null.
                LogManager.getInstance().logWithError(3, TAG, "parseJson", e);
            }
        }

        // Reached both for null input and after a caught JSONException.
        return null;
    }

    /**
     * Transfer data from respond to current accountProfile
     */
    public AccountProfile getAccountInfoFromRespond(AccountProfile accountProfile){
        // A null profile is replaced by a new one with a new UserAccount, so the method always
        // returns a profile with a user.
        if(accountProfile==null){
            accountProfile = new AccountProfile();
            accountProfile.setUser(new UserAccount());
        }else{
            // An existing profile without a user also gets a fresh UserAccount, because every line
            // below writes through getUser().
            if(accountProfile.getUser() == null) {
                accountProfile.setUser(new UserAccount());
            }
        }
        // First name, last name, city and home city go through unescapeUnicode; email, country and
        // the other values are copied as stored.
        accountProfile.getUser().setFirst_name(UnicodeEscapes.unescapeUnicode(getFirst_name()));
        accountProfile.getUser().setLast_name(UnicodeEscapes.unescapeUnicode(getLast_name()));
        // The number is set on the profile itself, while the direct dial-in below goes to the
        // user.
        accountProfile.setMsisdn(getMsisdn());
        accountProfile.getUser().setDid(getDirect_dial_in());
        accountProfile.getUser().setEmail(getEmail());
        accountProfile.getUser().setCity(UnicodeEscapes.unescapeUnicode(getCity()));
        accountProfile.getUser().setCountry(getCountry());
        accountProfile.getUser().setHome_country(getHome_country());
        accountProfile.getUser().setHome_city(UnicodeEscapes.unescapeUnicode(getHome_city()));
        accountProfile.getUser().setPreferred_language(getPreferred_language());
        accountProfile.getUser().setMarketing_sms_option(getMarketing_sms_option());
        accountProfile.getUser().setMarketing_email_option(getMarketing_email_option());
        // Both marketing flags are also passed together to setMarketing_option, after the two
        // separate setters.
        accountProfile.getUser().setMarketing_option(getMarketing_email_option(), getMarketing_sms_option());
        accountProfile.getUser().setBalance(getBalance());
        accountProfile.getUser().setGift_credit(getGift_credit());
        accountProfile.getUser().setIntl_minutes(getIntl_minutes());
        accountProfile.getUser().setCos_id(getCos_id());
        accountProfile.getUser().setPlan_state(getPlan_state());
        accountProfile.getUser().setProfile_picture_id(getProfile_picture_id());
        accountProfile.getUser().setResidence_location_string(getResidence_location_string());
        accountProfile.getUser().setResidence_latitude(getResidence_latitude());
        accountProfile.getUser().setResidence_longitude(getResidence_longitude());
        accountProfile.getUser().setFrom_location_string(getFrom_location_string());
        accountProfile.getUser().setFrom_latitude(getFrom_latitude());
        accountProfile.getUser().setFrom_longitude(getFrom_longitude());
        accountProfile.getUser().setHas_profile_pic(getHas_profile_pic());
        // The parsed current plan becomes the user's current rate plan.
        accountProfile.getUser().setCurrentRatePlan(getCurrent_plan());
        accountProfile.getUser().setFree_minutes(getFree_minutes());
        accountProfile.getUser().setPlan_minutes(getPlan_minutes());
        accountProfile.getUser().setIs_paying(is_paying());
        accountProfile.getUser().setLargeAvatarUrl(getProfile_image_large());
        accountProfile.getUser().setSmallAvatarUrl(getProfile_image_small());
        accountProfile.getUser().setBirthday(getBirthday());
        accountProfile.getUser().setGender(getGender());
        // The -1 stored by parseJson for an absent expiry is passed through unchanged.
        accountProfile.getUser().setDid_expires(getDid_expires());
        accountProfile.getUser().setAd_free(isAd_free());
        accountProfile.getUser().setSubscription(isSubscription());
        accountProfile.getUser().setTrial_available(isDid_trial_available());
        accountProfile.getUser().setSubscriptionPlan(getSubscription_plan());
        accountProfile.getUser().setVoiceMailInfo(getYoumail_info());
        accountProfile.getUser().setNoAdsInfo(getNoad_info());
        accountProfile.getUser().setSMS_Bolton_data(getSMS_Bolton_data());
        // Clearing the list and resetting social_signup first means each call rebuilds the social
        // state from this response alone, so repeated calls add no duplicates.
        accountProfile.getUser().getSocialLoginTypes().clear();
        accountProfile.getUser().setSocial_signup(false);
        // The response's PUID becomes the profile's customer ID.
        accountProfile.setCustomerID(getPUID());
        // With no social_providers object the list stays empty and social_signup stays false.
        if (getSocial_providers() != null) {
            // Facebook and Google are checked separately, so a response with both adds both
            // providers, and either one sets social_signup to true.
            if (getSocial_providers().getFacebook() != null) {
                accountProfile.getUser().getSocialLoginTypes()
                        .add(SocialProvider.facebook);
                accountProfile.getUser().setSocial_signup(true);
            }
            if (getSocial_providers().getGoogle() != null) {
                accountProfile.getUser().getSocialLoginTypes().add(SocialProvider.google);
                accountProfile.getUser().setSocial_signup(true);
            }
        }
        // The trackers receive this response object, not the updated profile.
        AnalyticsTracker.getInstance().handleResponse(this);
        EventTracker.getInstance().onUserInfoResponse(this);

        // The paying flag is stored in preferences straight from this response.
        UserPreferences.getInstance().setPayingUser(is_paying());
        // Reads is_paying and ad_free back from the user just filled, so it must come after the
        // setters above.
        UserPreferences.getInstance().updateLockScreenOptions(accountProfile.getUser().is_paying(),accountProfile.getUser().isAd_free());
        // Returns the same profile that was passed in, or the new one made at the start.
        return accountProfile;
    }

}
