// Stands in for the Google Play services maps module (the remote side of com.google.android.gms.maps): the creator,
// the map fragment/view delegates and the map delegate, as java.lang.reflect.Proxy objects. The map is ready at once
// (getMapAsync calls back on the main looper), keeps what the app adds (markers, polylines, circles, ...), moves its
// camera (web-mercator projection over the map view's size) and draws a plain picture of itself. Tests read maps().
package stubs.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Hands out fake maps through reflective proxies. creator() answers the library's creator calls by
 * building a HostMap. Its fragment/view proxy returns a MapSurface, and its map proxy records each
 * call name, keeps shapes and properties, and moves the camera. Camera updates are functions
 * wrapped in an ObjectWrapper, which HostMap.move applies to {map, camera}. Listeners run through
 * post on the main looper, so a test sees them only after that looper runs. MAPS is cleared
 * whenever the Application changes, so maps() holds only the running test's maps.
 */
public final class MapsHost {
    private static final List<HostMap> MAPS = new ArrayList<>();
    private static Object app; // the maps of the test now running (Robolectric makes an Application per test)

    private MapsHost() {
    }

    /** Every map handed out since the test began, oldest first. */
    public static synchronized List<HostMap> maps() {
        thisTest();
        return new ArrayList<>(MAPS);
    }

    /** The map behind a GoogleMap the app holds. */
    public static HostMap of(GoogleMap map) throws Exception {
        for (Field f : GoogleMap.class.getDeclaredFields())
            if (f.getType() == IGoogleMapDelegate.class) {
                f.setAccessible(true);
                return (HostMap) Proxy.getInvocationHandler(f.get(map));
            }
        throw new IllegalStateException("no delegate in GoogleMap");
    }

    private static synchronized void thisTest() {
        if (app != org.robolectric.RuntimeEnvironment.getApplication()) {
            app = org.robolectric.RuntimeEnvironment.getApplication();
            MAPS.clear();
        }
    }

    static zze creator() {
        return proxy(zze.class, (m, a) -> {
            switch (m.getName()) {
                case "zzc": return newMap((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0])).fragment;
                case "zza": return a.length == 2 && m.getParameterTypes()[1] == com.google.android.gms.maps.GoogleMapOptions.class
                        ? newMap((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0])).fragment : null;
                case "zze": return proxy(m.getReturnType(), MapsHost::cameraUpdate);
                case "zzf": return proxy(m.getReturnType(), (bm, ba) -> ObjectWrapper.wrap(ba.length == 0 ? "default" : ba[0]));
                default: return null;
            }
        });
    }

    private static HostMap newMap(Context context) {
        HostMap map = new HostMap(context);
        synchronized (MapsHost.class) {
            thisTest();
            MAPS.add(map);
        }
        return map;
    }

    /** CameraUpdateFactory's delegate: each update is a step from the map's camera to the new one. */
    private static Object cameraUpdate(Method m, Object[] a) {
        UnaryOperator<Object[]> step; // {HostMap, CameraPosition} -> new CameraPosition in [1]
        switch (m.getName()) {
            case "zoomIn": step = s -> zoom(s, cam(s).zoom + 1); break;
            case "zoomOut": step = s -> zoom(s, cam(s).zoom - 1); break;
            case "zoomTo": step = s -> zoom(s, (Float) a[0]); break;
            // zoomByWithFocus ignores its focus point here and zooms about the camera target,
            // while the real update keeps the focus pixel fixed on screen.
            case "zoomBy": case "zoomByWithFocus": step = s -> zoom(s, cam(s).zoom + (Float) a[0]); break;
            case "scrollBy": step = s -> {
                HostMap map = (HostMap) s[0];
                Point c = map.toScreen(cam(s).target);
                return at(s, map.fromScreen(c.x + Math.round((Float) a[0]), c.y + Math.round((Float) a[1])), cam(s).zoom);
            }; break;
            case "newCameraPosition": step = s -> new Object[]{s[0], a[0]}; break;
            case "newLatLng": step = s -> at(s, (LatLng) a[0], cam(s).zoom); break;
            case "newLatLngZoom": step = s -> at(s, (LatLng) a[0], (Float) a[1]); break;
            case "newLatLngBounds": step = s -> fit(s, (LatLngBounds) a[0], ((HostMap) s[0]).width(), ((HostMap) s[0]).height(), (Integer) a[1]); break;
            case "newLatLngBoundsWithSize": step = s -> fit(s, (LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]); break;
            default: return null;
        }
        return ObjectWrapper.wrap(step);
    }

    private static CameraPosition cam(Object[] s) {
        return (CameraPosition) s[1];
    }

    private static Object[] zoom(Object[] s, float zoom) {
        return at(s, cam(s).target, zoom);
    }

    private static Object[] at(Object[] s, LatLng target, float zoom) {
        return new Object[]{s[0], new CameraPosition(target, Math.max(HostMap.MIN_ZOOM, Math.min(HostMap.MAX_ZOOM, zoom)), cam(s).tilt, cam(s).bearing)};
    }

    private static Object[] fit(Object[] s, LatLngBounds b, int w, int h, int padding) {
        HostMap map = (HostMap) s[0];
        double lngSpan = (b.northeast.longitude - b.southwest.longitude + 360) % 360;
        double ySpan = Math.abs(mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude));
        double tile = 256 * map.density();
        double zx = lngSpan == 0 ? HostMap.MAX_ZOOM : log2((w - 2 * padding) / (tile * lngSpan / 360));
        double zy = ySpan == 0 ? HostMap.MAX_ZOOM : log2((h - 2 * padding) / (tile * ySpan));
        return at(s, b.getCenter(), (float) Math.min(zx, zy));
    }

    static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double v) {
        return Math.log(Math.max(v, 1e-9)) / Math.log(2);
    }

    // ---- proxies
    interface Calls {
        Object call(Method m, Object[] a) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Calls calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Handler2(calls));
    }

    /** Answers the IInterface and Object methods, passes the rest on. */
    static class Handler2 implements InvocationHandler {
        final Calls calls;
        final Binder binder = new Binder();

        Handler2(Calls calls) {
            this.calls = calls;
        }

        @Override
        public Object invoke(Object self, Method m, Object[] a) throws Throwable {
            if (a == null)
                a = new Object[0];
            switch (m.getName()) {
                case "asBinder": return binder;
                case "equals": if (a.length == 1 && m.getParameterTypes()[0] == Object.class) return self == a[0]; break;
                case "hashCode": if (a.length == 0) return System.identityHashCode(self); break;
                case "toString": if (a.length == 0) return String.valueOf(calls); break;
            }
            return orDefault(calls.call(m, a), m.getReturnType());
        }
    }

    static Object orDefault(Object v, Class<?> type) {
        if (v != null || !type.isPrimitive() || type == void.class)
            return v;
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return 0;
    }

    /** Calls the listener method of a callback the library wraps (an IInterface stub), on the main looper. */
    static void post(Object listener, Object... args) {
        if (listener == null)
            return;
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass())
            for (Class<?> i : c.getInterfaces())
                if (android.os.IInterface.class.isAssignableFrom(i) && i != android.os.IInterface.class)
                    for (Method m : i.getMethods())
                        if (m.getDeclaringClass() == i && m.getParameterCount() == args.length && !m.getName().equals("onCancel"))
                            methods.add(m);
        if (methods.isEmpty())
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                methods.get(0).invoke(listener, args);
            } catch (Exception e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    /** A marker, polyline, circle, ...: its id, and its properties as the options and later setters gave them. */
    public static class Shape {
        public final String id;
        public final Map<String, Object> props = new LinkedHashMap<>();
        Object delegate; // what the app's Marker/Polyline/... wraps

        Shape(String id, Object options) {
            this.id = id;
            for (Method m : options.getClass().getMethods())
                if (m.getParameterCount() == 0 && m.getDeclaringClass() == options.getClass()
                        && (m.getName().startsWith("get") || m.getName().startsWith("is")))
                    try {
                        props.put(name(m.getName()), m.invoke(options));
                    } catch (Exception ignored) {
                    }
        }

        public Object get(String prop) {
            return props.get(prop);
        }

        public String title() {
            return (String) props.get("Title");
        }

        public LatLng position() {
            return (LatLng) props.get("Position");
        }

        @SuppressWarnings("unchecked")
        public List<LatLng> points() {
            Object p = props.get("Points");
            return p == null ? Collections.emptyList() : (List<LatLng>) p;
        }

        @Override
        public String toString() {
            return id + props;
        }
    }

    static String name(String method) {
        return method.replaceFirst("^(get|set|is)", "");
    }

    /** One map: its view, its camera, the shapes on it, its listeners, and the calls the app made. */
    public static class HostMap {
        static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
        final Context context;
        final Object fragment;
        final IGoogleMapDelegate delegate;
        final MapSurface view;
        final Map<String, Object> props = new LinkedHashMap<>();
        final Map<String, Object> ui = new LinkedHashMap<>();
        final Map<String, Object> listeners = new LinkedHashMap<>();
        final Map<String, Shape> shapes = new LinkedHashMap<>();
        final List<String> calls = new ArrayList<>();
        CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
        int ids;

        HostMap(Context context) {
            this.context = context;
            view = new MapSurface(context, this);
            props.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
            Calls life = (m, a) -> {
                switch (m.getName()) {
                    case "onCreateView": case "getView": return ObjectWrapper.wrap(view);
                    case "getMapAsync": post(a[0], delegate()); return null;
                    case "getMap": return delegate();
                    case "isReady": return true;
                    default: return null;
                }
            };
            // one Proxy serves as the fragment delegate and the view delegate
            fragment = Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(), new Class<?>[]{
                    com.google.android.gms.maps.internal.IMapFragmentDelegate.class,
                    com.google.android.gms.maps.internal.IMapViewDelegate.class}, new Handler2(life));
            delegate = proxy(IGoogleMapDelegate.class, this::onMap);
        }

        IGoogleMapDelegate delegate() {
            return delegate;
        }

        public synchronized List<Shape> markers() {
            return kind("m");
        }

        public synchronized List<Shape> polylines() {
            return kind("pl");
        }

        public synchronized List<Shape> circles() {
            return kind("c");
        }

        public CameraPosition camera() {
            return camera;
        }

        /** The map's view in the app's window. */
        public View view() {
            return view;
        }

        public Object get(String prop) {
            return props.get(prop);
        }

        public synchronized List<String> calls() {
            return new ArrayList<>(calls);
        }

        /** A tap on the map at a place, as the user would make it: the app's map-click listener hears it. */
        public void click(LatLng where) {
            post(listeners.get("MapClick"), where);
        }

        /** A tap on a marker: the app's marker-click listener hears it. */
        public void click(Shape marker) {
            post(listeners.get("MarkerClick"), marker.delegate);
        }

        private List<Shape> kind(String prefix) {
            List<Shape> out = new ArrayList<>();
            for (Shape s : shapes.values())
                if (s.id.replaceAll("\\d", "").equals(prefix))
                    out.add(s);
            return out;
        }

        private synchronized Object onMap(Method m, Object[] a) {
            String n = m.getName();
            calls.add(n);
            switch (n) {
                case "getCameraPosition": return camera;
                // A fixed maximum here, while the real map's maximum zoom depends on the place and
                // the map type.
                case "getMaxZoomLevel": return MAX_ZOOM;
                case "getMinZoomLevel": return MIN_ZOOM;
                // Every camera change here jumps at once, with no animation, and the callback's
                // onFinish and the move listeners are posted right after it; the real
                // animateCamera moves the camera over time and finishes later.
                case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                    move((IObjectWrapper) a[0]);
                    if (a.length > 1)
                        post(a[a.length - 1]); // CancelableCallback.onFinish
                    return null;
                case "addMarker": return add("m", a[0], m.getReturnType());
                case "addPolyline": return add("pl", a[0], m.getReturnType());
                case "addCircle": return add("c", a[0], m.getReturnType());
                case "addPolygon": return add("pg", a[0], m.getReturnType());
                case "addGroundOverlay": return add("go", a[0], m.getReturnType());
                case "addTileOverlay": return add("to", a[0], m.getReturnType());
                case "clear": shapes.clear(); view.postInvalidate(); return null;
                case "getUiSettings": return proxy(m.getReturnType(), (um, ua) -> bean(ui, um, ua, true));
                case "getProjection": return proxy(m.getReturnType(), this::onProjection);
                case "getMyLocation": return Boolean.TRUE.equals(props.get("MyLocationEnabled")) ? LocationHost.lastLocation(context) : null;
                case "getMapAsync": post(a[0], delegate); return null;
                case "setOnMapLoadedCallback": post(a[0]); return null;
                case "useViewLifecycleWhenInFragment": return false;
                case "setIndoorEnabled": case "setMapStyle": return true;
            }
            if (n.startsWith("setOn") || n.equals("setInfoWindowAdapter")) {
                String key = n.replaceFirst("^setOn", "").replaceFirst("(Listener|Callback)$", "");
                listeners.put(key, a[0]);
                if (key.equals("CameraChange"))
                    post(a[0], camera); // the map reports its camera once it is laid out
                return null;
            }
            return bean(props, m, a, false);
        }

        private Object add(String prefix, Object options, Class<?> type) {
            Shape s = new Shape(prefix + ids++, options);
            shapes.put(s.id, s);
            view.postInvalidate();
            return s.delegate = proxy(type, (sm, sa) -> {
                switch (sm.getName()) {
                    case "getId": return s.id;
                    case "remove": synchronized (this) { shapes.remove(s.id); } view.postInvalidate(); return null;
                    case "showInfoWindow": s.props.put("InfoWindowShown", true); return null;
                    case "hideInfoWindow": s.props.put("InfoWindowShown", false); return null;
                    case "zzj": case "zzb": // hashCodeRemote(), equalsRemote(other)
                        return sa.length == 0 ? (Object) s.id.hashCode() : (Object) s.id.equals(idOf(sa[0]));
                    case "zze": s.props.put("Tag", sa[0]); return null;   // setTag (wrapped)
                    case "zzk": return s.props.get("Tag");                // getTag (wrapped)
                    case "zzg": s.props.put("Icon", sa[0]); return null;   // setIcon (wrapped)
                }
                Object v = bean(s.props, sm, sa, false);
                view.postInvalidate();
                return v;
            });
        }

        private static Object idOf(Object shape) {
            try {
                return shape == null ? null : shape.getClass().getMethod("getId").invoke(shape);
            } catch (Exception e) {
                return null;
            }
        }

        private void move(IObjectWrapper update) {
            @SuppressWarnings("unchecked")
            UnaryOperator<Object[]> step = (UnaryOperator<Object[]>) ObjectWrapper.unwrap(update);
            camera = (CameraPosition) step.apply(new Object[]{this, camera})[1];
            view.postInvalidate();
            post(listeners.get("CameraMoveStarted"), 3); // REASON_DEVELOPER_ANIMATION
            post(listeners.get("CameraMove"));
            post(listeners.get("CameraChange"), camera);
            post(listeners.get("CameraIdle"));
        }

        private Object onProjection(Method m, Object[] a) {
            switch (m.getName()) {
                case "fromScreenLocation": {
                    Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return fromScreen(p.x, p.y);
                }
                case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) a[0]));
                case "getVisibleRegion": {
                    LatLng nl = fromScreen(0, height()), nr = fromScreen(width(), height()), fl = fromScreen(0, 0), fr = fromScreen(width(), 0);
                    return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
                }
            }
            return null;
        }

        float density() {
            return context.getResources().getDisplayMetrics().density;
        }

        /**
         * Before the view is laid out, width() and height() fall back to the display's size, so
         * newLatLngBounds with padding still works here; the real map throws IllegalStateException
         * while its size is still 0.
         */
        int width() {
            return view.getWidth() > 0 ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        }

        int height() {
            return view.getHeight() > 0 ? view.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        }

        private double world() {
            return 256 * density() * Math.pow(2, camera.zoom);
        }

        /**
         * This projection ignores the camera's bearing and tilt, so points map as if the camera
         * were flat and north-up, and getVisibleRegion is always a rectangle; the real projection
         * accounts for both.
         */
        Point toScreen(LatLng p) {
            double w = world();
            double x = (p.longitude - camera.target.longitude) / 360 * w;
            double y = (mercatorY(p.latitude) - mercatorY(camera.target.latitude)) * w;
            return new Point((int) Math.round(width() / 2.0 + x), (int) Math.round(height() / 2.0 + y));
        }

        LatLng fromScreen(int x, int y) {
            double w = world();
            double lng = camera.target.longitude + (x - width() / 2.0) / w * 360;
            double my = mercatorY(camera.target.latitude) + (y - height() / 2.0) / w;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
            return new LatLng(lat, lng);
        }
    }

    /** Getters and setters kept in a property map: setX(v) stores, getX()/isX() reads (default: the given boolean). */
    static Object bean(Map<String, Object> props, Method m, Object[] a, boolean defaultOn) {
        String n = m.getName();
        if (n.startsWith("set") && a.length == 1) {
            props.put(name(n), a[0]);
            return m.getReturnType() == boolean.class ? true : null;
        }
        if (n.startsWith("set") && a.length == 2) { // setAnchor(u, v), setInfoWindowAnchor(u, v)
            props.put(name(n), new float[]{(Float) a[0], (Float) a[1]});
            return null;
        }
        if ((n.startsWith("get") || n.startsWith("is")) && a.length == 0) {
            Object v = props.get(name(n));
            if (v == null && m.getReturnType() == boolean.class)
                return defaultOn || n.equals("isVisible");
            return v;
        }
        return null;
    }

    /** The map's picture: a plain background, the polylines, circles and markers where the projection puts them. */
    static class MapSurface extends View {
        private final HostMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, HostMap map) {
            super(context);
            this.map = map;
            setContentDescription("Google Map");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
            List<Shape> shapes;
            synchronized (map) {
                shapes = new ArrayList<>(map.shapes.values());
            }
            for (Shape s : shapes) {
                if (Boolean.FALSE.equals(s.get("Visible")))
                    continue;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s.get("Width") instanceof Float ? (Float) s.get("Width") : 4f);
                paint.setColor(s.get("Color") instanceof Integer ? (Integer) s.get("Color") : Color.BLUE);
                List<LatLng> pts = s.points();
                for (int i = 1; i < pts.size(); i++) {
                    Point p = map.toScreen(pts.get(i - 1)), q = map.toScreen(pts.get(i));
                    canvas.drawLine(p.x, p.y, q.x, q.y, paint);
                }
                if (s.get("Center") instanceof LatLng) {
                    Point c = map.toScreen((LatLng) s.get("Center"));
                    double metersPerPx = 156543.03392 * Math.cos(Math.toRadians(((LatLng) s.get("Center")).latitude)) / (map.density() * Math.pow(2, map.camera.zoom));
                    paint.setColor(s.get("StrokeColor") instanceof Integer ? (Integer) s.get("StrokeColor") : Color.BLACK);
                    canvas.drawCircle(c.x, c.y, (float) ((Double) s.get("Radius") / metersPerPx), paint);
                }
                if (s.position() != null) {
                    Point p = map.toScreen(s.position());
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y - 12 * map.density(), 8 * map.density(), paint);
                }
            }
        }
    }
}
