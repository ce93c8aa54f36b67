// Stand-in for the Amplitude Android SDK user-property builder (com.amplitude.api.Identify): collects the operations in a JSON object.
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify {

    private final JSONObject userPropertiesOperations = new JSONObject();

    public Identify set(String property, String value) {
        return add("$set", property, value);
    }

    public Identify set(String property, double value) {
        return add("$set", property, value);
    }

    public Identify unset(String property) {
        return add("$unset", property, "-");
    }

    /**
     * Unlike Amplitude's Identify, nothing here skips a property already used by another operation
     * in this object.
     */
    private Identify add(String operation, String property, Object value) {
        try {
            JSONObject properties = userPropertiesOperations.optJSONObject(operation);
            if (properties == null) {
                properties = new JSONObject();
                userPropertiesOperations.put(operation, properties);
            }
            properties.put(property, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // property names are never null here
        }
        return this;
    }
}
