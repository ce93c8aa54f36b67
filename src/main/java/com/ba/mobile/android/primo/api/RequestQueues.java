/*
 * Process-wide holder for up to five Volley request queues, each built lazily from the application
 * context the first time it is asked for. Callers take the shared instance from getInstance and
 * add requests through add, which tags each request and routes it to a queue by number. Any number
 * other than 2 to 5 maps to queue 1. flushTask wraps a restart of queue 1 as a Runnable.
 */
package com.ba.mobile.android.primo.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ba.mobile.android.primo.PrimoApplication;

public class RequestQueues {
    private static RequestQueues instance;

    private RequestQueue defaultQueue;
    private RequestQueue queueTwo, queueThree, queueFour, queueFive;

    /**
     * Tag given to any request added with a null or empty tag, so a Volley cancelAll with this tag
     * reaches all of those requests.
     */
    public static final String TAG = "b";

    private RequestQueues() {
    }

    public static synchronized RequestQueues getInstance() {
        if (instance == null) {
            instance = new RequestQueues();
        }

        return instance;
    }

    /**
     * Returns the queue for queue_num, creating it on first use; for example 7, 0 or -1 take the
     * default branch and share queue 1 with case 1.
     */
    public RequestQueue getQueue(int queue_num) {
        switch(queue_num) {
            case 1:
                if(defaultQueue == null) {
                    defaultQueue = Volley.newRequestQueue(PrimoApplication
                            .getInstance().getApplicationContext());
                }
                return defaultQueue;

            case 2:
                if(queueTwo == null) {
                    queueTwo = Volley.newRequestQueue(PrimoApplication
                            .getInstance().getApplicationContext());
                }
                return queueTwo;
            case 3:
                if(queueThree == null) {
                    queueThree = Volley.newRequestQueue(PrimoApplication
                            .getInstance().getApplicationContext());
                }
                return queueThree;
            case 4:
                if(queueFour == null) {
                    queueFour = Volley.newRequestQueue(PrimoApplication
                            .getInstance().getApplicationContext());
                }
                return queueFour;
            case 5:
                if(queueFive == null) {
                    queueFive = Volley.newRequestQueue(PrimoApplication
                            .getInstance().getApplicationContext());
                }
                return queueFive;

            default:
                if(defaultQueue == null) {
                    defaultQueue = Volley.newRequestQueue(PrimoApplication
                            .getInstance().getApplicationContext());
                }
                return defaultQueue;
        }
    }

    /**
     * Adds the specified request to the queue with the given number, if tag is
     * specified then it is used else Default TAG is used.
     */
    public <T> void add(Request<T> req, String tag, int queue_num) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getQueue(queue_num).add(req);

    }

    public final Runnable flushTask = new Runnable() {
        public void run() {
            flush();
        }
    };

    private void flush() {

        // RequestQueue.start stops any running dispatchers before starting new ones, so this
        // restarts queue 1, creating it first if it was never used.
        getQueue(1).start();
    }

}
