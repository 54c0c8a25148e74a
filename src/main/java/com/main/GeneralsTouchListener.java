package com.main;

import android.view.MotionEvent;
import android.view.View;

class GeneralsTouchListener implements View.OnTouchListener {
    final CircumstanciesGenerals generals;
    final d.f.i.c_2 touchHandler;

    GeneralsTouchListener(CircumstanciesGenerals circumstanciesGenerals, d.f.i.c_2 detector) {
        generals = circumstanciesGenerals;
        touchHandler = detector;
    }

    /**
     * Forwards every event to touchHandler and returns false, so the view's own touch handling
     * still runs.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        touchHandler.a(event);
        return false;
    }
}
