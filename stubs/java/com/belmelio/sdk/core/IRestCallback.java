// Stand-in for the belmelio SDK core's REST result callback (AIDL-style interface with a Stub base).
package com.belmelio.sdk.core;

public interface IRestCallback {

    void onRestResult(String result);

    void onRestError(String error);

    abstract class RestCallbackStub implements IRestCallback {
    }
}
