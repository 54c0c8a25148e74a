package com.main;

import android.view.MotionEvent;
import android.view.View;

class PerformClickTouchListener implements View.OnTouchListener {
    final CircumstanciesGenerals generals;
    final d.f.i.c_2 touchHandler;

    PerformClickTouchListener(CircumstanciesGenerals circumstanciesGenerals, d.f.i.c_2 detector) {
        generals = circumstanciesGenerals;
        touchHandler = detector;
    }

    /**
     * Calls performClick before forwarding, so click handling fires on every touch event, moves
     * included.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        v.performClick();
        touchHandler.a(event);
        return false;
    }
}
