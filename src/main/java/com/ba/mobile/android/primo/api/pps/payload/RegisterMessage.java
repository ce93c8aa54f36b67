/*
 * Builds the "Iam" registration message that identifies this client: name, push id, ixnx,
 * pstn_number, device id and did, plus the inherited wcw_id. makeJsonObject writes these under
 * fixed keys; wcw_seq is stored but not written, and a MessageDTO built around the JSON adds its
 * own wcw_seq.
 */
package com.ba.mobile.android.primo.api.pps.payload;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMessage extends NotificationPayload {
    private static final String TAG = "g";
    private String name;
    private String pushId;
    private String ixnx;
    private String pstn_number;
    private String deviceId;
    private String did;

    private String wcw_seq;

    /**
     * Every argument is a String and name comes before wcw_id here, unlike the JSON key order, so
     * swapped arguments compile without complaint.
     */
    public RegisterMessage(String name, String wcw_id, String wcw_seq, String pushId,
            String ixnx, String pstn_number, String deviceId, String did) {
        this.wcw_id = wcw_id;
        this.name = name;
        this.wcw_seq = wcw_seq;
        this.pushId = pushId;
        this.type = "Iam";
        this.ixnx = ixnx;
        this.pstn_number = pstn_number;
        this.deviceId = deviceId;
        this.did = did;
    }

    public String getName() {
        return name;
    }

    public String getPushId() {
        return pushId;
    }

    public String getIxnx() {
        return ixnx;
    }

    public String getPstn_number() {
        return pstn_number;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDid() {
        return did;
    }

    @Override
    public JSONObject makeJsonObject() {
        // A null field is left out of the JSON, since org.json removes keys whose value is null; a
        // JSONException is logged and the partial object returned.
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.getType());
            json.put("wcw_id", this.getWcw_id());
            json.put("name", this.getName());
            json.put("pushId", this.getPushId());
            json.put("ixnx", this.getIxnx());
            json.put("pstn_number", this.getPstn_number());
            json.put("deviceId", this.getDeviceId());
            json.put("did", this.getDid());
        } catch (JSONException ex) {
            LogManager.getInstance().logWithError(3, TAG,
                    "makeJsonObject", ex);
        }
        return json;
    }
}
