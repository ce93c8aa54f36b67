package com.ba.mobile.android.primo.api.account2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in user as the app keeps it: the account fields copied from the account info reply
 * (BaseResponse.getAccountInfoFromRespond), the SIP and XMPP credentials from the login reply, the linked
 * social providers, the plans, and the history lists last fetched.
 */
public class UserAccount {

    private String username;
    private String first_name;
    private String last_name;
    private String email;
    private String city;
    private String country;
    private String home_city;
    private String home_country;
    private String preferred_language;
    private String plan_state;
    private String gender;
    private String birthday;
    private String did;
    private Long did_expires;
    private Double cos_id;
    private Double balance;
    private Double gift_credit;
    private Double intl_minutes;
    private Double free_minutes;
    private Double plan_minutes;
    private String profile_picture_id;
    private Integer has_profile_pic;
    private String from_longitude;
    private String from_latitude;
    private String from_location_string;
    private String residence_longitude;
    private String residence_latitude;
    private String residence_location_string;
    private boolean marketing_email_option;
    private boolean marketing_sms_option;
    private boolean invisible;
    private boolean ad_free;
    private boolean subscription;
    private boolean trial_available;
    private boolean is_paying;
    private boolean social_signup;
    private String sipAlias;
    private String sipPassword;
    private String xmpp_username;
    private String xmpp_password;
    private String access_number;
    private String largeAvatarUrl;
    private String smallAvatarUrl;
    private String profile_picture_path;
    private ProductInfo currentRatePlan;
    private ExpiryInfo subscriptionPlan;
    private PlanInfo voiceMailInfo;
    private ProductExpiry noAdsInfo;
    private CreditExpiry SMS_Bolton_data;
    private List<HistoryEntry> billingHistoryList;
    private List<CallRecord> callHistoryList;
    private List<SocialProvider> socialLoginTypes = new ArrayList<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public String getPlan_state() {
        return plan_state;
    }

    public void setPlan_state(String plan_state) {
        this.plan_state = plan_state;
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

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Long getDid_expires() {
        return did_expires;
    }

    public void setDid_expires(Long did_expires) {
        this.did_expires = did_expires;
    }

    public Double getCos_id() {
        return cos_id;
    }

    public void setCos_id(Double cos_id) {
        this.cos_id = cos_id;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Double getGift_credit() {
        return gift_credit;
    }

    public void setGift_credit(Double gift_credit) {
        this.gift_credit = gift_credit;
    }

    public Double getIntl_minutes() {
        return intl_minutes;
    }

    public void setIntl_minutes(Double intl_minutes) {
        this.intl_minutes = intl_minutes;
    }

    public Double getFree_minutes() {
        return free_minutes;
    }

    public void setFree_minutes(Double free_minutes) {
        this.free_minutes = free_minutes;
    }

    /** The plan minutes left, as whole minutes (null when the reply had none). */
    public Integer getPlan_minutes() {
        return plan_minutes != null ? Integer.valueOf(plan_minutes.intValue()) : null;
    }

    public void setPlan_minutes(Double plan_minutes) {
        this.plan_minutes = plan_minutes;
    }

    public String getProfile_picture_id() {
        return profile_picture_id;
    }

    public void setProfile_picture_id(String profile_picture_id) {
        this.profile_picture_id = profile_picture_id;
    }

    public Integer getHas_profile_pic() {
        return has_profile_pic;
    }

    public void setHas_profile_pic(Integer has_profile_pic) {
        this.has_profile_pic = has_profile_pic;
    }

    public String getFrom_longitude() {
        return from_longitude;
    }

    public void setFrom_longitude(String from_longitude) {
        this.from_longitude = from_longitude;
    }

    public String getFrom_latitude() {
        return from_latitude;
    }

    public void setFrom_latitude(String from_latitude) {
        this.from_latitude = from_latitude;
    }

    public String getFrom_location_string() {
        return from_location_string;
    }

    public void setFrom_location_string(String from_location_string) {
        this.from_location_string = from_location_string;
    }

    public String getResidence_longitude() {
        return residence_longitude;
    }

    public void setResidence_longitude(String residence_longitude) {
        this.residence_longitude = residence_longitude;
    }

    public String getResidence_latitude() {
        return residence_latitude;
    }

    public void setResidence_latitude(String residence_latitude) {
        this.residence_latitude = residence_latitude;
    }

    public String getResidence_location_string() {
        return residence_location_string;
    }

    public void setResidence_location_string(String residence_location_string) {
        this.residence_location_string = residence_location_string;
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

    public boolean getInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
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

    public boolean isTrial_available() {
        return trial_available;
    }

    public void setTrial_available(boolean trial_available) {
        this.trial_available = trial_available;
    }

    public boolean is_paying() {
        return is_paying;
    }

    public void setIs_paying(boolean is_paying) {
        this.is_paying = is_paying;
    }

    public boolean isSocial_signup() {
        return social_signup;
    }

    public void setSocial_signup(boolean social_signup) {
        this.social_signup = social_signup;
    }

    public String getSipAlias() {
        return sipAlias;
    }

    public void setSipAlias(String sipAlias) {
        this.sipAlias = sipAlias;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getXmpp_username() {
        return xmpp_username;
    }

    public void setXmpp_username(String xmpp_username) {
        this.xmpp_username = xmpp_username;
    }

    public String getXmpp_password() {
        return xmpp_password;
    }

    public void setXmpp_password(String xmpp_password) {
        this.xmpp_password = xmpp_password;
    }

    public String getAccess_number() {
        return access_number;
    }

    public void setAccess_number(String access_number) {
        this.access_number = access_number;
    }

    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }

    public void setLargeAvatarUrl(String largeAvatarUrl) {
        this.largeAvatarUrl = largeAvatarUrl;
    }

    public String getSmallAvatarUrl() {
        return smallAvatarUrl;
    }

    public void setSmallAvatarUrl(String smallAvatarUrl) {
        this.smallAvatarUrl = smallAvatarUrl;
    }

    public String getProfile_picture_path() {
        return profile_picture_path;
    }

    public void setProfile_picture_path(String profile_picture_path) {
        this.profile_picture_path = profile_picture_path;
    }

    public ProductInfo getCurrentRatePlan() {
        return currentRatePlan;
    }

    public void setCurrentRatePlan(ProductInfo currentRatePlan) {
        this.currentRatePlan = currentRatePlan;
    }

    public ExpiryInfo getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public void setSubscriptionPlan(ExpiryInfo subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }

    public PlanInfo getVoiceMailInfo() {
        return voiceMailInfo;
    }

    public void setVoiceMailInfo(PlanInfo voiceMailInfo) {
        this.voiceMailInfo = voiceMailInfo;
    }

    public ProductExpiry getNoAdsInfo() {
        return noAdsInfo;
    }

    public void setNoAdsInfo(ProductExpiry noAdsInfo) {
        this.noAdsInfo = noAdsInfo;
    }

    public CreditExpiry getSMS_Bolton_data() {
        return SMS_Bolton_data;
    }

    public void setSMS_Bolton_data(CreditExpiry SMS_Bolton_data) {
        this.SMS_Bolton_data = SMS_Bolton_data;
    }

    public List<HistoryEntry> getBillingHistoryList() {
        return billingHistoryList;
    }

    public void setBillingHistoryList(List<HistoryEntry> billingHistoryList) {
        this.billingHistoryList = billingHistoryList;
    }

    public List<CallRecord> getCallHistoryList() {
        return callHistoryList;
    }

    public void setCallHistoryList(List<CallRecord> callHistoryList) {
        this.callHistoryList = callHistoryList;
    }

    /** Sets the email and the SMS marketing flags together. */
    public void setMarketing_option(boolean emailOption, boolean smsOption) {
        this.marketing_email_option = emailOption;
        this.marketing_sms_option = smsOption;
    }

    public List<SocialProvider> getSocialLoginTypes() {
        return socialLoginTypes;
    }

    public void setSocialLoginTypes(List<SocialProvider> socialLoginTypes) {
        this.socialLoginTypes = socialLoginTypes;
    }

    /** The large avatar when the server sent one, else the small one. */
    public String getUserProfilePictureUrl() {
        return largeAvatarUrl != null && !largeAvatarUrl.isEmpty() ? largeAvatarUrl : smallAvatarUrl;
    }

    /** The birthplace as "city, country name" from the home fields; empty when neither is set. */
    public String getHomeAddressFullCountryNameString() {
        return joinPlace(home_city, home_country);
    }

    /** The residence as "city, country name"; empty when neither is set. */
    public String getResidentAddressFullCountryString() {
        return joinPlace(city, country);
    }

    private static String joinPlace(String placeCity, String countryCode) {
        StringBuilder sb = new StringBuilder();
        if (placeCity != null && !placeCity.trim().isEmpty()) {
            sb.append(placeCity.trim());
        }
        if (countryCode != null && !countryCode.trim().isEmpty()) {
            String name = new Locale("", countryCode.trim()).getDisplayCountry(Locale.ENGLISH);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name != null && !name.isEmpty() ? name : countryCode.trim());
        }
        return sb.toString();
    }
}
