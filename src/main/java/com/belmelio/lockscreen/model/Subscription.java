package com.belmelio.lockscreen.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Subscription {

	@SerializedName("address")
	@Expose
	private String address;
	/**
	 * ads_mobile and ads_wifi stay as the JSON strings; no allowed values are enforced, so any
	 * text in the JSON is kept as is.
	 */
	@SerializedName("ads_mobile")
	@Expose
	private String adsMobile;
	@SerializedName("ads_wifi")
	@Expose
	private String adsWifi;
	@SerializedName("app_id")
	@Expose
	private String appId;
	/**
	 * Exposed like every other field, so serializing a Subscription writes auth_secret out
	 * alongside the rest.
	 */
	@SerializedName("auth_secret")
	@Expose
	private String authSecret;
	@SerializedName("auth_user")
	@Expose
	private String authUser;
	@SerializedName("city")
	@Expose
	private String city;
	@SerializedName("country")
	@Expose
	private String country;
	/**
	 * Timestamps and dates stay as the raw JSON strings; nothing here parses or checks their
	 * format, so callers must.
	 */
	@SerializedName("created")
	@Expose
	private String created;
	@SerializedName("customer")
	@Expose
	private String customer;
	@SerializedName("customer_uuid")
	@Expose
	private String customerUuid;
	@SerializedName("date_of_birth")
	@Expose
	private String dateOfBirth;
	@SerializedName("domain")
	@Expose
	private String domain;
	@SerializedName("duplicate_auth_users")
	@Expose
	private String duplicateAuthUsers;
	@SerializedName("duplicate_lock")
	@Expose
	private String duplicateLock;
	@SerializedName("external_id")
	@Expose
	private String externalId;
	@SerializedName("fetched_on")
	@Expose
	private String fetchedOn;
	@SerializedName("first_name")
	@Expose
	private String firstName;
	@SerializedName("gender")
	@Expose
	private String gender;
	@SerializedName("last_device_id")
	@Expose
	private String lastDeviceId;
	@SerializedName("last_name")
	@Expose
	private String lastName;
	@SerializedName("last_update")
	@Expose
	private String lastUpdate;
	@SerializedName("mdn")
	@Expose
	private String mdn;
	@SerializedName("simcard_id")
	@Expose
	private String simcardId;
	@SerializedName("state")
	@Expose
	private String state;
	@SerializedName("status")
	@Expose
	private String status;
	/**
	 * A string keeps the value exactly as sent, including any leading zeros.
	 */
	@SerializedName("zip")
	@Expose
	private String zip;

	/**
	 * 
	 * @return
	 *     The address
	 */
	public String getAddress() {
		// A key absent from the JSON leaves its field null, so every getter may return null.
		return address;
	}

	/**
	 * 
	 * @return
	 *     The adsMobile
	 */
	public String getAdsMobile() {
		return adsMobile;
	}

	/**
	 * 
	 * @return
	 *     The adsWifi
	 */
	public String getAdsWifi() {
		return adsWifi;
	}

	/**
	 * 
	 * @return
	 *     The appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * 
	 * @return
	 *     The authSecret
	 */
	public String getAuthSecret() {
		return authSecret;
	}

	/**
	 * 
	 * @return
	 *     The authUser
	 */
	public String getAuthUser() {
		return authUser;
	}

	/**
	 * 
	 * @return
	 *     The city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * 
	 * @return
	 *     The country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * 
	 * @return
	 *     The created
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * 
	 * @return
	 *     The customer
	 */
	public String getCustomer() {
		return customer;
	}

	/**
	 * 
	 * @return
	 *     The customerUuid
	 */
	public String getCustomerUuid() {
		return customerUuid;
	}

	/**
	 * 
	 * @return
	 *     The dateOfBirth
	 */
	public String getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * 
	 * @return
	 *     The domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * 
	 * @return
	 *     The duplicateAuthUsers
	 */
	public String getDuplicateAuthUsers() {
		return duplicateAuthUsers;
	}

	/**
	 * 
	 * @return
	 *     The duplicateLock
	 */
	public String getDuplicateLock() {
		return duplicateLock;
	}

	/**
	 * 
	 * @return
	 *     The externalId
	 */
	public String getExternalId() {
		return externalId;
	}

	/**
	 * 
	 * @return
	 *     The fetchedOn
	 */
	public String getFetchedOn() {
		return fetchedOn;
	}

	/**
	 * 
	 * @return
	 *     The firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * 
	 * @return
	 *     The gender
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * 
	 * @return
	 *     The lastDeviceId
	 */
	public String getLastDeviceId() {
		return lastDeviceId;
	}

	/**
	 * 
	 * @return
	 *     The lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * 
	 * @return
	 *     The lastUpdate
	 */
	public String getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * 
	 * @return
	 *     The mdn
	 */
	public String getMdn() {
		return mdn;
	}

	/**
	 * 
	 * @return
	 *     The simcardId
	 */
	public String getSimcardId() {
		return simcardId;
	}

	/**
	 * 
	 * @return
	 *     The state
	 */
	public String getState() {
		return state;
	}

	/**
	 * 
	 * @return
	 *     The status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 
	 * @return
	 *     The zip
	 */
	public String getZip() {
		return zip;
	}

	/**
	 * 
	 * @param address
	 *     The address
	 */
	public void setAddress(String address) {
		// Setters take any value, null included, with no checks. Gson by default omits null fields
		// when writing, so a field set to null disappears from the output rather than appearing as
		// null.
		this.address = address;
	}

	/**
	 * 
	 * @param adsMobile
	 *     The ads_mobile
	 */
	public void setAdsMobile(String adsMobile) {
		this.adsMobile = adsMobile;
	}

	/**
	 * 
	 * @param adsWifi
	 *     The ads_wifi
	 */
	public void setAdsWifi(String adsWifi) {
		this.adsWifi = adsWifi;
	}

	/**
	 * 
	 * @param appId
	 *     The app_id
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 
	 * @param authSecret
	 *     The auth_secret
	 */
	public void setAuthSecret(String authSecret) {
		this.authSecret = authSecret;
	}

	/**
	 * 
	 * @param authUser
	 *     The auth_user
	 */
	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	/**
	 * 
	 * @param city
	 *     The city
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * 
	 * @param country
	 *     The country
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * 
	 * @param created
	 *     The created
	 */
	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * 
	 * @param customer
	 *     The customer
	 */
	public void setCustomer(String customer) {
		this.customer = customer;
	}

	/**
	 * 
	 * @param customerUuid
	 *     The customer_uuid
	 */
	public void setCustomerUuid(String customerUuid) {
		this.customerUuid = customerUuid;
	}

	/**
	 * 
	 * @param dateOfBirth
	 *     The date_of_birth
	 */
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * 
	 * @param domain
	 *     The domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * 
	 * @param duplicateAuthUsers
	 *     The duplicate_auth_users
	 */
	public void setDuplicateAuthUsers(String duplicateAuthUsers) {
		this.duplicateAuthUsers = duplicateAuthUsers;
	}

	/**
	 * 
	 * @param duplicateLock
	 *     The duplicate_lock
	 */
	public void setDuplicateLock(String duplicateLock) {
		this.duplicateLock = duplicateLock;
	}

	/**
	 * 
	 * @param externalId
	 *     The external_id
	 */
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	/**
	 * 
	 * @param fetchedOn
	 *     The fetched_on
	 */
	public void setFetchedOn(String fetchedOn) {
		this.fetchedOn = fetchedOn;
	}

	/**
	 * 
	 * @param firstName
	 *     The first_name
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * 
	 * @param gender
	 *     The gender
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * 
	 * @param lastDeviceId
	 *     The last_device_id
	 */
	public void setLastDeviceId(String lastDeviceId) {
		this.lastDeviceId = lastDeviceId;
	}

	/**
	 * 
	 * @param lastName
	 *     The last_name
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * 
	 * @param lastUpdate
	 *     The last_update
	 */
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * 
	 * @param mdn
	 *     The mdn
	 */
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	/**
	 * 
	 * @param simcardId
	 *     The simcard_id
	 */
	public void setSimcardId(String simcardId) {
		this.simcardId = simcardId;
	}

	/**
	 * 
	 * @param state
	 *     The state
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * 
	 * @param status
	 *     The status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 
	 * @param zip
	 *     The zip
	 */
	public void setZip(String zip) {
		this.zip = zip;
	}

}
