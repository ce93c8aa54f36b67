package com.ba.mobile.android.primo.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.StartupHelper;

/**
 * Runs the start up helper on a background thread after preparing a looper for it
 */
public class PhoneBookLoader extends AsyncTask<String, Void, String>{

    //tag
    private static final String TAG = "b";

    //the activity
    private Activity activity;

    /**
     * sets activity
     * @param activity the calling activity
     */
    public PhoneBookLoader(Activity activity) {
        //init internal fields
        this.activity = activity;
    }

    /**
     * Runs on a background thread
     * @param params task parameters
     * @return always null
     */
    @Override
    protected String doInBackground(String... params) {
        return loadPhoneBook(params);
    }

    /**
     * Method that needs to be run on background thread
     * @param params task parameters
     * @return always null
     */
    protected String loadPhoneBook(String... params) {
        // AsyncTask threads are reused, and Looper.prepare throws if the thread already has a
        // looper. The exception is only logged, and start still runs.
        try {
            //get looper
            Looper.prepare();
        } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(Log.DEBUG, -1, TAG, "PhoneBookLoader", e);
        }

        //do this
        StartupHelper.getInstance().start(activity);
        // This always returns null, whether or not the looper was prepared.
        return null;
    }
}
