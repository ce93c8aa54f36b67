// Stand-in for the belmelio SDK core's update-check callback (AIDL-style interface with a Stub base).
package com.belmelio.sdk.core;

public interface IUpdateCallback {

    void onUpdateReceived(int remoteVersion, String url);

    void onUpdateFailed(String message);

    abstract class UpdateCallbackStub implements IUpdateCallback {
    }
}
