/*
 * Base for response objects that carry a success flag and lists of user errors, error codes and
 * warnings. parseJson takes the raw answer as a String, builds a JSONObject from it, fills those
 * four fields (the lists through getStringArray) and returns the same instance. It returns null
 * when the input is not a String or cannot be parsed. getErrorStringForErrorCodes then joins a
 * failed answer's user errors into one message.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.account.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private boolean success;
    protected List<String> user_errors;
    protected List<String> error_codes;
    private List<String> warnings;

    public List<String> getUser_errors() {
        return user_errors;
    }

    public void setUser_errors(List<String> user_errors) {
        this.user_errors = user_errors;
    }

    public List<String> getError_codes() {
        return error_codes;
    }

    public void setError_codes(List<String> error_codes) {
        this.error_codes = error_codes;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    private static final String TAG = "bl";



    /**
     * Any non-String argument skips parsing and returns null. A JSONException is logged and also
     * gives null, but fields set before the failing key keep their new values.
     */
    public Object parseJson(Object json) {
        JSONObject jsonData;
        if (json instanceof String) {


            String retValue = (String) json;
            try {
                jsonData = new JSONObject(retValue);
                if (jsonData != null) {
                    // The value's string form must equal "true" ignoring case, so "TRUE" also
                    // counts; a missing key gives false.
                    setSuccess(jsonData.has("success") && jsonData.getString("success").equalsIgnoreCase("true"));
                    setUser_errors(getStringArray(jsonData, "user_errors"));
                    setError_codes(getStringArray(jsonData, "error_codes"));
                    setWarnings(getStringArray(jsonData, "warnings"));
                    return this;
                }
            } catch (JSONException e) {
                LogManager.getInstance().logWithError(3, TAG, "parseJson", e);
            }
        }
        return null;
    }


    /**
     * Returns null, not an empty list, when the key is missing, the array is empty or the value is
     * not an array, so callers must check for null.
     */
    public List<String> getStringArray(JSONObject jsonObject, String key) {
        List<String> ret = null;

        if (jsonObject.has(key)) {
            JSONArray jsonArray;
            try {
                jsonArray = jsonObject.getJSONArray(key);

                if (jsonArray != null && jsonArray.length() > 0) {

                    ret = new ArrayList<>();
                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                        // If an item throws here, the catch below logs it and the items read so
                        // far are returned.
                        ret.add(jsonArray.getString(i));
                    }
                }

            } catch (JSONException e) {
                LogManager.getInstance().logWithError(3, TAG, "getStringArray", e);
            }
        }

        return ret;
    }

    /**
     * Joins user_errors, not error_codes, with ", ", so ["A", "B"] gives "A, B". Returns null when
     * success is true or the list is null or empty.
     */
    public String getErrorStringForErrorCodes() {
        String ret = null;

        if (!isSuccess() && getUser_errors() != null && !getUser_errors().isEmpty()) {
            for (String error : getUser_errors()) {
                ret = ret == null ? error : ret + ", " + error;
            }
        }

        return ret;
    }
}
