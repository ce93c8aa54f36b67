/*
 * Carries one message between the server, the database and the screens. The server fields are
 * plain getters and setters, writeString turns the message into JSON for storage, and equality and
 * hashing rest on the id alone, so a copy with the same id finds the message in a list or set
 * whatever its other fields hold.
 */
package com.ba.mobile.android.primo.api.model;

import com.google.gson.Gson;

/**
 * One voicemail message as the message box query returns it (the fields MessageListParams asks
 * for) and as the database keeps it. Two messages are the same message when their ids match.
 * primoChecked and primoCallerName cache the caller's name as resolved from the contacts; they are
 * neither sent nor stored.
 */
public class VoiceMailMessage {

    /**
     * id is the message's identity for equals and hashCode; changing it while the object sits in a
     * HashSet or HashMap would lose it there.
     */
    private int id;
    private String source;
    private String messageDataUrl;
    private int length;
    private long created;
    private long updated;
    private int status;
    private String callerName;
    private String transcript;

    /**
     * Gson skips transient fields, so both read back as false and null after a message is parsed
     * from JSON and must be filled in again.
     */
    private transient boolean primoChecked;
    private transient String primoCallerName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMessageDataUrl() {
        return messageDataUrl;
    }

    public void setMessageDataUrl(String messageDataUrl) {
        this.messageDataUrl = messageDataUrl;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public boolean isPrimoChecked() {
        return primoChecked;
    }

    public void setPrimoChecked(boolean primoChecked) {
        this.primoChecked = primoChecked;
    }

    public String getPrimoCallerName() {
        return primoCallerName;
    }

    public void setPrimoCallerName(String primoCallerName) {
        this.primoCallerName = primoCallerName;
    }

    /**
     * Uses a fresh Gson on each call with the declared class; by Gson's default, null strings such
     * as a missing transcript are left out of the output.
     */
    public String writeString() {
        return new Gson().toJson(this, VoiceMailMessage.class);
    }

    /**
     * Only id is compared: two messages with different status or transcript but the same id are
     * equal, and null or any other type is never equal.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof VoiceMailMessage && ((VoiceMailMessage) o).id == id);
    }

    /**
     * Returns id itself, which keeps hashCode consistent with equals; two messages with id 7 hash
     * alike whatever else differs.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
