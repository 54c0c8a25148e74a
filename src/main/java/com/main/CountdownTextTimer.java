/*
 * Drives a TextView from a CountDownTimer: each tick writes a duration formatted by
 * Countdown.formatDuration, and when the timer finishes the text turns red. The two final times
 * given at construction decide whether the shown value counts down or runs negative.
 */
package com.main;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

class CountdownTextTimer extends CountDownTimer {

    final Countdown countdown;

    final long finalTPlusTime;

    final long finalTLessTime;

    final TextView timeView;

    /**
     * Extra milliseconds taken off the shown value in the negative branch; it grows by 2000 on
     * every tick.
     */
    long tPlusAcc = 0;

    CountdownTextTimer(Countdown countdown, long millisInFuture, long countDownInterval, long finalTPlusTime, long finalTLessTime, TextView timeView) {
        super(millisInFuture, countDownInterval);
        this.countdown = countdown;
        this.finalTPlusTime = finalTPlusTime;
        this.finalTLessTime = finalTLessTime;
        this.timeView = timeView;
    }

    public void onFinish() {
        timeView.setTextColor(Color.RED);
    }

    public void onTick(long millisUntilFinished) {
        // Negative branch example: with 5000 ms left and tPlusAcc 0 the text is
        // formatDuration(-5000); tPlusAcc then becomes 2000, so a later tick with 4000 ms left
        // shows -6000.
        if (finalTPlusTime < finalTLessTime) {
            timeView.setText(Countdown.formatDuration(-millisUntilFinished - tPlusAcc));
            tPlusAcc = tPlusAcc + 2000;
        } else {
            timeView.setText(Countdown.formatDuration(millisUntilFinished));
        }
    }
}
