/*
 * Shared Robolectric helpers that the screen tests chain together. await pumps the main looper
 * until a condition holds. startIntro builds the first screen and waits until its loading task has
 * shown the button table. next takes the intent a screen last started and builds the matching
 * activity, so a click in one screen leads to the following screen.
 */
package com.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/** Test helpers: start the app as the launcher does and follow the screens it opens. */
public class Jobs {
  /** Runs the main looper until cond holds (background tasks post their results there). */
  public static void await(BooleanSupplier cond) {
    // A 60-second wall-clock limit, so the loop fails with "timed out" instead of hanging.
    long end = System.currentTimeMillis() + 60000;
    while (!cond.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling runs the results already posted; the short sleep between checks gives background
      // threads time to progress.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Intro, with its loading task (settings, strings, stars, Earth, database) finished. Each test has
   * fresh files while static fields outlive it: a null helper makes Intro load as in a new process.
   */
  public static Intro startIntro() {
    AppState.databaseHelper = null;
    Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
    // The button table becomes visible only once loading is done, so its visibility is the
    // condition waited for.
    await(() -> intro.findViewById(calcEclipsi2.src.R.id.taulaButons).getVisibility() == View.VISIBLE);
    return intro;
  }

  /** The screen that from started last, built and set up as Android would. */
  public static <T extends Activity> T next(Activity from, Class<T> screen) {
    // getNextStartedActivity removes the intent, so each started screen can be taken only once.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("no screen started", intent);
    // The started class name is the failure message, so a wrong screen is named in the report.
    assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
    return Robolectric.buildActivity(screen, intent).setup().get();
  }
}
