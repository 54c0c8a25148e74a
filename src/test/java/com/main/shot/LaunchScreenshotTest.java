/*
 * Launches the app's launcher activity under Robolectric with native graphics on a fixed 360×640
 * dp xhdpi screen, waits until its button table is visible, draws the window's decor view into a
 * bitmap and writes it as a PNG. It runs under JUnit or from main; main first sets the output path
 * and a Robolectric property, starts the time-zone server and then runs the class, exiting with 0
 * only if the test passed. The output path comes from the shot.out system property and defaults to
 * target/screenshot.png.
 */
package com.main.shot;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import com.main.Jobs;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app's launcher activity as the home screen would and saves its window as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreenshotTest {
  /** A plain-Java start: java -cp ... com.main.shot.LaunchScreenshotTest [out.png] */
  public static void main(String[] args) throws Exception {
    // The optional first argument becomes shot.out, which the test reads when it opens the output
    // file.
    if (args.length > 0) System.setProperty("shot.out", args[0]);
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    timezone.TimeZoneServer.start(); // the time-zone stand-in (stubs/timezone), for the place screens
    System.exit(JUnitCore.runClasses(LaunchScreenshotTest.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void launchLauncherActivityAndScreenshot() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    calendar.StandInCalendarProvider.install().account("user@example.com", "Eclipses"); // the device's calendar (stubs/calendar)
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
    // Resolves the launcher intent for this package and takes the first match; get(0) throws when
    // no launcher activity is declared.
    ResolveInfo ri = ctx.getPackageManager().queryIntentActivities(launch, 0).get(0);
    Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
    // setClassName pins the intent to the resolved activity; setup() takes it through create,
    // start, resume and visible.
    Activity a = Robolectric.buildActivity(cls, launch.setClassName(ctx, ri.activityInfo.name)).setup().get();
    // lets the loading finish: Intro shows its buttons once the database is open
    Jobs.await(() -> a.findViewById(calcEclipsi2.src.R.id.taulaButons).getVisibility() == View.VISIBLE);

    View root = a.getWindow().getDecorView();
    // createBitmap throws for a zero width or height, so the decor view must already have been
    // laid out by this point.
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    File out = new File(System.getProperty("shot.out", "target/screenshot.png"));
    try (FileOutputStream os = new FileOutputStream(out)) {
      // compress returns false when encoding fails; PNG is lossless, so the quality of 100 has no
      // effect.
      assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
    }
    System.out.println("launched " + cls.getName() + ", wrote " + out.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
  }
}
