/*
 * Response carrying a file's url and name, plus the code inherited from PpsErrorResponse.
 */
package com.ba.mobile.android.primo.api.pps.upload;

public class FileResponse extends PpsErrorResponse {
    private String url;
    private String fileName;

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
