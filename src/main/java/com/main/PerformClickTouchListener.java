/*
 * Touch listener that calls performClick on the view for every touch event it receives, moves and
 * lifts included. It then forwards the event to the gesture detector and returns false, so the
 * view keeps handling the touch.
 */
package com.main;

import android.view.MotionEvent;
import android.view.View;
import androidx.core.view.GestureDetectorCompat;

class PerformClickTouchListener implements View.OnTouchListener {
    final CircumstanciesGenerals generals;
    final GestureDetectorCompat touchHandler;

    PerformClickTouchListener(CircumstanciesGenerals circumstanciesGenerals, GestureDetectorCompat detector) {
        generals = circumstanciesGenerals;
        touchHandler = detector;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        v.performClick();
        touchHandler.onTouchEvent(event);
        return false;
    }
}
