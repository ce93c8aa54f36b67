/*
 * Builds a profile update from the AccountProfile's user fields and from this object's own
 * optional values, adding each only when it passes a local check. Names need at least two
 * characters and email must match Android's Patterns.EMAIL_ADDRESS. Cities need 2 to 25
 * characters, country codes must be two characters and known to the CountryRegistry singleton, and
 * the language must be one of three codes. The map and JSONObject overloads run the same sequence,
 * and the msisdn step reads back the country entry written earlier, so that order must hold.
 */
package com.ba.mobile.android.primo.api.request;

import android.util.Patterns;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

import java.util.Map;

import org.json.JSONObject;

public class UpdateProfileRequest extends ApiRequest {
	private static final String TAG = "bv";
	private String new_username;
	private String new_msisdn;
	private String from_latitude;
	private String from_longitude;
	private String from_location_string;
	private String residence_latitude;
	private String residence_longitude;
	private String residence_location_string;

	public UpdateProfileRequest() {
		super(TAG);
	}

	/**
	 * Set before calling getParameters. The number only takes effect there if its trimmed length
	 * is 8 to 16; for example " 12345678 " trims to 8 characters and is accepted, then sent with
	 * its spaces.
	 */
	public void setNew_msisdn(String new_msisdn) {
		this.new_msisdn = new_msisdn;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)
			throws Throwable {
		// Every profile field is guarded by null checks on accountProfile and getUser(). A null
		// profile or user therefore yields the base parameters plus whatever the username, msisdn
		// and location steps add.
		Map<String, String> params = super.getParameters(accountProfile);
		// Add private info
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getFirst_name() != null
				&& accountProfile.getUser().getFirst_name().length() >= 2)
			params.put("first_name", accountProfile.getUser().getFirst_name());
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getLast_name() != null
				&& accountProfile.getUser().getLast_name().length() >= 2)
			params.put("last_name", accountProfile.getUser().getLast_name());
		// isValidEmailAddress handles null itself, so no separate null check on the email is
		// needed here.
		if (accountProfile != null && accountProfile.getUser() != null
				&& isValidEmailAddress(accountProfile.getUser().getEmail()))
			params.put("email", accountProfile.getUser().getEmail());
		// getCity() is null-checked before isValidCity because isValidCity calls length() on its
		// argument directly.
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getCity() != null
				&& isValidCity(accountProfile.getUser().getCity()))
			params.put("new_city", accountProfile.getUser().getCity());
		// A country is only considered when it trims to exactly two characters, and a
		// three-character value is skipped silently. A two-character code that the registry does
		// not accept goes to logDAndTrow.
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getCountry() != null
				&& accountProfile.getUser().getCountry().trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(
					accountProfile.getUser().getCountry()))
				params.put("new_country", accountProfile.getUser().getCountry());
			else
				logDAndTrow("Country validation error!");
		}
		// Add home info
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getHome_city() != null
				&& isValidCity(accountProfile.getUser().getHome_city()))
			params.put("home_city", accountProfile.getUser().getHome_city());
		// Applies the same two-step rule as the current country, but to the home country, and
		// sends it as home_country.
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getHome_country() != null
				&& accountProfile.getUser().getHome_country().trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(
					accountProfile.getUser().getHome_country()))
				params.put("home_country", accountProfile.getUser()
						.getHome_country());
			else
				logDAndTrow("Country validation error!");
		}

		// Add preferences info
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& isValidPreferredLanguage(accountProfile.getUser()
						.getPreferred_language()))
			params.put("preferred_language", accountProfile.getUser()
					.getPreferred_language());
		// The three flags are always sent when a user is present, encoded as "1" for true and "0"
		// for false, unlike the other fields, which can be omitted.
		if (accountProfile != null && accountProfile.getUser() != null)
			params.put("marketing_email_option", accountProfile.getUser()
					.getMarketing_email_option() ? "1" : "0");
		if (accountProfile != null && accountProfile.getUser() != null)
			params.put("marketing_sms_option", accountProfile.getUser()
					.getMarketing_sms_option() ? "1" : "0");
		if (accountProfile != null && accountProfile.getUser() != null)
			params.put("invisible",
					accountProfile.getUser().getInvisible() ? "1" : "0");

		// Length is measured after trimming but the untrimmed string is sent; for example "  abcd
		// " trims to four characters and is dropped.
		if (new_username != null && new_username.trim().length() >= 5)
			params.put("new_username", new_username);
		// new_country must already be in params, so this step depends on the country block above
		// having run. A valid number without an accepted two-character country leads to
		// logDAndTrow.
		if (new_msisdn != null && new_msisdn.trim().length() >= 8
				&& new_msisdn.trim().length() <= 16) {
			params.put("new_msisdn", new_msisdn);
			if (params.get("new_country") == null)
				logDAndTrow("With new msisdn new_country must be provided as well error!");
			// When a username entry is present, the msisdn and country entries are dropped,
			// leaving new_msisdn and new_country as the number and country keys.
			if (params.get("username") != null) {
				params.remove("msisdn");
				params.remove("country");
			}
		}
		// Coordinates and location strings are passed through as strings without parsing; an empty
		// value is treated like null and omitted.
		if (from_longitude != null && !from_longitude.equalsIgnoreCase(""))
			params.put("from_longitude", from_longitude);
		if (from_latitude != null && !from_latitude.equalsIgnoreCase(""))
			params.put("from_latitude", from_latitude);
		if (from_location_string != null
				&& !from_location_string.equalsIgnoreCase(""))
			params.put("from_location_string", from_location_string);

		if (residence_longitude != null
				&& !residence_longitude.equalsIgnoreCase(""))
			params.put("residence_longitude", residence_longitude);
		if (residence_latitude != null
				&& !residence_latitude.equalsIgnoreCase(""))
			params.put("residence_latitude", residence_latitude);
		if (residence_location_string != null
				&& !residence_location_string.equalsIgnoreCase(""))
			params.put("residence_location_string", residence_location_string);

		return params;
	}

	@Override
	public JSONObject getParameters(Object params) throws Throwable {
		// The cast requires params to be an AccountProfile or null; any other type throws
		// ClassCastException before the base parameters are built.
		AccountProfile accountProfile = (AccountProfile) params;
		JSONObject p = super.getParameters(params);
		// Add private info
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getFirst_name() != null
				&& accountProfile.getUser().getFirst_name().length() >= 2)
			p.put("first_name", accountProfile.getUser().getFirst_name());
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getLast_name() != null
				&& accountProfile.getUser().getLast_name().length() >= 2)
			p.put("last_name", accountProfile.getUser().getLast_name());
		if (accountProfile != null && accountProfile.getUser() != null
				&& isValidEmailAddress(accountProfile.getUser().getEmail()))
			p.put("email", accountProfile.getUser().getEmail());
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getCity() != null
				&& isValidCity(accountProfile.getUser().getCity()))
			p.put("new_city", accountProfile.getUser().getCity());
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getCountry() != null
				&& accountProfile.getUser().getCountry().trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(
					accountProfile.getUser().getCountry()))
				p.put("new_country", accountProfile.getUser().getCountry());
			else
				logDAndTrow("Country validation error!");
		}
		// Add home info
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getHome_city() != null
				&& isValidCity(accountProfile.getUser().getHome_city()))
			p.put("home_city", accountProfile.getUser().getHome_city());
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& accountProfile.getUser().getHome_country() != null
				&& accountProfile.getUser().getHome_country().trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(
					accountProfile.getUser().getHome_country()))
				p.put("home_country", accountProfile.getUser().getHome_country());
			else
				logDAndTrow("Country validation error!");
		}

		// Add preferences info
		if (accountProfile != null
				&& accountProfile.getUser() != null
				&& isValidPreferredLanguage(accountProfile.getUser()
						.getPreferred_language()))
			p.put("preferred_language", accountProfile.getUser()
					.getPreferred_language());
		if (accountProfile != null && accountProfile.getUser() != null)
			p.put("marketing_email_option", accountProfile.getUser()
					.getMarketing_email_option() ? "1" : "0");
		if (accountProfile != null && accountProfile.getUser() != null)
			p.put("marketing_sms_option", accountProfile.getUser()
					.getMarketing_sms_option() ? "1" : "0");
		if (accountProfile != null && accountProfile.getUser() != null)
			p.put("invisible",
					accountProfile.getUser().getInvisible() ? "1" : "0");

		if (new_username != null && new_username.trim().length() >= 5)
			p.put("new_username", new_username);
		if (new_msisdn != null && new_msisdn.trim().length() >= 8
				&& new_msisdn.trim().length() <= 16) {
			p.put("new_msisdn", new_msisdn);
			// Checks key presence with has(), the JSON form of the map version's get() != null
			// test, which again relies on new_country having been put earlier.
			if (!p.has("new_country"))
				logDAndTrow("With new msisdn new_country must be provided as well error!");
			if (p.has("username")) {
				p.remove("msisdn");
				p.remove("country");
			}
		}
		if (from_longitude != null && !from_longitude.equalsIgnoreCase(""))
			p.put("from_longitude", from_longitude);
		if (from_latitude != null && !from_latitude.equalsIgnoreCase(""))
			p.put("from_latitude", from_latitude);
		if (from_location_string != null
				&& !from_location_string.equalsIgnoreCase(""))
			p.put("from_location_string", from_location_string);

		if (residence_longitude != null
				&& !residence_longitude.equalsIgnoreCase(""))
			p.put("residence_longitude", residence_longitude);
		if (residence_latitude != null
				&& !residence_latitude.equalsIgnoreCase(""))
			p.put("residence_latitude", residence_latitude);
		if (residence_location_string != null
				&& !residence_location_string.equalsIgnoreCase(""))
			p.put("residence_location_string", residence_location_string);
		return p;

	}

	/**
	 * This is an exact, case-sensitive match against EN, ES and ZH. "en" or null return false, and
	 * the preference is then left out.
	 */
	private boolean isValidPreferredLanguage(String language) {

		if (language != null) {
			return language.equals("EN") || language.equals("ES")
					|| language.equals("ZH") ? true : false;
		}
		return false;
	}

	/**
	 * Returns false for null before matching the whole string against Android's
	 * Patterns.EMAIL_ADDRESS.
	 */
	private boolean isValidEmailAddress(String email) {
		return email != null
				&& Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Accepts 2 to 25 characters counted without trimming; for example "LA" passes and a
	 * 26-character name fails. Callers must pass a non-null string because length() is called
	 * directly.
	 */
	public boolean isValidCity(String city) {
		return city.length() >= 2 && city.length() <= 25;
	}
}
