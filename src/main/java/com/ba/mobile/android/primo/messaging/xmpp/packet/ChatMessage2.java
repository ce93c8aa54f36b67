/*
 * Holds one chat message and serves as the ChatEntity that the messaging code passes around. Both
 * constructors stamp it with the current UTC time and build its id from that time plus the
 * device's Android id. Predicates then classify the message in two ways: by the format string,
 * ignoring case, and by the msgType number for call records. writeString turns the whole object
 * into JSON with Gson. All other state is plain fields with getters and setters, and nothing keeps
 * related fields such as timestamp and time in step after construction.
 */
package com.ba.mobile.android.primo.messaging.xmpp.packet;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account3.EmbedlyResponse;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.messaging.xmpp.handler.ChatEntity;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.google.gson.Gson;

public class ChatMessage2 implements ChatEntity
{
	/**
	 * Static, so Gson leaves it out of the JSON that writeString produces.
	 */
	private static final String TAG = "c";
	protected String to;
	protected String from;
	protected String msg;
	protected String msgLink;
	protected String format;
	protected String status;
	protected String error;
	/**
	 * Set from the clock at construction, but setTimestamp can replace it (its parameter is named
	 * serverTimestamp), and that does not change time or id.
	 */
	protected long timestamp;
	protected long userTime;
	protected long deliveredTime;
	/**
	 * The decimal string form of timestamp as it was at construction, for example timestamp 1000
	 * gives "1000"; setTime changes it on its own.
	 */
	protected String time;
	protected int myMessage;
	/**
	 * Read by isMissedCall (4 or 5) and isCallAnswered (0 to 3); the constructors set it to 8,
	 * which matches neither.
	 */
	protected int msgType;
	protected boolean msgOneLinkOnly;
	protected EmbedlyResponse embedlyResponse;
	protected boolean videoPlaying = false;

	/**
	 * Built once from time followed by the Android id, so two messages created in the same
	 * millisecond on one device get the same id unless setId is called.
	 */
	private String id;
	/**
	 * Starts false in both constructors, and this class has no setter for it.
	 */
	private boolean synced;
	private String userDeleteHistory;
	private int duration;
	private String callId;
	/**
	 * This flag and the two at the end of the list start false.
	 */
	private boolean needReadStatus = false;
	private String fromDid;
	private boolean callNotAnsweredWhenICall;
	private boolean updateCacheStatus = false;
	private boolean firstFetch = false;

	/**
	 * Leaves to, from and msg null; embedlyResponse starts as an empty EmbedlyResponse, so
	 * getEmbedlyResponse does not return null unless a setter replaced it.
	 */
	public ChatMessage2()
	{
		super();
		this.embedlyResponse = new EmbedlyResponse();
		this.msgType = 8;
		// utcTimeMillis is called again for userTime, so userTime can be a millisecond or so later
		// than timestamp.
		this.timestamp = DateTimeUtils.utcTimeMillis();
		this.time = this.timestamp + "";
		this.userTime = DateTimeUtils.utcTimeMillis();
		this.id = this.time + DeviceInfo.getAndroidId();
		this.synced = false;
	}

	/**
	 * Does the same stamping as the no-argument constructor and also sets the recipient and the
	 * text.
	 */
	public ChatMessage2(String to, String msg)
	{
		super();
		this.embedlyResponse = new EmbedlyResponse();
		this.msgType = 8;
		this.to = to;
		this.msg = msg;
		this.timestamp = DateTimeUtils.utcTimeMillis();
		this.time = this.timestamp + "";
		this.userTime = DateTimeUtils.utcTimeMillis();
		this.id = this.time + DeviceInfo.getAndroidId();
		this.synced = false;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}
	
	public EmbedlyResponse getEmbedlyResponse()
	{
		return embedlyResponse;
	}

	public void setEmbedlyResponse(EmbedlyResponse embedlyResponse)
	{
		this.embedlyResponse = embedlyResponse;
	}
	
	public boolean isMsgOneLinkOnly()
	{
		return msgOneLinkOnly;
	}

	public void setMsgOneLinkOnly(boolean msgOneLinkOnly)
	{
		this.msgOneLinkOnly = msgOneLinkOnly;
	}

	public String getMsgLink()
	{
		return msgLink;
	}

	public void setMsgLink(String msgLink)
	{
		this.msgLink = msgLink;
	}

	public int getMsgType()
	{
		return msgType;
	}
	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}
	
	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long serverTimestamp) {
		this.timestamp = serverTimestamp;
	}
	
	public long getUserTime() {
		return userTime;
	}

	public void setUserTime(long userTimestamp) {
		this.userTime = userTimestamp;
	}

	public long getDeliveredTime() {
		return deliveredTime;
	}

	public void setDeliveredTime(long deliveredTime) {
		this.deliveredTime = deliveredTime;
	}

	public int getMyMessage() {
		return myMessage;
	}

	public void setMyMessage(int myMessage) {
		this.myMessage = myMessage;
	}
	
	/**
	 * The literal goes first in equalsIgnoreCase, so a null format makes this and every other
	 * format check below return false rather than throw.
	 */
	public boolean isPing() {
		return "application/ping".equalsIgnoreCase(getFormat());
	}

	public boolean isCallInfo() {
		return "application/call_info".equalsIgnoreCase(getFormat());
	}
	
	public boolean isFileSharing()
	{
		return "application/file_sharing".equalsIgnoreCase(getFormat());
	}
	
	public boolean isComposing() {
		return "iscomposing".equalsIgnoreCase(getFormat());
	}	
	
	public boolean isPlainText()
	{
		return "text/plain".equalsIgnoreCase(getFormat());
	}
	
	public boolean isDeleted() {
		return "application/now_deleted".equalsIgnoreCase(getFormat());
	}

	public boolean isDeletingMessage() {
		return "application/deleted".equalsIgnoreCase(getFormat());
	}

	public boolean isDeletedHistoryMessage() {
		return "deleted_history".equalsIgnoreCase(getFormat());
	}

	public boolean isAnnouncement() {
		return "announcement".equalsIgnoreCase(getFormat());
	}

	public boolean isSynced() {
		return synced;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getUserDeleteHistory()
	{
		return userDeleteHistory;
	}

	public void setUserDeleteHistory(String userDeleteHistory)
	{
		this.userDeleteHistory = userDeleteHistory;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}
	
	
	public boolean isNeedReadStatus() {
		return needReadStatus;
	}

	public void setNeedReadStatus(boolean needReadStatus) {
		this.needReadStatus = needReadStatus;
	}

	public String getFromDid() {
		return fromDid;
	}
	public void setFromDid(String fromDid) {
		this.fromDid = fromDid;
	}

	/**
	 * True only for msgType 4 or 5.
	 */
	public boolean isMissedCall()
	{
		return this.msgType == 5 || this.msgType == 4;
	}

	public boolean isCallNotAnsweredWhenICall()
	{
		return callNotAnsweredWhenICall;
	}

	public void setCallNotAnsweredWhenICall(boolean callNotAnsweredWhenICall)
	{
		this.callNotAnsweredWhenICall = callNotAnsweredWhenICall;
	}

	/**
	 * True only for msgType 0 to 3, so a message is never both answered and missed.
	 */
	public boolean isCallAnswered()
	{
		return this.msgType == 2 || this.msgType == 0
				|| this.msgType == 3 || this.msgType == 1;
	}
	/**
	 * Gson writes every non-static field, including the nested EmbedlyResponse. If that fails, the
	 * error goes to LogManager and a fixed error text comes back instead of null, so callers get a
	 * string in every case.
	 */
	public String writeString() {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(this, ChatMessage2.class);
			return json;
		} catch(Exception e) {
			LogManager.getInstance().logWithError(3, TAG, "writeString()", e);
		}
		return "Error making json ChatMessage!!!!";
	}

	/**
	 * Compares status ignoring case, so "SENDING" also counts; a null status gives false.
	 */
	public boolean isSending()
	{
		return "sending".equalsIgnoreCase(this.status);
	}

	public boolean isUpdateCacheStatus()
	{
		return updateCacheStatus;
	}

	public void setUpdateCacheStatus(boolean updateCacheStatus)
	{
		this.updateCacheStatus = updateCacheStatus;
	}

	public boolean isFirstFetch()
	{
		return firstFetch;
	}

	public void setFirstFetch(boolean firstFetch)
	{
		this.firstFetch = firstFetch;
	}
}
