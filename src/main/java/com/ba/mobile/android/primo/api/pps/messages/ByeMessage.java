/*
 * Builds the web socket message that carries only a type of "bye", serialized as {"type":"bye"}.
 */
package com.ba.mobile.android.primo.api.pps.messages;

import com.ba.mobile.android.primo.account.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ByeMessage extends WebSocketMessage {

     private static final String TAG = ByeMessage.class.getSimpleName();

     public ByeMessage() {
    	 this.type = "bye";
     }

     @Override
     public JSONObject makeJsonObject() {
         JSONObject json = new JSONObject();
         // A JSONException is logged and the object is returned as it stands, so callers get a
         // non-null JSONObject on every path.
         try {
             json.put("type", this.getType());
         } catch (JSONException ex) {
             LogManager.getInstance().logWithError(3, TAG,
                     "ByeMessage", ex);
         }
        return json;
    }
}
