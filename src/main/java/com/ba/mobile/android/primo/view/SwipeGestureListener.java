/*
 * Turns touches on a view into four swipe callbacks for subclasses. onTouch hands each event to a
 * GestureDetector whose SwipeDetector accepts the down event. On a fling, SwipeDetector picks the
 * dominant axis and its direction, then calls the matching abstract hook. Only the horizontal
 * hooks receive the start and end events.
 */
package com.ba.mobile.android.primo.view;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ba.mobile.android.primo.account.LogManager;

public abstract class SwipeGestureListener implements View.OnTouchListener {
    private final static String LOG_TAG = "b";
    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context baseContext){
        gestureDetector = new GestureDetector(baseContext, new SwipeDetector());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's return value is passed back, so accepting the down event keeps the rest
        // of the gesture coming to this listener.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeUp();
    public abstract void onSwipeRight(MotionEvent e1, MotionEvent e2);
    public abstract void onSwipeDown();
    public abstract void onSwipeLeft(MotionEvent e1, MotionEvent e2);



    private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both thresholds are in the pixel and pixels-per-second units that GestureDetector
         * reports. A fling must exceed both on its dominant axis to count.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Example: diffX -150, diffY 40 and velocityX -800 make a horizontal fling past
                // both thresholds, so onSwipeLeft is called. Equal distances count as vertical.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffX > 0) {
                            onSwipeRight(e1, e2);
                        } else {
                            onSwipeLeft(e1, e2);
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                // Reached even when no threshold is met, so the fling is still reported as
                // handled. Only an exception, including one thrown by a subclass hook, yields
                // false.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
                LogManager.getInstance().logWithError(Log.DEBUG, LOG_TAG, "onFling", exception);
            }
            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
