/*
 * Sends PPS file-share calls (transfer parameters, file lookup, file send) through PpsHttpClient.
 * Each in-flight call is recorded in pendingRequests under a tag URL so it can be resent. Every
 * response first goes through handleAuthError. A 401 or 403 starts a single account refresh, after
 * which each pending entry is rebuilt by dispatchRequest, which maps the tag back to the public
 * method that made it. Error code -2 leads to up to three resends through retryRequest. An entry
 * is removed when its listener gets a final success or error. The single instance comes from
 * getInstance.
 */
package com.ba.mobile.android.primo.api.pps;

import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.pps.request.FileShareRequest;
import com.ba.mobile.android.primo.api.pps.upload.FileResponse;
import com.ba.mobile.android.primo.api.pps.upload.PpsErrorResponse;
import com.ba.mobile.android.primo.api.pps.upload.TransferParamsResponse;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Class that handles sending requests to PPS server and resending in case of the authentication token expired
 */
public class PpsRequestManager {
    private static final String TAG = "";
    private static PpsRequestManager instance;

    /**
     * Calls awaiting a final result, keyed by tag URL. addRequest keeps at most one entry per URL.
     */
    private List<PpsRequest> pendingRequests = new ArrayList<>();

    static String getTag() {
        return TAG;
    }

    private PpsRequestManager() {
        PrimoApplication.getInstance().getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first callers share one instance.
     */
    public static synchronized PpsRequestManager  getInstance() {
        if (instance == null) {
            instance = new PpsRequestManager();
        }
        return instance;
    }

    /**
     * A request whose URL is already pending is not added. The first entry's listener and
     * parameters are the ones used on resend. For example, two getFileData calls for the same
     * fileId leave one entry.
     */
    private synchronized void addRequest(PpsRequest request) {
        LogManager.getInstance().logWithError(Log.INFO,TAG,"addRequest: "+request,null);
        boolean found = false;
        if(!pendingRequests.isEmpty()){
            for (PpsRequest ppsRequest :pendingRequests){
                // to prevent duplicate requests
                if(request.getUrl().equals(ppsRequest.getUrl())){
                    found = true;
                    break;
                }
            }
        }
        if(!found){
            pendingRequests.add(request);
            LogManager.getInstance().logWithError(Log.INFO,TAG,"Added request: "+request,null);
        }
    }

    /**
     * Scans from the end and removes the first entry that is null or matches the URL, then stops.
     * One call removes at most one entry. A null URL or an empty list does nothing.
     */
    private synchronized void removeRequest(String url) {
        if(!pendingRequests.isEmpty()&&url!=null) {

            for (int index = pendingRequests.size() - 1; index >= 0; index--) {
                PpsRequest request = pendingRequests.get(index);
                if (request == null || request.getUrl().equals(url)) {
                    pendingRequests.remove(index);
                    LogManager.getInstance().logWithError(Log.INFO, TAG, "Removed request: " + request, null);
                    break;
                }
            }
        }
    }
    /**
     * True while an account refresh is running. Later auth errors then wait for that refresh
     * instead of starting another.
     */
    private boolean tokenRefreshing;
    /**
     * Acts only on code -2 and on a pending entry with the same URL. With counts 0, 1 and 2 the
     * request is resent and the count becomes 1, 2 and 3. The fourth failure removes the entry and
     * returns false, so the caller reports the error. Any other code, or a URL with no entry,
     * returns false.
     */
    private boolean retryRequest(int errorCode,String url){
        // on error code -2 retry up to 3 times
        if(errorCode==-2){
            if(pendingRequests!=null&&pendingRequests.size()>0) {
                for(int index = pendingRequests.size()-1;index>=0;index--){
                    PpsRequest request = pendingRequests.get(index);
                    if (request.getUrl().equals(url)) {
                        if (request.getRetryCount() < 3) {
                            request.setRetryCount(request.getRetryCount()+1);
                            dispatchRequest(request);
                            return true;
                        }else{
                            // max number of retries exceded remove request
                            pendingRequests.remove(index);
                            return false;
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * Rebuilds a call from its stored tag and parameters by calling the public method that
     * originally created it. An entry that matches no branch, or whose parameters fail the checks,
     * is silently not resent.
     */
    private void dispatchRequest(PpsRequest request){
        PpsCallback listener = request.getListener();
        Object[] params = request.getParams();
        String url = request.getUrl();
        // This check must come before the generic file/ branch, because a file/get tag also
        // contains the file/ prefix and would otherwise be treated as a send.
        if(url.contains("https://pps.example/fileshare/file/get")) {
            if (params != null && params.length > 0 && params[0] instanceof String) {

                String file = (String) params[0];
                getFileData(file, listener);
            }
        }else if(url.contains("https://pps.example/fileshare/transferParams/")) {
            requestTransferParams(listener);
        } else if(url.contains("https://pps.example/fileshare/file/")) {
            // Expects the order sendFileData stores: fileId, recipients, file name, and size as a
            // boxed Long. sendTo is cast without a type check.
            if (params != null && params.length > 3 && params[0] instanceof String && params[2] instanceof String && params[3] instanceof Long) {
                String fileId = (String) params[0];
                ArrayList<String> sendTo = (ArrayList<String>) params[1];
                String fileName = (String) params[2];
                long fileSize = (Long) params[3];
                sendFileData(fileId, sendTo, fileName, fileSize, listener);
            }
        }

    }

    /**
     * checks if the response is an authentication error. if it is, the token is refreshed and pending requests are resent
     * @param response the raw string received
     * @param responseObject the object parsed from the raw string
     * @param error the http status code, used when no error code can be read from the response
     * @return boolean indicating if the error is authentication token exipred/not valid
     */
    private boolean handleAuthError(String response,PpsErrorResponse responseObject,int error){
        // A response object already parsed by the caller is used as given. The raw string is
        // parsed with Gson only when none was supplied, such as on HTTP errors.
        PpsErrorResponse errorResponse = responseObject;
        if(errorResponse==null&&response!=null){
            // try to parse response
            try {
                Gson gson = new Gson();
                errorResponse = gson.fromJson(response,PpsErrorResponse.class);
            }catch (Exception e){
                LogManager.getInstance().logWithError(1,TAG,"checkTokenError",e);
            }
        }
        // A code in the body takes precedence over the HTTP status. A body code of "401" counts as
        // a token error even on a successful reply. If no code can be read, status 401 or 403
        // decides. Success paths pass -1, so they depend on the body alone.
        boolean isTokenError = errorResponse!=null&& errorResponse.getCode()!=null ?(errorResponse.getCode().equals("401")||errorResponse.getCode().equals("403")):(error==403||error==401);

       if(isTokenError) {

            // While a refresh is running, a further auth error still returns true. Its request
            // stays pending and is resent when the refresh succeeds.
            if (!tokenRefreshing) {
                // start a single token refresh; pending requests are resent once it succeeds
                SuccessErrorCallback callback = new SuccessErrorCallback() {
                    @Override
                    public void onSuccess(boolean success) {
                        tokenRefreshing = false;

                        LogManager.getInstance().logEntry(Log.DEBUG,-1,getTag(),"checkTokenError - refresh token resending requests started");
                        // refresh token completed successfully resend all saved requests
                        for(PpsRequest request :pendingRequests){
                            dispatchRequest(request);
                        }
                        LogManager.getInstance().logEntry(Log.DEBUG,-1,getTag(),"checkTokenError - finished token resending requests");

                    }
                    @Override
                    public void onError(String error) {
                        tokenRefreshing = false;
                        LogManager.getInstance().logEntry(Log.DEBUG,-1,getTag(),"checkTokenError - error refreshing token");
                        // couldnt reauthenticate: the waiting requests fail with the error
                        for(PpsRequest request :new ArrayList<>(pendingRequests)){
                            removeRequest(request.getUrl());
                            request.getListener().onError(error);
                        }
                    }
                };
                // The flag is set before the refresh call, so an auth error arriving during that
                // call sees it.
                tokenRefreshing = true;
                AccountManager2.getInstance().refreshSipInfo(callback);

            }
        }
        return  isTokenError;
    }

    /**
     * GETs the transfer parameters for the logged-in user. The username comes from the account
     * response. Exceptions from building the call are sent to listener.onError.
     */
    public void requestTransferParams(final PpsCallback listener) {
        try {
            String username = AccountManager2.getInstance().getResponse().getUser().getUsername();
            // Appending the listener's string form gives each caller its own pending entry, so
            // concurrent callers are not merged by addRequest.
            final String requestTag = "https://pps.example/fileshare/transferParams/"+listener.toString();

            PpsHttpClient client = new PpsHttpClient(new ResponseCallback() {

                @Override
                public void onSuccess(String response, String extra) {
                    Gson gson = new Gson();
                    final TransferParamsResponse transferParamsResponse = gson.fromJson(response,TransferParamsResponse.class);


                    //check to  resend
                    if(!handleAuthError(response, transferParamsResponse, -1)) {
                        removeRequest(requestTag);
                        listener.onSuccess(transferParamsResponse);
                    }
                }

                @Override
                public void onError(int code,String message) {
                    // The error reaches the listener only when it is neither an auth error nor a
                    // -2 retry still within its limit.
                    if(!handleAuthError(message, null, code)&&!retryRequest(code,requestTag)){
                        removeRequest(requestTag);
                        listener.onError(message);
                    }

                }
            });
            // Method 0 is Volley's GET. The Volley tag here differs from requestTag, which only
            // keys the pending entry.
            client.sendStringRequest("https://pps.example/fileshare/transferParams/" + username, 0, "https://pps.example/fileshare/transferParams/" + username);
            // Recorded after the request is queued, so a resend can find it by requestTag.
            addRequest(new PpsRequest(requestTag, listener));
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "sendFileRequest", e.getLocalizedMessage());
            listener.onError(e.getMessage());
        }
    }

    /**
     * retrieves information for the given file id
     * @param fileId the id of the file
     * @param listener the callback to be called on complete
     */
    public void getFileData(String fileId, final PpsCallback listener) {
        try {

        // Fetches data for one file. Its pending entry stores fileId, so dispatchRequest can call
        // this method again after a token refresh or a retry.
        String username = AccountManager2.getInstance().getResponse().getUser().getUsername();
        // The file/get prefix sends this entry to the getFileData branch of dispatchRequest.
        final String requestTag = "https://pps.example/fileshare/file/get"+fileId;

        PpsHttpClient client = new PpsHttpClient(new ResponseCallback() {
            @Override
            public void onSuccess(String response, String extra) {
                Gson gson = new Gson();
                FileResponse fileResponse = gson.fromJson(response,FileResponse.class);

                if(!handleAuthError(response, fileResponse, -1)) {
                    removeRequest(requestTag);
                    listener.onSuccess(fileResponse);
                }
            }

            @Override
            public void onError(int code,String message) {
                if(!handleAuthError(message, null, code)&&!retryRequest(code,requestTag)){
                    removeRequest(requestTag);
                    listener.onError(message);
                }

            }
        });

        // The request URL is the file path followed directly by fileId and then the username.
        client.sendStringRequest("https://pps.example/fileshare/file/" + fileId+"" +username,0,"https://pps.example/fileshare/file/" + username);
            addRequest(new PpsRequest(requestTag, listener, fileId));
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getFileData", e.getLocalizedMessage());
            listener.onError(e.getMessage());
        }
    }

    /**
     * sends the file to the given list
     * @param fileId the file id to send
     * @param sendTo the list of users to send the file to
     * @param listener the callback to be called on complete
     */
    public void sendFileData(String fileId, ArrayList<String> sendTo, String fileName, long fileSize, final PpsCallback listener) {
        // These lookups are outside the try block. A failure here reaches the caller rather than
        // listener.onError.
        String username = AccountManager2.getInstance().getResponse().getUser().getUsername();
        FileShareRequest request = new FileShareRequest();
        request.setFileId(fileId);
        request.setSender(username);
        request.setRecipient(sendTo);
        request.setFileName(fileName);
        request.setFileSize(fileSize);
        // Keyed by fileId, so a second send of the same file while the first is pending is sent
        // but not recorded.
        final String requestTag = "https://pps.example/fileshare/file/"+fileId;
        try {
            PpsHttpClient client = new PpsHttpClient(new ResponseCallback() {

                @Override
                public void onSuccess(String response, String extra) {
                    Gson gson = new Gson();
                    FileResponse fileResponse = gson.fromJson(response,FileResponse.class);

                    if(!handleAuthError(response,fileResponse,-1)) {
                        removeRequest(requestTag);
                        listener.onSuccess(fileResponse);
                    }
                }

                @Override
                public void onError(int code,String message) {
                    if(!handleAuthError(message, null, code)&&!retryRequest(code,requestTag) ){
                        removeRequest(requestTag);
                        listener.onError(message);
                    }

                }
            });

            // The FileShareRequest is serialized with Gson and converted to a JSONObject so it can
            // be POSTed as the JSON body.
            client.sendJsonRequest("https://pps.example/fileshare/file/", new JSONObject(new Gson().toJson(request)), "https://pps.example/fileshare/file/" + username);
            // Parameter order must match the index checks in dispatchRequest. fileSize is boxed to
            // Long here.
            addRequest(new PpsRequest(requestTag, listener, fileId, sendTo, fileName, fileSize));
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "sendFileData", e.getLocalizedMessage());
            listener.onError(e.getMessage());
        }
    }
}
