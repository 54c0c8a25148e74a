package com.main;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GeneralsGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final CircumstanciesGenerals generals;

    public GeneralsGestureListener(CircumstanciesGenerals circumstanciesGenerals) {
        generals = circumstanciesGenerals;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // If the user swipes her finger vertically more than 100 pixels,
        // it will not be treated as a sliding horizontally.
        try {
            // Ignores flings that move more than 100 px vertically, and ignores all flings while
            // eclipseIndex is -1. A step needs over 150 px horizontally and over 40 px/s; for
            // example, 200 px at 60 px/s moves one eclipse.
            if (Math.abs(e1.getY() - e2.getY()) > 100 || CircumstanciesGenerals.eclipseIndex == -1) {
                return false;
            }
            // Right to left swipe:
            if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 40) {
                generals.nextEclipse();
            } else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 40) { // Left to right swipe:
                generals.previousEclipse();
            }
            // The fling is consumed even when neither direction threshold is met.
            return true;
        } catch (final Exception ignore) {
        }
        // Any exception while stepping makes the fling unconsumed.
        return false;
    }
}
