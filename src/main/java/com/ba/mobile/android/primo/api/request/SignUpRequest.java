/*
 * Assembles sign-up parameters, as a string map or as a JSON object, from one of two sources
 * chosen by whether an AccountProfile is given. With no profile, identity fields come from the
 * request's own fields. With a profile, username, msisdn, password, language, country, names and
 * email come from the profile and its user, while location fields and phone_token still come from
 * the request. Unlike the other request types, it starts from an empty map or object rather than
 * from the ApiRequest parameters. Both paths validate lengths and formats, report required
 * failures through logDAndTrow, and append fixed consent and source values.
 */
package com.ba.mobile.android.primo.api.request;

import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

public class SignUpRequest extends ApiRequest {
    private static final String TAG = "l";

    private String username;
    /**
     * Sent only when it has at least 8 characters after trimming. Its presence also makes country
     * required.
     */
    private String msisdn;
    private String password;
    private String preferred_language;
    /**
     * A two-letter code that is checked against CountryRegistry.
     */
    private String country;
    private String first_name;
    private String last_name;
    private String email;
    private String phone_token;
    /**
     * Location values are strings, sent only when non-empty. No numeric checks are made on them.
     */
    private String from_longitude;
    private String from_latitude;
    private String from_location_string;
    private String residence_longitude;
    private String residence_latitude;
    private String residence_location_string;

    /**
     * Leaves every field null, so the no-profile branch reports a missing username and password
     * through logDAndTrow.
     */
    public SignUpRequest() {super(TAG);}

    /**
     * The only constructor that sets a field. phone_token is sent in both branches whenever it is
     * non-null, even if empty.
     */
    public SignUpRequest(String phoneToken){
        super(TAG);
        this.phone_token = phoneToken;
    }

    /**
     * Returns a fresh HashMap rather than extending super.getParameters, so only the keys added
     * below are sent.
     */
    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {

        Map<String, String> map = new HashMap<String, String>();

        // Without a profile the request's own fields are used
        if(accountProfile == null) {
            // The length check trims, so "  abcd " counts as 4 and fails, but a username that
            // passes is put in untrimmed.
            if(this.username != null && this.username.trim().length() >= 5){
                map.put("username", this.username);
            } else {
                logDAndTrow("Username is not valid!");
            }

            // A null or too-short msisdn is simply omitted, with no error.
            if(this.msisdn != null && this.msisdn.trim().length() >= 8) {
                // For example, "+12345678" is sent as "12345678", and a number without '+' is sent
                // unchanged.
                String msisdn = this.msisdn;
                // drop the leading '+' of the number
                map.put("msisdn", msisdn.contains("+") ? this.msisdn.substring(1) : msisdn);
            }

            // Needs at least 6 characters after trimming. A shorter or null password goes to
            // logDAndTrow.
            if(this.password != null && this.password.trim().length() >= 6){
                map.put("password", this.password);
            } else {
                logDAndTrow("Password need to be entered!");
            }

            // Only EN, ES or ZH are passed. Any other code, including lowercase "en", is left out
            // without error.
            if(this.preferred_language != null && isValidPreferredLanguage(this.preferred_language) ) {
                map.put("preferred_language", this.preferred_language);
            }

            // Country is required only when a usable msisdn (8 or more characters) is present.
            // With no msisdn, an invalid or missing country is just omitted; with one, it goes to
            // logDAndTrow.
            if(this.country != null && this.country.trim().length() == 2 && CountryRegistry.getInstance().isValidCountryCode(this.country) ) {
                map.put("country", this.country);
            } else if(this.msisdn != null && this.msisdn.trim().length() >= 8) {
                logDAndTrow("Country validation error!");
            }

            // Names need at least two characters, counted without trimming. Shorter names are
            // dropped.
            if(this.first_name != null && this.first_name.length() >=2)
                map.put("first_name", this.first_name);

            if(this.last_name != null && this.last_name.length() >=2)
                map.put("last_name", this.last_name);

            // isValidEmailAddress handles null, so no separate null check is needed here.
            if(isValidEmailAddress(this.email))
                map.put("email", this.email);

            // equalsIgnoreCase("") acts as an emptiness test, so a value made only of spaces is
            // still sent.
            if(this.from_longitude != null && ! this.from_longitude.equalsIgnoreCase("")) {
                map.put("from_longitude", this.from_longitude);
            }

            if(this.from_latitude != null && ! this.from_latitude.equalsIgnoreCase(""))
                map.put("from_latitude", this.from_latitude);

                if(this.from_location_string != null && ! this.from_location_string.equalsIgnoreCase(""))
                map.put("from_location_string", this.from_location_string);

            if(this.residence_longitude != null && ! this.residence_longitude.equalsIgnoreCase(""))
                map.put("residence_longitude", this.residence_longitude);

            if(this.residence_latitude != null && ! this.residence_latitude.equalsIgnoreCase(""))
                map.put("residence_latitude", this.residence_latitude);

            if(this.residence_location_string != null && ! this.residence_location_string.equalsIgnoreCase(""))
                map.put("residence_location_string", this.residence_location_string);

            // An empty phone_token is still sent, since only null is filtered.
            if(this.phone_token != null)
                map.put("phone_token", this.phone_token);


            // These four keys are added on every call that takes this branch, whatever the other
            // fields hold.
            map.put("tos_accepted", "1");
            map.put("marketing_email_option", "1");
            map.put("marketing_sms_option", "1");

            map.put("signup_source", "APP");
        } else {
            // Each user lookup is guarded against a null getUser(). A profile without a user
            // therefore reaches logDAndTrow here rather than dereferencing null.
            if(accountProfile.getUser() != null && accountProfile.getUser().getUsername() != null && accountProfile.getUser().getUsername().length() >= 5){
                map.put("username", accountProfile.getUser().getUsername());
            } else {
                logDAndTrow("Username is not valid!");
            }


            // The profile msisdn is measured untrimmed, unlike the no-profile branch.
            if(accountProfile.getMsisdn() != null && accountProfile.getMsisdn().length() >= 8) {
                String msisdn = accountProfile.getMsisdn();
                // drop the leading '+' of the number
                map.put("msisdn", msisdn.contains("+") ? accountProfile.getMsisdn().substring(1) : msisdn);
            }

           // Password is required in both branches. A profile password under 6 characters goes to
           // logDAndTrow.
           if(accountProfile.getPassword() != null && accountProfile.getPassword().length() >= 6){
               map.put("password", accountProfile.getPassword());
           } else {
               logDAndTrow("Password need to be entered!");
           }


           if(accountProfile.getUser() != null && accountProfile.getUser().getPreferred_language() != null && isValidPreferredLanguage(accountProfile.getUser().getPreferred_language()) ) {
               map.put("preferred_language", accountProfile.getUser().getPreferred_language());
           }


           // The country is trimmed for both the registry check and the value sent, so " US" is
           // sent as "US" if the registry accepts it.
           if(accountProfile.getUser() != null && accountProfile.getUser().getCountry() != null && accountProfile.getUser().getCountry().trim().length() == 2 && CountryRegistry.getInstance().isValidCountryCode(accountProfile.getUser().getCountry().trim()) ) {
               map.put("country", accountProfile.getUser().getCountry().trim());
           } else if(accountProfile.getMsisdn() != null && accountProfile.getMsisdn().length() >= 8) {
               logDAndTrow("Country validation error!");
           }

           // Names and email are skipped, not reported, when the profile has no user.
           if(accountProfile.getUser() != null && accountProfile.getUser().getFirst_name() != null && accountProfile.getUser().getFirst_name().length() >=2)
                map.put("first_name", accountProfile.getUser().getFirst_name());

           if(accountProfile.getUser() != null && accountProfile.getUser().getLast_name() != null && accountProfile.getUser().getLast_name().length() >=2)
                map.put("last_name", accountProfile.getUser().getLast_name());

           if(accountProfile.getUser() != null && isValidEmailAddress(accountProfile.getUser().getEmail()))
                map.put("email", accountProfile.getUser().getEmail());

            // Location fields and phone_token come from this request even when a profile is
            // supplied.
            if(this.from_longitude != null && ! this.from_longitude.equalsIgnoreCase(""))
                map.put("from_longitude", this.from_longitude);

            if(this.from_latitude != null && ! this.from_latitude.equalsIgnoreCase(""))
                map.put("from_latitude", this.from_latitude);

            if(this.from_location_string != null && ! this.from_location_string.equalsIgnoreCase(""))
                map.put("from_location_string", this.from_location_string);

            if(this.residence_longitude != null && ! this.residence_longitude.equalsIgnoreCase(""))
                map.put("residence_longitude", this.residence_longitude);

            if(this.residence_latitude != null && ! this.residence_latitude.equalsIgnoreCase(""))
                map.put("residence_latitude", this.residence_latitude);

            if(this.residence_location_string != null && ! this.residence_location_string.equalsIgnoreCase(""))
                map.put("residence_location_string", this.residence_location_string);

            if(this.phone_token != null)
                map.put("phone_token", this.phone_token);


            // These are the same fixed consent and source values as in the no-profile branch.
            map.put("tos_accepted", "1");
            map.put("marketing_email_option", "1");
            map.put("marketing_sms_option", "1");

            map.put("signup_source", "APP");

        }

        // Keys that failed optional checks are simply absent from the returned map.
        return map;
    }

    /**
     * Exact, case-sensitive match against three codes. null returns false.
     */
    private boolean isValidPreferredLanguage(String preferredLanguage) {
        if(preferredLanguage != null && (preferredLanguage.equals("EN") || preferredLanguage.equals("ES") || preferredLanguage.equals("ZH"))){
            return true;
        }
        return false;
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS, and matches() demands that the whole string fit the
     * pattern, so surrounding text or spaces make it fail.
     */
    private boolean isValidEmailAddress(String email) {
        if(email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * JSON counterpart of the map builder, with the same two branches and checks. It also starts
     * from an empty object, not from the ApiRequest result.
     */
    @Override
    public JSONObject getParameters(Object param) throws Throwable {
        // The cast throws ClassCastException for any non-null argument that is not an
        // AccountProfile. null passes through and selects the no-profile branch.
        AccountProfile accountProfile = (AccountProfile)param;

        JSONObject json = new JSONObject();

        // Without a profile the request's own fields are used
        if(accountProfile == null) {
            // The JSON no-profile branch applies the same username, password and language rules as
            // the map form.
            if(this.username != null && this.username.trim().length() >= 5){
                json.put("username", this.username);
            } else {
                logDAndTrow("Username is not valid!");
            }

            // Here the msisdn is stored as given, including any '+', unlike in the map form.
            if(this.msisdn != null && this.msisdn.trim().length() >= 8)
                json.put("msisdn", this.msisdn);

            if(this.password != null && this.password.trim().length() >= 6){
                json.put("password", this.password);
            } else {
                logDAndTrow("Password need to be entered!");
            }

            if(this.preferred_language != null && isValidPreferredLanguage(this.preferred_language) ) {
                json.put("preferred_language", this.preferred_language);
            }

            // Same rule as the map form: country is mandatory only once an msisdn of 8 or more
            // characters is present.
            if(this.country != null && this.country.trim().length() == 2 && CountryRegistry.getInstance().isValidCountryCode(this.country) ) {
                json.put("country", this.country);
            } else if(this.msisdn != null && this.msisdn.trim().length() >= 8) {
                logDAndTrow("Country validation error!");
            }

            if(this.first_name != null && this.first_name.length() >=2)
                json.put("first_name", this.first_name);

            if(this.last_name != null && this.last_name.length() >=2)
                json.put("last_name", this.last_name);

            if(isValidEmailAddress(this.email))
                json.put("email", this.email);

            if(this.from_longitude != null && ! this.from_longitude.equalsIgnoreCase(""))
                json.put("from_longitude", this.from_longitude);

            if(this.from_latitude != null && ! this.from_latitude.equalsIgnoreCase(""))
                json.put("from_latitude", this.from_latitude);

            if(this.from_location_string != null && ! this.from_location_string.equalsIgnoreCase(""))
                json.put("from_location_string", this.from_location_string);

            if(this.residence_longitude != null && ! this.residence_longitude.equalsIgnoreCase(""))
                json.put("residence_longitude", this.residence_longitude);

            if(this.residence_latitude != null && ! this.residence_latitude.equalsIgnoreCase(""))
                json.put("residence_latitude", this.residence_latitude);

            if(this.residence_location_string != null && ! this.residence_location_string.equalsIgnoreCase(""))
                json.put("residence_location_string", this.residence_location_string);

            if(this.phone_token != null)
                json.put("phone_token", this.phone_token);


            // Consent flags are the JSON strings "1", not numbers, matching the map form.
            json.put("tos_accepted", "1");
            json.put("marketing_email_option", "1");
            json.put("marketing_sms_option", "1");

            json.put("signup_source", "APP");
        } else {
            // This profile branch mirrors the map form, reading identity values from
            // accountProfile and its user.
            if(accountProfile.getUser() != null && accountProfile.getUser().getUsername() != null && accountProfile.getUser().getUsername().length() >= 5){
                json.put("username", accountProfile.getUser().getUsername());
            } else {
                logDAndTrow("Username is not valid!");
            }


            // The profile msisdn is also stored unchanged here, with no '+' removal.
            if(accountProfile.getMsisdn() != null && accountProfile.getMsisdn().length() >= 8) {
                json.put("msisdn", accountProfile.getMsisdn());
            }

            if(accountProfile.getPassword() != null && accountProfile.getPassword().length() >= 6){
                json.put("password", accountProfile.getPassword());
            } else {
                logDAndTrow("Password need to be entered!");
            }


            if(accountProfile.getUser() != null && accountProfile.getUser().getPreferred_language() != null && isValidPreferredLanguage(accountProfile.getUser().getPreferred_language()) ) {
                json.put("preferred_language", accountProfile.getUser().getPreferred_language());
            }


            if(accountProfile.getUser() != null && accountProfile.getUser().getCountry() != null && accountProfile.getUser().getCountry().trim().length() == 2 && CountryRegistry.getInstance().isValidCountryCode(accountProfile.getUser().getCountry().trim()) ) {
                json.put("country", accountProfile.getUser().getCountry().trim());
            } else if(accountProfile.getMsisdn() != null && accountProfile.getMsisdn().length() >= 8) {
                logDAndTrow("Country validation error!");
            }

            if(accountProfile.getUser() != null && accountProfile.getUser().getFirst_name() != null && accountProfile.getUser().getFirst_name().length() >=2)
                json.put("first_name", accountProfile.getUser().getFirst_name());

            if(accountProfile.getUser() != null && accountProfile.getUser().getLast_name() != null && accountProfile.getUser().getLast_name().length() >=2)
                json.put("last_name", accountProfile.getUser().getLast_name());

            // The getUser() null check comes first because isValidEmailAddress guards only the
            // email, not the user.
            if(accountProfile.getUser() != null && isValidEmailAddress(accountProfile.getUser().getEmail()))
                json.put("email", accountProfile.getUser().getEmail());

            // Location and token values again come from this request's own fields.
            if(this.from_longitude != null && ! this.from_longitude.equalsIgnoreCase(""))
                json.put("from_longitude", this.from_longitude);

            if(this.from_latitude != null && ! this.from_latitude.equalsIgnoreCase(""))
                json.put("from_latitude", this.from_latitude);

            if(this.from_location_string != null && ! this.from_location_string.equalsIgnoreCase(""))
                json.put("from_location_string", this.from_location_string);

            if(this.residence_longitude != null && ! this.residence_longitude.equalsIgnoreCase(""))
                json.put("residence_longitude", this.residence_longitude);

            if(this.residence_latitude != null && ! this.residence_latitude.equalsIgnoreCase(""))
                json.put("residence_latitude", this.residence_latitude);

            if(this.residence_location_string != null && ! this.residence_location_string.equalsIgnoreCase(""))
                json.put("residence_location_string", this.residence_location_string);

            if(this.phone_token != null)
                json.put("phone_token", this.phone_token);


            json.put("tos_accepted", "1");
            json.put("marketing_email_option", "1");
            json.put("marketing_sms_option", "1");

            // Ends with the same four fixed values on every call that takes this branch.
            json.put("signup_source", "APP");

        }

        return json;
    }
}
