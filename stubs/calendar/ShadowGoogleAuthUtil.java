/*
 * STAND-IN, not Google's code: a Robolectric shadow of GoogleAuthUtil.requestGoogleAccountsAccess
 * (play-services-auth-base), the Google Play services sign-in call that Calendari's
 * CalendarSignInThread makes before it reads the device's accounts. There is no Play services on the
 * JVM where the tests and the start run, so the call grants the access at once, as it does on a
 * device where the user has allowed it, or throws what a test sets in failure (as a device does with no
 * network). Registered in src/test/resources/robolectric.properties.
 */
package calendar;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    public static Exception failure;

    @Implementation
    protected static Boolean requestGoogleAccountsAccess(Context context) throws Exception {
        if (failure != null) throw failure;
        return Boolean.TRUE;
    }
}
