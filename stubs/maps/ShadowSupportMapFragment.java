/*
 * STAND-IN, not Google's code: a Robolectric shadow of SupportMapFragment.getMapAsync. Without
 * Google Play services the real call never answers; this one hands the callback, on the main
 * looper as the real one does, a GoogleMap backed by StandInMap, started from the camera and map
 * type of the GoogleMapOptions the fragment was made with. Registered for every test and for the
 * start in src/test/resources/robolectric.properties.
 */
package maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    @RealObject
    private SupportMapFragment fragment;

    private StandInMap standIn;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (standIn == null) {
            Bundle args = fragment.getArguments();
            GoogleMapOptions options = args == null ? null : (GoogleMapOptions) args.getParcelable("MapOptions");
            // Only the camera and map type are taken from the options; other GoogleMapOptions
            // settings, such as the UI controls, are ignored, unlike in the real fragment.
            standIn = options == null ? new StandInMap(null, 1) : new StandInMap(options.getCamera(), options.getMapType());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(standIn.map));
    }
}
