/*
 * Wraps an outgoing JSON message with its sequence number and send times, and keeps a reference to
 * the message object it came from. Each constructor stamps the sequence number into the JSON under
 * "wcw_seq", so the caller's JSONObject is changed in place.
 */
package com.ba.mobile.android.primo.api.pps.messages;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDTO {


     private static final String TAG = MessageDTO.class.getSimpleName();

	// Sequence Number
	private long seq;
	// The websocket message
	private JSONObject json;
	// The sent time
	private long lTime;
	// The first sent time
	private long lFirstSentTime;
    private WebSocketMessage webSocketMessage;

    // the service message
    private NotificationPayload serviceMsg;

     /**
      * json must not be null, since only JSONException is caught. The message goes to
      * webSocketMessage and serviceMsg stays null; the other constructor does the reverse.
      */
     public MessageDTO(long seq, JSONObject json, long lTime, WebSocketMessage msg) {
         this.seq = seq;
         this.json = json;
         this.lTime = lTime;
         // Both times start equal; later setTime calls move lTime while the first sent time stays
         // fixed.
         this.lFirstSentTime = lTime;
         this.webSocketMessage = msg;
         try {
             // The sequence is written as a string, so seq 42 gives "wcw_seq":"42" and replaces
             // any wcw_seq already present.
             json.put("wcw_seq", "" + getSeq());
         }catch (JSONException ex) {
             LogManager.getInstance().logWithError(3, TAG,
                     "MessageDTO", ex);
         }

     }

     public MessageDTO(long seq, JSONObject json, long lTime, NotificationPayload msg) {
         this.seq = seq;
         this.json = json;
         this.lTime = lTime;
         this.lFirstSentTime = lTime;
         this.serviceMsg = msg;
         try {
             json.put("wcw_seq", "" + getSeq());
         }catch (JSONException ex) {
             LogManager.getInstance().logWithError(3, TAG,
                     "MessageDTO", ex);
         }

     }
	
	public long getSeq() {
		return seq;
	}

	public JSONObject getJson() {
		return json;
	}

	public long getTime() {
		return lTime;
	}

	public void setTime(long lTime) {
		this.lTime = lTime;
	}

	public long getFirstSentTime() {
		return lFirstSentTime;
	}

    @Override
    public String toString() {
        return json.toString();
    }

    public WebSocketMessage getWebSocketMessage() {
        return webSocketMessage;
    }

    public void setWebSocketMessage(WebSocketMessage webSocketMessage) {
        this.webSocketMessage = webSocketMessage;
    }

    public NotificationPayload getServiceMsg() {
        return serviceMsg;
    }
}
