/*
 * Touch listener that passes every event to the given gesture detector, which recognises the
 * gestures. It returns false, so the event is not reported as consumed and the view can still
 * handle it.
 */
package com.main;

import android.view.MotionEvent;
import android.view.View;
import androidx.core.view.GestureDetectorCompat;

class GeneralsTouchListener implements View.OnTouchListener {
    final CircumstanciesGenerals generals;
    final GestureDetectorCompat touchHandler;

    GeneralsTouchListener(CircumstanciesGenerals circumstanciesGenerals, GestureDetectorCompat detector) {
        generals = circumstanciesGenerals;
        touchHandler = detector;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        touchHandler.onTouchEvent(event);
        return false;
    }
}
