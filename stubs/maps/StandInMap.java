/*
 * STAND-IN, not Google's code: a plain replacement for the map renderer of Google Play services,
 * which does not exist on the JVM where the tests and the start run (Robolectric). It stands behind
 * the real play-services-maps 19.0.0 client classes: GoogleMap(IGoogleMapDelegate) gets a
 * java.lang.reflect.Proxy delegate that keeps the camera and the map type and records every marker,
 * polyline, polygon and circle the app adds (with the options it gave) and whether it was removed.
 * Nothing is drawn. Listeners the app registers are kept and can be fired (camera idle, map click,
 * long press, marker click, info-window click); showing a marker's info window asks the app's InfoWindowAdapter for its view,
 * as the renderer does. The element delegates answer the calls of the 19.0.0 client classes by their
 * (obfuscated) method names, listed in ELEMENT_CALLS.
 */
package maps;

import android.os.IInterface;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInMap implements InvocationHandler {

    /** The map handed to the app most recently. */
    public static StandInMap last;

    /** One thing the app put on the map. */
    public final class Drawn {
        public final String kind;
        /** The MarkerOptions, PolylineOptions, PolygonOptions or CircleOptions the app passed. */
        public final Object options;
        public LatLng position;
        public boolean removed;
        public boolean infoWindowShown;
        /** The view the app's InfoWindowAdapter gave when the info window was last shown. */
        public View infoWindow;
        final IInterface delegate;

        Drawn(String kind, Object options, Class<?> type) {
            this.kind = kind;
            this.options = options;
            delegate = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this::answer);
        }

        private Object answer(Object proxy, Method m, Object[] args) {
            String call = ELEMENT_CALLS.get(kind + "." + m.getName());
            if (call != null) {
                switch (call) {
                    case "getPosition": return position;
                    case "setPosition": position = (LatLng) args[0]; return null;
                    case "remove": removed = true; return null;
                    case "hideInfoWindow": infoWindowShown = false; return null;
                    case "isInfoWindowShown": return infoWindowShown;
                    case "showInfoWindow": infoWindowShown = true; showInfoWindow(this); return null;
                    case "getRadius": return ((CircleOptions) options).getRadius();
                    case "getPoints": return options instanceof PolylineOptions ? ((PolylineOptions) options).getPoints() : ((PolygonOptions) options).getPoints();
                    default: break;
                }
            }
            // With no adapter set, the info window is not built here and infoWindow keeps its old
            // value, whereas the real map shows a default window with the marker's title and
            // snippet.
            if (m.getName().equals("asBinder")) return null;
            // equals(other delegate) and hashCode of the wrappers
            if (args != null && args.length == 1 && args[0] instanceof IInterface && m.getReturnType() == boolean.class) return args[0] == proxy;
            // Every int call answers the identity hash, so a circle's stroke or fill colour read
            // back is not the one the app set, as it would be on the real map.
            if (m.getReturnType() == int.class) return System.identityHashCode(this);
            // Every String call of an element, such as its id, title or snippet, answers the kind
            // plus an identity hash, whereas a real marker gives back the title and snippet the
            // app set.
            if (m.getReturnType() == String.class) return kind + System.identityHashCode(this);
            // Other element calls, such as setting a marker's title or icon, are dropped, and
            // boolean getters like isVisible answer false, whereas real elements keep what is set
            // and are visible by default.
            return defaultValue(m.getReturnType());
        }
    }

    /** Which delegate method of play-services-maps 19.0.0 each used client call reaches. */
    static final Map<String, String> ELEMENT_CALLS = new HashMap<>();
    static {
        String[][] calls = {
            {"marker.zzj", "getPosition"}, {"marker.zzw", "setPosition"}, {"marker.zzo", "remove"},
            {"marker.zzD", "showInfoWindow"}, {"marker.zzn", "hideInfoWindow"}, {"marker.zzH", "isInfoWindowShown"},
            {"circle.zzk", "getPosition"}, {"circle.zzo", "setPosition"}, {"circle.zzn", "remove"}, {"circle.zzd", "getRadius"},
            {"polyline.zzp", "remove"}, {"polyline.zzn", "getPoints"},
            {"polygon.zzo", "remove"}, {"polygon.zzm", "getPoints"}};
        for (String[] c : calls) ELEMENT_CALLS.put(c[0], c[1]);
    }

    public final List<Drawn> drawn = new ArrayList<>();
    public CameraPosition camera;
    public int mapType;
    /** Listeners by the name of the delegate setter that received them. */
    public final Map<String, IInterface> listeners = new HashMap<>();
    public final GoogleMap map;

    public StandInMap(CameraPosition camera, int mapType) {
        this.camera = camera != null ? camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
        this.mapType = mapType;
        map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[] {IGoogleMapDelegate.class}, this));
        last = this;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        switch (name) {
            case "getCameraPosition": return camera;
            case "getMapType": return mapType;
            case "setMapType": mapType = (Integer) args[0]; return null;
            case "clear": for (Drawn d : drawn) d.removed = true; return null;
            case "addMarker": return add("marker", args[0], m, ((MarkerOptions) args[0]).getPosition());
            case "addPolyline": return add("polyline", args[0], m, null);
            case "addPolygon": return add("polygon", args[0], m, null);
            case "addCircle": return add("circle", args[0], m, ((CircleOptions) args[0]).getCenter());
            // Calls not listed here, such as moveCamera and animateCamera, only return a default
            // value, so the camera changes only through idleCamera, whereas the real map moves it.
            default: break;
        }
        if (name.startsWith("set") && args != null && args.length == 1 && args[0] instanceof IInterface) {
            listeners.put(name, (IInterface) args[0]);
            return null;
        }
        if (name.equals("asBinder")) return null;
        return defaultValue(m.getReturnType());
    }

    private Object add(String kind, Object options, Method m, LatLng position) {
        Drawn d = new Drawn(kind, options, m.getReturnType());
        d.position = position;
        drawn.add(d);
        return d.delegate;
    }

    /** The things of one kind ("marker", "polyline", "polygon", "circle") still on the map. */
    public List<Drawn> shown(String kind) {
        List<Drawn> list = new ArrayList<>();
        for (Drawn d : drawn) if (d.kind.equals(kind) && !d.removed) list.add(d);
        return list;
    }

    /** The camera comes to rest at a new position: the app's OnCameraIdleListener is called. */
    public void idleCamera(CameraPosition newCamera) {
        camera = newCamera;
        fire("setOnCameraIdleListener");
    }

    /** The user taps the map: the app's OnMapClickListener is called. */
    public void clickMap(LatLng point) {
        fire("setOnMapClickListener", point);
    }

    /** The user presses the map long: the app's OnMapLongClickListener is called. */
    public void longClickMap(LatLng point) {
        fire("setOnMapLongClickListener", point);
    }

    /** The user taps a marker: the app's OnMarkerClickListener is called. */
    public void clickMarker(Drawn marker) {
        fire("setOnMarkerClickListener", marker.delegate);
    }

    /** The user taps the info window of a marker: the app's OnInfoWindowClickListener is called. */
    public void clickInfoWindow(Drawn marker) {
        fire("setOnInfoWindowClickListener", marker.delegate);
    }

    void showInfoWindow(Drawn marker) {
        IInterface adapter = listeners.get("setInfoWindowAdapter");
        if (adapter == null) return;
        // getInfoWindow (zzc) first; when it gives no view, getInfoContents (zzb), as the renderer does
        Object view = null;
        for (String name : new String[] {"zzc", "zzb"}) {
            for (Method m : binderInterface(adapter).getMethods()) {
                if (view == null && m.getName().equals(name)) {
                    view = ObjectWrapper.unwrap((IObjectWrapper) call(adapter, m, marker.delegate));
                }
            }
        }
        marker.infoWindow = (View) view;
    }

    private void fire(String setter, Object... args) {
        IInterface listener = listeners.get(setter);
        if (listener == null) return;
        for (Method m : binderInterface(listener).getDeclaredMethods()) {
            if (m.getParameterCount() == args.length) {
                call(listener, m, args);
                return;
            }
        }
    }

    /** The client's listener interface (the one its binder stub implements besides IInterface). */
    private static Class<?> binderInterface(Object listener) {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i != IInterface.class && IInterface.class.isAssignableFrom(i)) return i;
            }
        }
        throw new IllegalStateException("no listener interface on " + listener.getClass());
    }

    private static Object call(Object target, Method m, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        if (type.isInterface() && IInterface.class.isAssignableFrom(type)) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (p, m, a) -> defaultValue(m.getReturnType()));
        }
        return null;
    }
}
