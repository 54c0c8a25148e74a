/*
 * Touch listener for CircumstanciesLocals that feeds each event to the gesture detector. It
 * returns false, so the view's own touch handling still receives the event.
 */
package com.main;

import android.view.MotionEvent;
import android.view.View;
import androidx.core.view.GestureDetectorCompat;

class LocalsTouchListener implements View.OnTouchListener {
    final CircumstanciesLocals locals;
    final GestureDetectorCompat touchHandler;

    LocalsTouchListener(CircumstanciesLocals circumstanciesLocals, GestureDetectorCompat detector) {
        locals = circumstanciesLocals;
        touchHandler = detector;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        touchHandler.onTouchEvent(event);
        return false;
    }
}
