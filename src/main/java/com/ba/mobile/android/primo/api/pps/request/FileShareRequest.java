/*
 * Gson writes the fields under their own names, so the names are the JSON keys of the request body
 * and must not be renamed. A null field is left out by Gson's default, and an empty recipient list
 * goes out as [].
 */
package com.ba.mobile.android.primo.api.pps.request;

import java.util.List;

/**
 * Body of the PPS fileshare/file request, sent as JSON through Gson: the uploaded file's id, the
 * sending user, the users to share it with, and the file's name and size.
 */
public class FileShareRequest {

    private String fileId;
    private String sender;
    private List<String> recipient;
    private String fileName;
    /**
     * fileSize is a long, so sizes above the int range fit; an unset size is sent as 0.
     */
    private long fileSize;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public List<String> getRecipient() {
        return recipient;
    }

    public void setRecipient(List<String> recipient) {
        this.recipient = recipient;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
