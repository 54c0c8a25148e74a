/*
 * Shadows Toast.makeText in every Robolectric test, turning null text into an empty string before
 * Robolectric's own makeText sees it.
 */
package com.main;

import android.content.Context;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test-only, for every test (robolectric.properties): the app's help toasts put a custom view on a toast made
 * with null text, which a device takes and Robolectric's Toast.makeText refuses; here null text is made empty.
 */
@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {
  @Implementation protected static Toast makeText(Context context, CharSequence text, int duration) {
    // Only null is replaced; any other text, the empty string included, passes through unchanged.
    return ShadowToast.makeText(context, text == null ? "" : text, duration);
  }
}
