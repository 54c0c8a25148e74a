package com.main;

import android.view.MotionEvent;
import android.view.View;

class LocalsTouchListener implements View.OnTouchListener {
    final CircumstanciesLocals locals;
    final d.f.i.c_2 touchHandler;

    LocalsTouchListener(CircumstanciesLocals circumstanciesLocals, d.f.i.c_2 detector) {
        locals = circumstanciesLocals;
        touchHandler = detector;
    }

    /**
     * Forwards every event to touchHandler and returns false, leaving the view's own handling in
     * place.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        touchHandler.a(event);
        return false;
    }
}
