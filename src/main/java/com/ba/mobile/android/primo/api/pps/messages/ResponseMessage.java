/*
 * Mutable holder with a getter and setter for every field and nothing derived or validated. Gson
 * fills the private fields by their names, so each field name, underscores included, must stay
 * identical to its key in the socket JSON; renaming wcw_seq to wcwSeq, for example, would leave it
 * null after parsing. When CallTracker builds one from a push, only the fields whose setters it
 * calls are filled and the rest keep their defaults.
 */
package com.ba.mobile.android.primo.api.pps.messages;

/**
 * A message received on the PPS web socket (read with Gson): the wcw_* sequencing and ack fields,
 * its type and text, and for calls the caller (from, from_dn), the addresses, the pickup host and id,
 * the codecs and whether it is a video or auto-answered call. CallTracker also builds one from a
 * push message to hold the pending incoming call.
 */
public class ResponseMessage {

	private String type;
	private String msg;
	/**
	 * wcw_id is an int, unlike the other wcw_* fields, so a message without it reads as 0 rather
	 * than null.
	 */
	private int wcw_id;
	private String wcw_seq;
	private String wcw_server_rand;
	private String wcw_ack;
	private String wcw_pong;
	private String from;
	private String from_dn;
	private String to;
	private String youare;
	private String sdp;
	private String peer;
	private String pickup;
	private String codecs;
	/**
	 * Primitive flags default to false when the message leaves them out, so a plain audio call
	 * needs neither key.
	 */
	private boolean video;
	private boolean autoAnswer;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getWcw_id() {
		return wcw_id;
	}

	public void setWcw_id(int wcw_id) {
		this.wcw_id = wcw_id;
	}

	public String getWcw_seq() {
		return wcw_seq;
	}

	public void setWcw_seq(String wcw_seq) {
		this.wcw_seq = wcw_seq;
	}

	public String getWcw_server_rand() {
		return wcw_server_rand;
	}

	public void setWcw_server_rand(String wcw_server_rand) {
		this.wcw_server_rand = wcw_server_rand;
	}

	public String getWcw_ack() {
		return wcw_ack;
	}

	public void setWcw_ack(String wcw_ack) {
		this.wcw_ack = wcw_ack;
	}

	public String getWcw_pong() {
		return wcw_pong;
	}

	public void setWcw_pong(String wcw_pong) {
		this.wcw_pong = wcw_pong;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom_dn() {
		return from_dn;
	}

	public void setFrom_dn(String from_dn) {
		this.from_dn = from_dn;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getYouare() {
		return youare;
	}

	public void setYouare(String youare) {
		this.youare = youare;
	}

	public String getSdp() {
		return sdp;
	}

	public void setSdp(String sdp) {
		this.sdp = sdp;
	}

	public String getPeer() {
		return peer;
	}

	public void setPeer(String peer) {
		this.peer = peer;
	}

	public String getPickup() {
		return pickup;
	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public String getCodecs() {
		return codecs;
	}

	public void setCodecs(String codecs) {
		this.codecs = codecs;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public boolean isAutoAnswer() {
		return autoAnswer;
	}

	public void setAutoAnswer(boolean autoAnswer) {
		this.autoAnswer = autoAnswer;
	}
}
