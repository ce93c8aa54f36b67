// Stand-in for the Kiip rewards SDK (me.kiip.sdk.Kiip); not reached, so sessions and moments finish without a reward.
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class Kiip {

    public interface Callback {
        void onFailed(Kiip kiip, Exception exception);

        void onFinished(Kiip kiip, Poptart poptart);
    }

    private static Kiip sInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String userId;
    private boolean testMode;

    private Kiip(Application application, String appKey, String appSecret) {
    }

    public static synchronized Kiip init(Application application, String appKey, String appSecret) {
        sInstance = new Kiip(application, appKey, appSecret);
        return sInstance;
    }

    public static synchronized Kiip getInstance() {
        return sInstance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    private void finish(final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // onFailed is never called here, whereas Kiip reports a failed request through it.
                if (callback != null) callback.onFinished(Kiip.this, null);
            }
        });
    }

    public void startSession(Callback callback) {
        finish(callback);
    }

    public void endSession(Callback callback) {
        finish(callback);
    }

    public void saveMoment(String momentId, Callback callback) {
        finish(callback);
    }
}
