/*
 * Builds login credentials from an AccountProfile, as a map or as JSON, without the base
 * ApiRequest parameters. It picks a username, checks the password, adds an optional registration
 * id, and flags through UserPreferences whether this is a new device. It adds aa_id from
 * PrimoApplication when that value is non-null. A null session gives an empty container, and
 * logDAndTrow is not called.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.prefs.UserPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginRequest extends ApiRequest {	
	private static final String TAG = "ap";
	
	public LoginRequest() {
		super(TAG);
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile session) throws Throwable {
		// Starts empty rather than from super.getParameters, so only the login fields below are
		// sent.
		Map<String, String> params = new HashMap<>();
		
		if (session != null) {
			// The profile username is used if it has at least 5 characters; otherwise the msisdn
			// is used if it has at least 5. For example, username abc with msisdn 123456 sends
			// 123456 as the username.
			if (session.getUser() != null
					&& session.getUser().getUsername() != null
					&& session.getUser().getUsername().length() >= 5)
				params.put("username", session.getUser().getUsername());
			else if (session.getMsisdn() != null
					&& session.getMsisdn().length() >= 5)
				params.put("username", session.getMsisdn());
			else
				logDAndTrow("Username or Msisdn need to be entered!");

			// Passwords shorter than 6 characters are not sent and go to logDAndTrow.
			if (session.getPassword() != null
					&& session.getPassword().length() >= 6)
				params.put("password", session.getPassword());
			else
				logDAndTrow("Password need to be entered!");

			// Blank ids, including whitespace-only ones, are skipped. An id that is sent keeps its
			// original, untrimmed value.
			if (session.getRegistration_id() != null
					&& !session.getRegistration_id().trim()
							.equalsIgnoreCase(""))
				params.put("registration_id", session.getRegistration_id());

			// A login by msisdn may come without a user; it then counts as a new device
			String username=session.getUser() != null ? session.getUser().getUsername() : null;
			// new_device is 0 only when a user exists and UserPreferences reports this username as
			// installed and logged in; every other case sends 1.
			if(session.getUser() != null && UserPreferences.getInstance().isAppInstalledAndLogged(username))
                params.put("new_device", "0");
            else
                params.put("new_device", "1");

            // The key is left out when getAaId returns null.
            if(PrimoApplication.getInstance().getAaId()!=null)
                params.put("aa_id", PrimoApplication.getInstance().getAaId());
		}

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		// A non-null session of another type throws ClassCastException before any check runs.
		AccountProfile session1 = (AccountProfile)session;

		JSONObject params = new JSONObject();
		
		if (session1 != null) {
			if (session1.getUser() != null
					&& session1.getUser().getUsername() != null
					&& session1.getUser().getUsername().length() >= 5)
				params.put("username", session1.getUser().getUsername());
			else if (session1.getMsisdn() != null
					&& session1.getMsisdn().length() >= 5)
				params.put("username", session1.getMsisdn());
			else
				logDAndTrow("Username or Msisdn need to be entered!");
			
			if (session1.getPassword() != null
					&& session1.getPassword().length() >= 6)
				params.put("password", session1.getPassword());
			else
				logDAndTrow("Password need to be entered!");
			
			if (session1.getRegistration_id() != null
					&& !session1.getRegistration_id().trim()
							.equalsIgnoreCase(""))
				params.put("registration_id", session1.getRegistration_id());

            // A login by msisdn may come without a user; it then counts as a new device
            String username=session1.getUser() != null ? session1.getUser().getUsername() : null;
            // new_device is sent as the strings 0 and 1, not as JSON numbers.
            if(session1.getUser() != null && UserPreferences.getInstance().isAppInstalledAndLogged(username))
                params.put("new_device", "0");
            else
                params.put("new_device", "1");

            if(PrimoApplication.getInstance().getAaId()!=null)
                params.put("aa_id", PrimoApplication.getInstance().getAaId());
		}
		
		return params;
	}
}
