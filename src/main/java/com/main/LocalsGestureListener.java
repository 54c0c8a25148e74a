package com.main;

import android.view.GestureDetector;
import android.view.MotionEvent;

class LocalsGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final CircumstanciesLocals locals;

    public LocalsGestureListener(CircumstanciesLocals circumstanciesLocals) {
        locals = circumstanciesLocals;
    }

    /**
     * Same rules as GeneralsGestureListener, but the speed must exceed 50 px/s and exceptions are
     * not caught here.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // If the user swipes her finger vertically more than 100 pixels,
        // it will not be treated as a sliding horizontally.
        if (Math.abs(e1.getY() - e2.getY()) > 100 || locals.eclipseIndex == -1) {
            return false;
        }
        // Right to left swipe:
        if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 50) {
            locals.showNextEclipse();
        } else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 50) { // Left to right swipe:
            locals.showPreviousEclipse();
        }
        // Consumed even when neither direction threshold was met.
        return true;
    }
}
