/*
 * Response with the parameters for a transfer: url, bucket, user folder, file id and an access key
 * pair, plus the inherited code. Fields have getters only and nothing here sets them.
 */
package com.ba.mobile.android.primo.api.pps.upload;

public class TransferParamsResponse extends PpsErrorResponse {
    private String url;
    private String bucket;
    private String userfolder;
    private String fileId;
    private String accessKey;
    private String secretKey;

    public String getUrl() {
        return url;
    }

    public String getBucket() {
        return bucket;
    }

    public String getUserfolder() {
        return userfolder;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getFileId() {
        return fileId;
    }
}
