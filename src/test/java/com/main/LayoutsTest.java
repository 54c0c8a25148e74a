/*
 * Inflates every layout file into a map keyed by name and gathers the ids that menu files declare.
 * It then scans each Java source of the main tree with LOOKUP and checks every looked-up id
 * against the layouts that source names. type() turns a cast's simple name into a class, so each
 * found view can be checked with isInstance. All problems go into one list and are reported in a
 * single assertion, so one run shows every mismatch.
 */
package com.main;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import calcEclipsi2.src.R;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout inflates, and each id the code looks up (findViewById) is in one of the layouts its
 * file names (any layout when it names none) and, wherever those layouts hold it, of the type the
 * code casts it to (menu items aside). The pairs come from the sources themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
  /**
   * Group 1 is an optional cast before the lookup and group 2 the id name; for example
   * "((TextView) a.findViewById(R.id.x))" gives TextView and x. The receiver is optional, so bare
   * findViewById calls match too.
   */
  static final Pattern LOOKUP = Pattern.compile("(?:\\(\\s*([\\w.]+)\\s*\\)\\s*\\(?\\s*)?(?:[\\w.()]+?\\s*\\.\\s*)?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

  @Test public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
    // A themed context, so that theme attributes used in the layouts resolve during inflation.
    Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    Map<String, View> roots = new HashMap<>();
    List<String> errors = new ArrayList<>();
    for (File f : new File("src/main/res/layout").listFiles()) {
      String name = f.getName().replace(".xml", "");
      try {
        // The layout's resource id is read by reflection from R.layout using the file name; a
        // layout that fails is recorded as an error and left out of roots.
        roots.put(name, LayoutInflater.from(ctx).inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(ctx), false));
      } catch (Exception e) {
        errors.add(name + ": " + e);
      }
    }
    // ids of menu items (the action bar's views), not of layouts
    String menus = "";
    // All menu files are joined into one string, so a plain substring search can tell menu ids
    // apart.
    for (File f : new File("src/main/res/menu").listFiles()) menus += new String(Files.readAllBytes(f.toPath()));
    List<File> files = new ArrayList<>();
    collect(new File("src/main/java"), files);
    for (File file : files) {
      String src = new String(Files.readAllBytes(file.toPath()));
      Set<String> layouts = new HashSet<>();
      for (Matcher m = Pattern.compile("R\\.layout\\.(\\w+)").matcher(src); m.find(); ) layouts.add(m.group(1));
      // A file that names no layout is checked against every inflated layout.
      if (layouts.isEmpty()) layouts = roots.keySet();
      for (Matcher m = LOOKUP.matcher(src); m.find(); ) {
        // The closing quote after the name stops a shorter id from matching the start of a longer
        // menu id.
        if (menus.contains("@+id/" + m.group(2) + "\"")) continue;
        int id = R.id.class.getField(m.group(2)).getInt(null);
        // Without a cast, any view passes as a View, so only the id's presence is checked.
        Class<?> type = m.group(1) == null ? View.class : type(m.group(1), file, src);
        boolean held = false;
        for (String layout : layouts) {
          // Layouts that failed to inflate have no root and are skipped here.
          View v = roots.get(layout) == null ? null : roots.get(layout).findViewById(id);
          if (v == null) continue;
          held = true;
          if (!type.isInstance(v)) errors.add(layout + "/" + m.group(2) + " is " + v.getClass().getSimpleName() + ", " + file.getName() + " casts it to " + type.getSimpleName());
        }
        // An id that none of the candidate layouts holds is reported even though no type check ran
        // for it.
        if (!held) errors.add(file.getName() + " looks up " + m.group(2) + ", which none of " + layouts + " holds");
      }
    }
    assertTrue(String.join("\n", errors), errors.isEmpty());
  }

  static void collect(File dir, List<File> out) {
    for (File f : dir.listFiles())
      if (f.isDirectory()) collect(f, out);
      else if (f.getName().endsWith(".java")) out.add(f);
  }

  /** The class a cast names: an Android widget or view, or a class of the file's imports or package. */
  static Class<?> type(String name, File file, String src) throws ClassNotFoundException {
    Matcher imp = Pattern.compile("import ([\\w.]+\\." + Pattern.quote(name) + ");").matcher(src);
    // Turns the file's directory into a package name; for example src/main/java/com/main becomes
    // com.main.
    String pkg = file.getParentFile().getPath().replace("src/main/java/", "").replace('/', '.');
    // Candidates are tried in order: the imported class, or else the name as written, then
    // android.widget, android.view, android.webkit and finally the file's own package; the first
    // one that loads is returned.
    for (String candidate : new String[] {imp.find() ? imp.group(1) : name, "android.widget." + name, "android.view." + name, "android.webkit." + name, pkg + "." + name})
      try {
        return Class.forName(candidate);
      } catch (ClassNotFoundException e) {
        // next candidate
      }
    throw new ClassNotFoundException(name + " in " + file);
  }
}
