// Stand-in for the Google Maps renderer of Play services (the JVM host has no Play services to load it from): the maps
// library's own SupportMapFragment, GoogleMap, Marker, Polyline, CameraUpdateFactory and BitmapDescriptorFactory run
// over this creator of map delegates. The map keeps what the app sets (camera, padding, markers with their tags and
// icons, polylines, listeners), projects points with the Web Mercator projection on the display's size, and lets the
// host tap a marker, which reaches the app's marker click listener as a tap on the map does.
package googlemaps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMapsStandIn {
    private static final String INTERNAL = "com.google.android.gms.maps.internal.";
    private static final String MODEL_INTERNAL = "com.google.android.gms.internal.maps.";
    private static final double TILE = 256;

    /** The maps shown since {@link #install()}, the last one last. */
    private static final List<MapState> maps = new ArrayList<>();

    private GoogleMapsStandIn() {
    }

    /** Makes the maps library create its delegates here instead of in the Play services package. */
    public static void install() {
        maps.clear();
        ReflectionHelpers.setStaticField(type(INTERNAL + "zzbz"), "zzcl",
                proxy(INTERNAL + "zze", (p, m, args) -> {
                    switch (m.getName()) {
                        case "zzc": return mapFragmentDelegate();
                        case "zze": return cameraUpdateFactory();
                        case "zzf": return proxy(MODEL_INTERNAL + "zze", (q, n, a) -> wrapper(n, a));
                        default: return answer(m, null);
                    }
                }));
    }

    /** The markers on the last map shown, in the order they were added. */
    public static List<Marker> markers() {
        List<Marker> list = new ArrayList<>();
        for (Object delegate : last().markers.keySet()) {
            list.add(new Marker((com.google.android.gms.internal.maps.zzt) delegate));
        }
        return list;
    }

    /** The options each marker of the last map was added with (position, icon). */
    public static List<MarkerOptions> markerOptions() {
        return new ArrayList<>(last().markers.values());
    }

    /** The lines drawn on the last map. */
    public static List<Polyline> polylines() {
        List<Polyline> list = new ArrayList<>();
        for (Object delegate : last().polylines.keySet()) {
            list.add(new Polyline((com.google.android.gms.internal.maps.zzz) delegate));
        }
        return list;
    }

    public static CameraPosition cameraPosition() {
        MapState map = last();
        return new CameraPosition(map.target, map.zoom, 0, 0);
    }

    /** A tap on the marker: the map's marker click listener gets it. */
    public static boolean clickMarker(Marker marker) {
        MapState map = last();
        Object delegate = ReflectionHelpers.getField(marker, "zzdm");
        Object listener = map.listeners.get("setOnMarkerClickListener");
        return listener != null && (Boolean) ReflectionHelpers.callInstanceMethod(listener, "zza",
                ReflectionHelpers.ClassParameter.from(type(MODEL_INTERNAL + "zzt"), delegate));
    }

    private static MapState last() {
        if (maps.isEmpty()) throw new IllegalStateException("No map was shown");
        return maps.get(maps.size() - 1);
    }

    private static Object mapFragmentDelegate() {
        MapState map = new MapState();
        Object googleMap = proxy(INTERNAL + "IGoogleMapDelegate", map);
        return proxy(INTERNAL + "IMapFragmentDelegate", (p, m, args) -> {
            switch (m.getName()) {
                case "onCreateView":
                    LayoutInflater inflater = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    ViewGroup container = ObjectWrapper.unwrap((IObjectWrapper) args[1]);
                    return ObjectWrapper.wrap(new FrameLayout(container != null ? container.getContext() : inflater.getContext()));
                case "getMap":
                    return googleMap;
                case "isReady":
                    return true;
                case "getMapAsync":
                    maps.remove(map);
                    maps.add(map);
                    new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(args[0], "zza",
                            ReflectionHelpers.ClassParameter.from(type(INTERNAL + "IGoogleMapDelegate"), googleMap)));
                    return null;
                default:
                    return answer(m, null);
            }
        });
    }

    /** A camera update is kept as what it does to the map's camera. */
    private interface CameraMove {
        void apply(MapState map);
    }

    private static Object cameraUpdateFactory() {
        return proxy(INTERNAL + "ICameraUpdateFactoryDelegate", (p, m, a) -> {
            CameraMove move;
            switch (m.getName()) {
                case "zoomIn": move = map -> map.zoom += 1; break;
                case "zoomOut": move = map -> map.zoom -= 1; break;
                case "zoomTo": move = map -> map.zoom = (Float) a[0]; break;
                case "zoomBy": move = map -> map.zoom += (Float) a[0]; break;
                case "zoomByWithFocus": move = map -> map.zoom += (Float) a[0]; break;
                case "scrollBy": move = map -> map.target = map.fromScreen(
                        map.width() / 2.0 + (Float) a[0], map.height() / 2.0 + (Float) a[1]); break;
                case "newCameraPosition": move = map -> {
                    map.target = ((CameraPosition) a[0]).target;
                    map.zoom = ((CameraPosition) a[0]).zoom;
                };
                    break;
                case "newLatLng": move = map -> map.target = (LatLng) a[0]; break;
                case "newLatLngZoom": move = map -> {
                    map.target = (LatLng) a[0];
                    map.zoom = (Float) a[1];
                };
                    break;
                case "newLatLngBounds": move = map -> map.fit((LatLngBounds) a[0], map.width(), map.height(), (Integer) a[1]); break;
                case "newLatLngBoundsWithSize": move = map -> map.fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]); break;
                default: return answer(m, null);
            }
            return ObjectWrapper.wrap(move);
        });
    }

    /** What a map keeps: its camera, padding, markers, lines and listeners. */
    private static final class MapState implements InvocationHandler {
        LatLng target = new LatLng(0, 0);
        float zoom = 2;
        final int[] padding = new int[4];
        final Map<Object, MarkerOptions> markers = new LinkedHashMap<>();
        final Map<Object, PolylineOptions> polylines = new LinkedHashMap<>();
        final Map<String, Object> listeners = new LinkedHashMap<>();
        final Map<String, Object> settings = new LinkedHashMap<>();

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) {
            String name = m.getName();
            switch (name) {
                case "getCameraPosition":
                    return new CameraPosition(target, zoom, 0, 0);
                case "getMaxZoomLevel":
                    return 21f;
                case "getMinZoomLevel":
                    return 2f;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    ((CameraMove) ObjectWrapper.unwrap((IObjectWrapper) a[0])).apply(this);
                    zoom = Math.max(2, Math.min(21, zoom));
                    Object callback = a[a.length - 1];
                    if (a.length > 1 && callback != null) ReflectionHelpers.callInstanceMethod(callback, "onFinish");
                    Object idle = listeners.get("setOnCameraIdleListener");
                    if (idle != null) new Handler(Looper.getMainLooper()).post(() ->
                            ReflectionHelpers.callInstanceMethod(idle, "onCameraIdle"));
                    return null;
                case "addMarker":
                    return marker((MarkerOptions) a[0]);
                case "addPolyline":
                    return polyline((PolylineOptions) a[0]);
                case "clear":
                    markers.clear();
                    polylines.clear();
                    return null;
                case "setPadding":
                    for (int i = 0; i < 4; i++) padding[i] = (Integer) a[i];
                    return null;
                case "getUiSettings":
                    return proxy(INTERNAL + "IUiSettingsDelegate", (p, n, b) -> keep(settings, n, b));
                case "getProjection":
                    return proxy(INTERNAL + "IProjectionDelegate", (p, n, b) -> {
                        switch (n.getName()) {
                            case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) b[0]));
                            case "fromScreenLocation":
                                Point point = ObjectWrapper.unwrap((IObjectWrapper) b[0]);
                                return fromScreen(point.x, point.y);
                            case "getVisibleRegion": return visibleRegion();
                            default: return answer(n, null);
                        }
                    });
                default:
                    if (name.startsWith("setOn")) {
                        listeners.put(name, a[0]);
                        return null;
                    }
                    return keep(settings, m, a);
            }
        }

        private Object marker(MarkerOptions options) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("Position", options.getPosition());
            values.put("Title", options.getTitle());
            values.put("Snippet", options.getSnippet());
            values.put("Visible", options.isVisible());
            Object[] delegate = new Object[1];
            delegate[0] = proxy(MODEL_INTERNAL + "zzt", (p, m, a) -> {
                switch (m.getName()) {
                    case "remove": markers.remove(delegate[0]); return null;
                    case "getId": return "m" + System.identityHashCode(delegate[0]);
                    case "zzj": return a == null ? System.identityHashCode(delegate[0]) : a[0] == delegate[0];
                    case "zze": values.put("Tag", a[0]); return null;
                    case "zzk": return values.get("Tag");
                    case "zzg": values.put("Icon", a[0]); return null;
                    default: return keep(values, m, a);
                }
            });
            markers.put(delegate[0], options);
            return delegate[0];
        }

        private Object polyline(PolylineOptions options) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("Points", new ArrayList<>(options.getPoints()));
            values.put("Width", options.getWidth());
            values.put("Color", options.getColor());
            values.put("Visible", options.isVisible());
            Object[] delegate = new Object[1];
            delegate[0] = proxy(MODEL_INTERNAL + "zzz", (p, m, a) -> {
                switch (m.getName()) {
                    case "remove": polylines.remove(delegate[0]); return null;
                    case "getId": return "pl" + System.identityHashCode(delegate[0]);
                    case "zzb": return a[0] == delegate[0];
                    case "zzj": return System.identityHashCode(delegate[0]);
                    case "zze": values.put("Tag", a[0]); return null;
                    case "zzk": return values.get("Tag");
                    default: return keep(values, m, a);
                }
            });
            polylines.put(delegate[0], options);
            return delegate[0];
        }

        int width() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            return metrics.widthPixels - padding[0] - padding[2];
        }

        int height() {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            return metrics.heightPixels - padding[1] - padding[3];
        }

        private double scale() {
            return TILE * Math.pow(2, zoom);
        }

        private static double worldX(LatLng point) {
            return (point.longitude + 180) / 360;
        }

        private static double worldY(LatLng point) {
            double sin = Math.sin(Math.toRadians(point.latitude));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        Point toScreen(LatLng point) {
            double x = (worldX(point) - worldX(target)) * scale() + padding[0] + width() / 2.0;
            double y = (worldY(point) - worldY(target)) * scale() + padding[1] + height() / 2.0;
            return new Point((int) Math.round(x), (int) Math.round(y));
        }

        LatLng fromScreen(double x, double y) {
            double wx = worldX(target) + (x - padding[0] - width() / 2.0) / scale();
            double wy = worldY(target) + (y - padding[1] - height() / 2.0) / scale();
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
            return new LatLng(lat, wx * 360 - 180);
        }

        void fit(LatLngBounds bounds, int w, int h, int pad) {
            target = bounds.getCenter();
            double dx = Math.max(1e-9, Math.abs(worldX(bounds.northeast) - worldX(bounds.southwest)));
            double dy = Math.max(1e-9, Math.abs(worldY(bounds.southwest) - worldY(bounds.northeast)));
            double fit = Math.min(Math.max(1, w - 2 * pad) / dx, Math.max(1, h - 2 * pad) / dy) / TILE;
            zoom = (float) Math.min(21, Math.log(fit) / Math.log(2));
        }

        VisibleRegion visibleRegion() {
            int right = padding[0] + width();
            int bottom = padding[1] + height();
            LatLng nearLeft = fromScreen(padding[0], bottom);
            LatLng nearRight = fromScreen(right, bottom);
            LatLng farLeft = fromScreen(padding[0], padding[1]);
            LatLng farRight = fromScreen(right, padding[1]);
            return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
        }
    }

    /** A value set by setX/isX/getX kept under X, answered by getX/isX. */
    private static Object keep(Map<String, Object> values, Method m, Object[] a) {
        String name = m.getName();
        if (name.startsWith("set") && a != null && a.length == 1) {
            values.put(name.substring(3), a[0]);
            return m.getReturnType() == boolean.class ? true : null;
        }
        if (name.startsWith("get") || name.startsWith("is")) {
            return answer(m, values.get(name.substring(name.startsWith("get") ? 3 : 2)));
        }
        return answer(m, null);
    }

    /** A bitmap descriptor is the description of its image (resource, asset, file, hue, bitmap). */
    private static Object wrapper(Method m, Object[] a) {
        return ObjectWrapper.wrap(a == null || a.length == 0 ? "default" : a[0]);
    }

    private static Object answer(Method m, Object value) {
        Class<?> type = m.getReturnType();
        if (value != null || !type.isPrimitive()) return value;
        if (type == boolean.class) return m.getName().startsWith("is") && m.getName().endsWith("Enabled");
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        return null;
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name, true, GoogleMapsStandIn.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object proxy(String interfaceName, InvocationHandler handler) {
        Class<?> type = type(interfaceName);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return interfaceName + "@" + Integer.toHexString(System.identityHashCode(p));
                }
            }
            if (m.getName().equals("asBinder")) return null;
            return handler.invoke(p, m, a);
        });
    }
}
