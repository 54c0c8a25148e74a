/*
 * Drives the Countdown screen under Robolectric and checks its counts against published contact
 * times. Each countdown is opened from a real local-circumstances screen through its alarms
 * button. The main looper's clock is then advanced, and each row's count text is parsed back to
 * seconds and compared with the expected value. The static fields opened and screens are shared
 * between open() and the tests, and they rely on start() having reset the settings first. At the
 * end every collected controller is destroyed, so the test can check that no ticking task is left
 * queued on the main looper.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import calcEclipsi2.src.R;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The countdown to each contact at the observer's place, opened from the local circumstances. A count
 * starts from the wall clock (Calendar) when the table is built and then ticks with SystemClock.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
  /**
   * Rows are the children of the tab2 table in order, so row i is the i-th contact; the cell is
   * then found by its id inside that row.
   */
  static TextView cell(Countdown screen, int row, int id) {
    return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tab2)).getChildAt(row)).findViewById(id);
  }

  /** The count of a row in seconds, negative once the contact has passed. */
  static long count(Countdown screen, int row) {
    String text = cell(screen, row, R.id.textCountdown).getText().toString();
    // Group 1 keeps the sign and group 2 the optional days; for example "-1d 2h 3m 4s" gives 86400
    // + 7200 + 180 + 4 = 93784 s, returned as -93784.
    Matcher m = Pattern.compile("(-?)(?:(\\d+)d )?\\s*(\\d+)h (\\d+)m (\\d+)s").matcher(text);
    // A text that does not match fails here, with the text as the message, before any parseLong
    // can throw.
    assertTrue(text, m.matches());
    long s = (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 86400) + Long.parseLong(m.group(3)) * 3600
        + Long.parseLong(m.group(4)) * 60 + Long.parseLong(m.group(5));
    return m.group(1).isEmpty() ? s : -s;
  }

  /** When the last countdown opened (epoch ms), and the countdowns opened. */
  static long opened;
  /**
   * Every controller that open() builds is kept here so a test can destroy them all; start()
   * empties it.
   */
  static List<ActivityController<Countdown>> screens = new ArrayList<>();

  /** The countdown of the event of day jd at Chicago, opened from its local circumstances (which then stop). */
  static Countdown open(String jd) {
    CircumstanciesLocals locals = LocalCircumstancesTest.open(jd, LocalCircumstancesTest.CHICAGO);
    locals.findViewById(R.id.buttonAlarmes).performClick();
    // The local-circumstances screen is stopped once it has started the countdown, so only the
    // countdown's own tasks stay on the looper.
    LocalCircumstancesTest.shown.pause().stop();
    // Taken just before the countdown is set up, so it stands for the wall-clock instant the table
    // counts from; the tests then add each looper advance to it.
    opened = System.currentTimeMillis();
    // The intent the alarms button started is consumed here and turned into a fully set-up
    // Countdown.
    screens.add(Robolectric.buildActivity(Countdown.class, shadowOf(locals).getNextStartedActivity()).setup());
    return screens.get(screens.size() - 1).get();
  }

  @Before
  public void start() throws Exception {
    // Reuses LocalCircumstancesTest's setup: fresh process state, the time zone server and default
    // settings, all of which open() depends on.
    new LocalCircumstancesTest().start();
    screens.clear();
  }

  @After
  public void restore() {
    new LocalCircumstancesTest().restore();
  }

  @Test
  public void countsFollowTheClockAndTheFix() throws Exception {
    // 2022-11-08 from Chicago (published: P1 08:02:17 UT, U1 09:09:12, U2 10:16:39, maximum 10:59:11, U3 11:41:35,
    // moonset 12:40 (upper limb, refraction; the screen takes the centre on the true horizon))
    Settings.trackerEnabled = true;
    // With the permission granted, GPS mode takes in the simulated location further down.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    Countdown screen = open("2459891");
    long now = opened;
    String[] titles = {"Start of the eclipse", "Start of the partial phase", "Start of totality", "Maximum", "End of totality", "Moonset, eclipse under way"};
    String[] contacts = {"08:02:17", "09:09:12", "10:16:39", "10:59:11", "11:41:35", "12:40:00"};
    // Six rows: the five contacts before moonset, plus the moonset row.
    assertEquals(6, ((ViewGroup) screen.findViewById(R.id.tab2)).getChildCount());
    // two clock times: a second after the start, and an hour and a half later; passed contacts count up, in red
    for (long later : new long[] {1000, Duration.ofMinutes(90).toMillis()}) {
      // idleFor moves the looper clock the countdown ticks with; now is moved by the same amount,
      // so the expected counts stay in step.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(later));
      now += later;
      for (int i = 0; i < 6; i++) {
        assertEquals(titles[i], cell(screen, i, R.id.textContacte).getText().toString());
        long contact = Instant.parse("2022-11-08T" + contacts[i] + "Z").toEpochMilli();
        // The expected value is (contact − now) / 1000 s, negative once a contact has passed; the
        // moonset row is allowed 300 s and the others 15 s.
        assertEquals(titles[i], (contact - now) / 1000.0, count(screen, i), i == 5 ? 300 : 15);
        assertEquals(Color.RED, cell(screen, i, R.id.textCountdown).getCurrentTextColor());
      }
    }
    // a fix in Barcelona, where the Moon has set before the eclipse: no contact is left
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(41.38879);
    fix.setLongitude(2.15899);
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    // The simulated location reaches the screen only through the looper, so the table is read
    // after idling.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, ((ViewGroup) screen.findViewById(R.id.tab2)).getChildCount());
    assertEquals("Not visible from this place", ((TextView) screen.findViewById(R.id.TextTipus)).getText().toString());

    // 2029-06-26, still to come: the Moon rises eclipsed, and the counts go down, in green
    new LocalCircumstancesTest().restore();
    Countdown future = open("2462313");
    assertEquals("Moonrise, eclipse under way", cell(future, 0, R.id.textContacte).getText().toString());
    long first = count(future, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
    // After 90 minutes the count has dropped by 5400 s, allowed one second for rounding.
    assertEquals(first - 90 * 60, count(future, 0), 1);
    assertEquals(Color.GREEN, cell(future, 0, R.id.textCountdown).getCurrentTextColor());
    // closed, the countdowns leave no timer running (each rebuild of the table started a set)
    for (ActivityController<Countdown> countdown : screens) countdown.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    // A zero next scheduled time means nothing is left queued on the main looper once all screens
    // are destroyed.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void gpsModeWithoutLocationPermissionCountsFromThePlace() {
    Settings.trackerEnabled = true; // no location permission granted
    Countdown screen = open("2459891");
    assertEquals(6, ((ViewGroup) screen.findViewById(R.id.tab2)).getChildCount());
    assertEquals("Start of the eclipse", cell(screen, 0, R.id.textContacte).getText().toString());
    assertTrue(((TextView) screen.findViewById(R.id.TextData)).getText().toString().endsWith("8 November 2022"));
    screens.get(0).pause().stop().destroy();
  }
}
