/*
 * Adapts a MapView and its GoogleMap to the AbstractMapHost interface. It forwards lifecycle calls
 * to the MapView and receives the map asynchronously in onMapReady; from then on it draws the
 * aircraft marker, an accuracy circle, up to 18 numbered waypoint markers joined by a red route
 * line, and a blue line from the aircraft to the user. Fused location fixes flow from the callback
 * into handleLocation, which drops jumps, converts the fix with CoordinateUtils.fromMapCoordinates
 * into fix_point, feeds the map's my-location layer through locationSource, notifies map_listener
 * and starts a background reverse geocode. Waypoints are kept in display coordinates and converted
 * back with toWgs when read through getPoint or forEachSegment. marker_list, fix_point and the
 * manager itself serve as locks, and onCreate must run before onMapReady can set googlemap, which
 * the drawing methods depend on.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mjx.holystone.R;
import com.velneRia.VelneRiaHelper.AircraftState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.CoordinateUtils.GeoPoint;
import unnamed.ConfigStore.PointVisitor;

//谷歌地图适配器

public class MapManager extends AbstractMapHost implements OnMapReadyCallback {
    public static final String MAP_LABEL                  = "谷歌地图";
    public static final String BUNDLE_KEY                 = "MapViewBundleKey";
    public MapView             map_view                  = null;//地图视图容器，在onCreate()中赋值，在onDestroy()中置空
    public GoogleMap           googlemap;//地图实例
    public UiSettings          uiSettings;//UI设置实例
    public FusedLocationProviderClient locationClient;//融合定位客户端
    public LocationCallback            locationCallback;//定位回调
    public Marker              track_marker;//飞机当前位置标记
    public Marker              marker;//带时间标题的飞机标记
    public Circle              circle;//误差圆
    public Polyline            polyline;//航线
    public Polyline            polyline2;//航向线
    
    /**
     * Also the lock for every route read and write; addRoutePoint and addWaypointAndRoute stop
     * adding at 18 entries, and each marker's tag holds its index.
     */
    public final List<Marker>  marker_list               = new ArrayList<Marker>();//航点标记列表
    public boolean             satellite_map             = false;//标记是否使用卫星地图
    public LocationRequest     locationRequest           = null;//定位请求实例
    public LocationSource.OnLocationChangedListener locationListener = null;//定位变化监听
    /**
     * The map calls activate when its my-location layer is enabled with this source: the listener
     * is kept so handleLocation can push converted fixes, and fused updates start. deactivate
     * drops the listener and stops updates.
     */
    public LocationSource      locationSource            = new LocationSource() {
        @Override
        public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
            MapManager.this.locationListener = onLocationChangedListener;
            MapManager.this.setLocationUpdates(true);
        }
        @Override
        public void deactivate() {
            MapManager.this.locationListener = null;
            MapManager.this.setLocationUpdates(false);
        }
    };
    public boolean             map_loaded                = false;//地图加载标记
    public GeoPoint            last_point                = null;//存储上一次的位置坐标
    public long                last_update               = 0;//存储上一次的更新时间
    /**
     * Last raw fix, before conversion; handleLocation measures each new fix against it to reject
     * jumps.
     */
    public final GeoPoint      current_point             = new GeoPoint();//当前位置坐标实例

    /**
     * Reset by attach(). While true, a last-known location from requestLastLocation() is still
     * accepted by handleLocation().
     */
    public boolean             first_fix                 = true;//标记是否为首次获取到位置，为true代表是
    /**
     * Time of the previous fused callback in milliseconds; 0 means no callback yet, and attach
     * resets it to 0.
     */
    public long                last_fix_time             = 0;//存储上一次获取位置坐标的时间
    public String              address_name              = null;//反向地理编码结果
    /**
     * Set to true only inside synchronized(this) in reverseGeocode, which stops a second lookup
     * from starting while one is running.
     */
    public boolean             geocoding                 = false;//标记是否正在执行反向地理编码，为true代表正在进行反向地理编码

    /**
     * Default zoom; onMapReady later limits the camera to zoom 3 through 19.
     */
    public MapManager() {
        this.map_zoom = 18.0f;//缩放参数
    }

    @Override
    public void onCreate(Context context, Bundle bundle) {
        // Keeps the application context, which outlives any single screen; views, the geocoder and
        // the location client are all built from it.
        this.context = context.getApplicationContext();
        // While map_mode is 0, moveCamera does nothing; handleLocation switches it to 1 on the
        // first accepted fix.
        this.map_mode = 0;//地图模式
        Bundle bundle2 = null;//MapViewBundleKey
        // The map's saved state lives in a nested bundle under BUNDLE_KEY, the same place
        // onSaveInstanceState writes it.
        if (bundle != null)
            bundle2 = bundle.getBundle(BUNDLE_KEY);
        
        // A MapView supplied earlier through setMapViewParent is reused rather than replaced.
        if (this.map_view == null) {//MapView
            this.map_view = new MapView(this.context);
        }

        try {
            this.map_view.onCreate(bundle2);
            this.map_view.getMapAsync(this);//异步加载地图
        } catch (Exception e) {
            // On failure the method returns before the location client and callback exist, so
            // later calls to setLocationUpdates return at once.
            this.map_view = null;
            return;
        }
        
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);//定位客户端
        this.createLocationRequest();//定位请求
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    long time_now = System.currentTimeMillis();
                    // The first callback after attach sets the baseline time, which makes its own
                    // delta 0, so that callback is always dropped.
                    if (MapManager.this.last_fix_time == 0) {
                        MapManager.this.last_fix_time = time_now;
                    }
                    MapManager.this.time_delta = time_now - MapManager.this.last_fix_time;
                    MapManager.this.last_fix_time = time_now;

                    // Only callbacks more than 100 ms after the previous one are handled: with
                    // callbacks at t=0 and t=1000, the first gives delta 0 and is skipped, and the
                    // second gives 1000 and is passed on.
                    if (MapManager.this.time_delta > 100) {
                        MapManager.this.handleLocation(location, true);
                    }
                }
            }
        };
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // googlemap stays null and every listener below stays unregistered if no map is delivered.
        if (googleMap == null)
            return;
        this.googlemap = googleMap;
        
        // Clicks are reported in the map's display coordinates, with no conversion back through
        // toWgs.
        this.googlemap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latlng) {
                latlng.toString();
                if (map_listener != null) {
                    map_listener.onMapClicked(latlng.latitude, latlng.longitude);
                }
            }
        });
        
        this.googlemap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // A 70 ms vibration confirms that a drag has started.
                Vibrator vibrator = (Vibrator) MapManager.this.context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(70);
            }
            @Override
            public void onMarkerDrag(Marker marker) {
                synchronized (MapManager.this.marker_list) {
                    // The route is redrawn while the marker moves, under the list lock, and the
                    // line does not start at the aircraft marker.
                    MapManager.this.drawRoute(MapManager.this.marker_list, false);
                }
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
                synchronized (MapManager.this.marker_list) {
                    MapManager.this.drawRoute(MapManager.this.marker_list, false);
                }
            }
        });

        this.googlemap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (MapManager.this.googlemap != null) {
                    float camera = MapManager.this.googlemap.getCameraPosition().bearing;
                    // Same formula as updateAircraft: with camera bearing 30 and map_bearing 90,
                    // rotation is -60, and the marker is set to 420, which is 60 degrees. This
                    // keeps the aircraft icon aligned while the user rotates the map.
                    float rotation = camera - MapManager.this.map_bearing;
                    if (MapManager.this.track_marker != null) {
                        MapManager.this.track_marker.setRotation(360 - rotation);
                    }
                    LatLng lat_lng = MapManager.this.googlemap.getCameraPosition().target;
                    if (MapManager.this.map_listener != null) {
                        MapManager.this.map_listener.onCameraChanged(
                            lat_lng.latitude,
                            lat_lng.longitude,
                            MapManager.this.googlemap.getCameraPosition().zoom,
                            MapManager.this.googlemap.getCameraPosition().bearing);
                    }
                }
            }
        });

        uiSettings = this.googlemap.getUiSettings();

        uiSettings.setMyLocationButtonEnabled(false);//禁用默认按键
        uiSettings.setCompassEnabled(false);//禁用指南针

        uiSettings.setRotateGesturesEnabled(true);//旋转手势
        uiSettings.setScrollGesturesEnabled(true);//移动手势
        uiSettings.setTiltGesturesEnabled(true);//倾斜手势

        // Caps the zoom range; the default map_zoom of 18 falls inside it.
        this.googlemap.setMinZoomPreference(3);//最小缩放
        this.googlemap.setMaxZoomPreference(19);//最大缩放
        this.googlemap.moveCamera(CameraUpdateFactory.zoomTo(this.map_zoom));
        // The source is set before the layer is enabled, so the layer takes its fixes from
        // locationSource and its activate call starts the fused updates.
        this.googlemap.setLocationSource(this.locationSource);
        boolean permission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        // Without either location permission, the map type and last-known location are not applied
        // here and the map keeps its default type.
        if (permission) {//已拥有权限
            this.googlemap.setMyLocationEnabled(true);
            this.googlemap.setBuildingsEnabled(true);//显示建筑物轮廓
            this.setSatelliteMode(this.satellite_map);//加载地图
            this.requestLastLocation();//请求当前位置
        }
    }

    @Override
    public void onResume() {
        if (this.map_view != null)
            this.map_view.onResume();
        // Updates resume only when the my-location layer is on, which onMapReady enables only with
        // permission.
        if (this.googlemap != null && this.googlemap.isMyLocationEnabled())
            setLocationUpdates(true);
    }
    @Override
    public void onPause() {
        if (this.map_view != null)
            this.map_view.onPause();
        // Stops fused updates while paused; onResume restarts them.
        setLocationUpdates(false);
    }
    
    @Override
    public void onStart() {  
        if (this.map_view != null) 
            this.map_view.onStart();
    }  
  
    @Override
    public void onStop() {  
        if (this.map_view != null) 
            this.map_view.onStop();
    }  

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (this.map_view == null)
            return;

        // The map's state goes into a nested bundle that is created on first save, so onCreate can
        // find it under BUNDLE_KEY.
        Bundle mapBundle = bundle.getBundle(BUNDLE_KEY);
        if (mapBundle == null) {
            mapBundle = new Bundle();
            bundle.putBundle(BUNDLE_KEY, mapBundle);
        }
        this.map_view.onSaveInstanceState(mapBundle);
    }  
  
    @Override
    public void onLowMemory() {  
        if (this.map_view != null)
            this.map_view.onLowMemory();
    }  

    @Override
    public void onDestroy() {
        // Updates are stopped before the client is cleared, because setLocationUpdates needs the
        // client to remove the callback.
        setLocationUpdates(false);
        this.locationClient = null;
        this.locationCallback = null;
        this.googlemap = null;
        if (this.map_view != null) {
            this.map_view.onDestroy();
            this.map_view = null;
        }
    }

    @Override
    public boolean moveToCurrentLocation() {//定位到当前位置
        try {
            // Holds the fix_point lock so a concurrent handleLocation cannot change latitude
            // between the two reads.
            synchronized (this.fix_point) {
                if (this.googlemap == null || this.fix_point.isEmpty())
                    return false;
                LatLng location = new LatLng(
                    this.fix_point.latitude,
                    this.fix_point.longitude);
                moveCamera(location, this.map_zoom);
            }
            Objects.toString(this.googlemap.getCameraPosition().target);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return true;
    }
    @Override
    public void setSatelliteMode(boolean enabled) {//设置是否使用卫星地图
        // Satellite mode shows the hybrid map; otherwise the terrain map is used. The choice is
        // stored even before the map exists and is applied again in onMapReady.
        this.satellite_map = enabled;
        if (this.googlemap != null)
            this.googlemap.setMapType(enabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_TERRAIN);
    }

    private void setLocationUpdates(boolean enabled) {
        // Does nothing when onCreate failed or onDestroy has already run.
        if (this.locationClient == null)
            return;

        if (!enabled) {
            try {
                this.locationClient.removeLocationUpdates(this.locationCallback);
            } catch (Exception e) {
                // A failure to remove updates is printed and ignored.
                e.printStackTrace();
            }
            return;
        }

        boolean permission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        if (permission) {
            try {
                // Callbacks are delivered on the main looper, which is the thread that touches map
                // objects in handleLocation.
                if (this.locationRequest != null)
                    this.locationClient.requestLocationUpdates(
                        this.locationRequest, this.locationCallback, Looper.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void redrawRoute() {//绘制航线
        drawRoute(marker_list, true);
    }

    /**
     * Detaches locationSource first, then switches the layer, but only when a location permission
     * is held.
     */
    private void setMyLocationLayer(boolean enabled) {//设置是否显示定位图层
        if (this.googlemap == null)
            return;

        googlemap.setLocationSource(null);
        boolean permission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        if (!permission)
            return;

        this.googlemap.setMyLocationEnabled(enabled);
    }

    //将坐标转换为地图显示坐标
    private LatLng toLatLng(double latitude, double longitude) {
        GeoPoint point = new GeoPoint(latitude, longitude);
        GeoPoint point2 = CoordinateUtils.fromMapCoordinates(point);
        return new LatLng(point2.latitude, point2.longitude);
    }
    //将地图显示坐标转换回原始坐标
    private LatLng toWgs(LatLng latlng) {
        GeoPoint point = new GeoPoint(latlng.latitude, latlng.longitude);
        GeoPoint point2 = CoordinateUtils.toMapCoordinates(point);
        return new LatLng(point2.latitude, point2.longitude);
    }
    //将LatLng类型坐标转换为GeoPoint类型
    private GeoPoint toGeoPoint(LatLng latlng) {
        return new GeoPoint(latlng.latitude, latlng.longitude);
    }

    private boolean addRoutePoint(double latitude, double longitude) {//添加航点标记
        // Adds no marker once 18 exist, and does not redraw the route; addTrackPoints draws it
        // once after the loop.
        synchronized (marker_list) {
            if (marker_list.size() < 18) {
                Marker marker = createNumberedMarker(latitude, longitude, marker_list.size());
                marker_list.add(marker);
            }
        }
        if (map_listener != null)
            map_listener.onWaypointsChanged(marker_list.size());

        // True once the list is full. With 17 markers, adding the 18th returns true, and every
        // later call also returns true without adding.
        return marker_list.size() >= 18;
    }
    //禁用UI控件的水平滚动
    private static void disableHorizontalScroll(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                disableHorizontalScroll(childView);
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setHorizontallyScrolling(false);
        }
    }
    //创建一个带序号的标记点
    private Marker createNumberedMarker(double latitude, double longitude, int index) {
        // Marker box size comes from app_scale. With an app_scale of 1000, the box is 70 px, the
        // text is 28 px and the top padding is 4 px (70 * 0.065, truncated).
        float app_scale = this.app_scale * 0.07f;//文本框大小缩放比例
        //创建TextView
        TextView textView = new TextView(context);
        // The label is 1-based, while the tag set below keeps the 0-based index.
        textView.setText(index + 1 + "");

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, app_scale * 0.4f);//字号缩放比例
        textView.setGravity(Gravity.TOP | Gravity.CENTER);//文本在控件中一行且居中部署

        textView.setPadding(0, (int) (app_scale * 0.065f), 0, 0);

        textView.setTextColor(0xFF0091FF);
        textView.setBackgroundResource(R.mipmap.map_marker_0);
        AppUtils.setViewSize(app_scale, app_scale, textView);
        //创建Marker对象
        LatLng lat_lng = new LatLng(latitude, longitude);
        MarkerOptions options = new MarkerOptions();
        options.position(lat_lng);
        options.draggable(false);
        options.icon(viewToBitmapDescriptor(textView));
        Marker marker = this.googlemap.addMarker(options);
        marker.setTag(Integer.valueOf(index));
        return marker;
    }
    //转换UI控件为Bitmap
    public Bitmap viewToBitmap(View view) {
        Bitmap bitmap = null;
        try {
            // The view is measured with UNSPECIFIED specs so it takes its natural size, then laid
            // out at that size so the drawing cache can be filled.
            disableHorizontalScroll(view);
            view.destroyDrawingCache();
            view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap cache = view.getDrawingCache();
            // The cache is copied so the returned bitmap does not depend on the view's cache; the
            // result is null when no cache is produced or anything throws.
            if (cache != null)
                bitmap = cache.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
    //转换UI控件为BitmapDescriptor
    public BitmapDescriptor viewToBitmapDescriptor(View view) {
        try {
            FrameLayout view_ = new FrameLayout(context);
            view_.addView(view);
            view_.setDrawingCacheEnabled(true);
            
            Bitmap bitmap = viewToBitmap(view_);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Throwable e) {
            return null;
        }
    }
    //创建定位请求
    @SuppressLint("RestrictedApi")
    private void createLocationRequest() {
        // High-accuracy fused updates are requested; the interval values are in milliseconds.
        this.locationRequest = new LocationRequest();
        this.locationRequest.setInterval(100);
        this.locationRequest.setFastestInterval(1000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public final void requestLastLocation() {//获取上一次的位置
        boolean permission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        if (!permission)
            return;
        
        // Success is routed to onLastLocation, and failure is ignored.
        this.locationClient.getLastLocation()
            .addOnSuccessListener(location -> this.onLastLocation(location))
            .addOnFailureListener(e -> {});
    }

    public final void onLastLocation(Location location) {//处理上一次的位置
        if (location != null) {
            location.toString();
            // Passes false, so handleLocation accepts this last-known fix only while first_fix is
            // still true.
            handleLocation(location, false);
            if (this.map_follow)
                moveToCurrentLocation();
        }
    }

    private void moveCamera(LatLng location, float zoom) {//移动地图缩放视角至指定坐标点
        // The camera moves only after a fix has been accepted (map_mode 1). The aircraft marker is
        // re-aligned to the current bearing before the move, and the listener receives the
        // requested position together with the resulting zoom and bearing.
        try {
            boolean mode = this.map_mode == 1;
            if (!mode)
                return;
            if (this.googlemap != null) {
                if (this.track_marker != null) {
                    float camera = this.googlemap.getCameraPosition().bearing;
                    float rotation = camera - this.map_bearing;
                    this.track_marker.setRotation(360 - rotation);
                }
                LatLng location_ = new LatLng(location.latitude, location.longitude);
                this.googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_, zoom));
                if (this.map_listener != null) {
                    this.map_listener.onCameraChanged(
                        location.latitude,
                        location.longitude,
                        this.googlemap.getCameraPosition().zoom,
                        this.googlemap.getCameraPosition().bearing);
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void handleLocation(Location location, boolean isUpdatesLocation) {//处理定位获取结果
        if (location == null)
            return;
        // A last-known fix that arrives after a live fix is ignored; live updates always pass this
        // check.
        if (!this.first_fix && !isUpdatesLocation)
            return;
        this.map_mode = 1;
        this.first_fix = false;
        // gps_accuracy keeps the fix's accuracy, while the circle drawn below uses map_accuracy
        // from updateAircraft.
        this.gps_accuracy = location.getAccuracy();//精度

        GeoPoint gps = new GeoPoint(location.getLatitude(), location.getLongitude());
        // Jump filter against the previous raw fix. current_point is updated even when the fix is
        // rejected: if fix A is followed by B 40 m away, B is skipped but stored, and then a fix C
        // 5 m from B is accepted.
        double distance = CoordinateUtils.distanceBetween(this.current_point, gps);
        this.current_point.set(gps.latitude, gps.longitude);
        
        if (distance > 25)//与上一次定位位置相距超出25米跳过
            return;
        synchronized (this.fix_point) {//同步锁
            // The converted fix is what fix_point, the my-location layer and the listener all
            // receive.
            GeoPoint gcj_location = CoordinateUtils.fromMapCoordinates(gps);
            this.fix_point.set(gcj_location.latitude, gcj_location.longitude);//最新定位信息
            Location location_ = new Location("Fused");
            location_.setLatitude(this.fix_point.latitude);
            location_.setLongitude(this.fix_point.longitude);
            location_.setAccuracy(location.getAccuracy());
            
            if (this.locationListener != null)//将location传递给地图定位图层
                this.locationListener.onLocationChanged(location_);
            if (this.map_listener != null)
                this.map_listener.onLocationUpdated(
                    this.fix_point.latitude, this.fix_point.longitude,
                    true, this.address_name);
            long time_now = System.currentTimeMillis();
            if (this.last_update == 0)
                this.last_update = time_now;
            if (this.last_point == null)
                this.last_point = this.fix_point;
            CoordinateUtils.distanceBetween(this.last_point, this.fix_point);
            this.last_point = this.fix_point;
            this.last_update = time_now;
            // The circle is centered on the user's fix, but its radius comes from map_accuracy,
            // which updateAircraft sets.
            updateAccuracyCircle(this.fix_point.latitude, this.fix_point.longitude, this.map_accuracy);

            if (this.map_follow)//地图跟随
                this.googlemap.moveCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(this.fix_point.latitude, this.fix_point.longitude)));
        }
        // Runs outside the fix_point lock, because the geocoding thread takes that lock itself.
        reverseGeocode(location);
    }

    private void reverseGeocode(Location location) {//反向地理编码
        synchronized (this) {
            if (this.geocoding) {
                return;
            }
            this.geocoding = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Geocoder geocoder = new Geocoder(context);//本地地址解析
                        double latitude, longitude;
                        // The thread geocodes whatever fix_point holds when it runs, not the
                        // location that triggered it.
                        synchronized (MapManager.this.fix_point) {
                            latitude = MapManager.this.fix_point.latitude;
                            longitude = MapManager.this.fix_point.longitude;
                        }
                        // Asks for up to 10 results; the call blocks, which is why it runs off the
                        // main thread.
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 10);

                        String address_name_ = null;
                        // Each result overwrites address_name, so the last result wins. Parts are
                        // joined with no separator, for example country, then province, then
                        // locality. The feature name is used only when both province and locality
                        // are empty.
                        Iterator<Address> iterator = addresses.iterator();
                        while (iterator.hasNext()) {
                            Address address = iterator.next();
                            
                            String country = address.getCountryName();
                            String province = address.getAdminArea();
                            address_name_ = address.getLocality();
                            String streetAdress = address.getFeatureName();

                            StringBuffer buffer = new StringBuffer();
                            if (!TextUtils.isEmpty(country))
                                buffer.append(country);
                            if (!TextUtils.isEmpty(province) || !TextUtils.isEmpty(address_name_)) {
                                if (!TextUtils.isEmpty(province))
                                    buffer.append(province);
                                if (!TextUtils.isEmpty(address_name_))
                                    buffer.append(address_name_);
                            } else if (!TextUtils.isEmpty(streetAdress)) {
                                buffer.append(streetAdress);
                            }
                            MapManager.this.address_name = buffer.toString();
                        }
                        // A locality leaves the flag set, so later fixes start no new lookup; an
                        // empty locality or an exception clears it, so the next accepted fix tries
                        // again.
                        MapManager.this.geocoding = !TextUtils.isEmpty(address_name_);
                    } catch (Exception e) {
                        MapManager.this.geocoding = false;
                    }
                }
            }).start();

        }
    }

    /**
     * Replaces the red route line: the old polyline is removed and a new one is built from the
     * marker positions in list order.
     */
    private void drawRoute(@NonNull List<Marker> list, boolean flag) {//绘制航线
        //从地图中移除原有的航线标注
        if (this.polyline != null) {
            this.polyline.remove();
            this.polyline = null;
        }
        List<LatLng> points = new ArrayList<>();
        // redrawRoute() passes true to start the line at the aircraft marker. With no route markers,
        // no line is drawn even if the aircraft is shown.
        if (flag && this.track_marker != null)
            points.add(this.track_marker.getPosition());
        for (Marker marker : list) {
            LatLng point = marker.getPosition();
            points.add(point);
        }
        // With an empty list, polyline stays null and nothing is drawn.
        this.polyline = list.size() != 0 ?
            this.googlemap.addPolyline(new PolylineOptions()
                .addAll(points).width(6).color(Color.argb(255, 255, 0, 0))) :
            null;
    }

    //根据屏幕坐标点恢复航线标记点
    @Override
    public void addTrackPoints(List<PointF> points) {
        // Rebuilds the route from screen points: existing waypoints are cleared first, and the
        // remaining points are projected to map coordinates with the current camera.
        if (points == null || this.googlemap == null)
            return;
        
        clearWaypoints();

        int count = points.size();
        int filter = 0;
        for (PointF point : points) {
            // Keeps every sixth point (indices 0, 6, 12, ...). 100 points give 17 waypoints; 120
            // points would give 20, but the loop stops at the 18th.
            if (filter++ % 6 != 0)
                continue;
                
            Point screen_point = new Point((int) point.x, (int) point.y);//屏幕坐标系
            Projection projection = googlemap.getProjection();
            //屏幕坐标转换为地理坐标系
            LatLng point2 = projection.fromScreenLocation(screen_point);
            boolean exceed = this.addRoutePoint(point2.latitude, point2.longitude);//航点
            if (exceed)
                break;
        }
        // The line is drawn once after all markers are added, without starting at the aircraft.
        this.drawRoute(this.marker_list, false);
    }

    //航线遍历器
    @Override
    public int forEachSegment(int step, PointVisitor visitor) {
        int rst;
        synchronized (this.marker_list) {
            int count = this.marker_list.size();
            for (int n = 0; n < Math.max(1, step); n++) {
                for (int i = 0; i < count; i += 3) {
                    GeoPoint[] geo_point;
                    GeoPoint latlng = toGeoPoint(toWgs(this.marker_list.get(i).getPosition()));
                    if (i + 2 < count) {//三个标记
                        //第一个标记，第二个标记，第三个标记
                        geo_point = new GeoPoint[]{
                            latlng,
                            toGeoPoint(toWgs(this.marker_list.get(i + 1).getPosition())),
                            toGeoPoint(toWgs(this.marker_list.get(i + 2).getPosition()))
                        };
                    } else if (i + 1 < count) {//两个标记
                        //第一个标记，第二个标记
                        geo_point = new GeoPoint[]{
                            latlng,
                            toGeoPoint(toWgs(this.marker_list.get(i + 1).getPosition()))
                        };
                    } else {//仅一个标记
                        geo_point = new GeoPoint[]{
                            latlng
                        };
                    }
                    //将航线标记点信息传递给遍历器算法
                    visitor.visit(i, count, geo_point);
                }
            }
            rst = count;
        }
        return rst;
    }

    @Override
    public void updateAircraft(double latitude, double longitude, float accuracy, float bearing) {//UI界面更新
        if (this.googlemap == null)
            return;
        boolean enabled = (Math.abs(latitude - 0) > 1e-5 && Math.abs(longitude - 0) > 1e-5);
        if (enabled) {
            LatLng position = this.toLatLng(latitude, longitude);
            //飞机当前位置更新
            if (this.track_marker == null) {
                float app_scale = this.app_scale * 0.07f;
                TextView view = new TextView(context);
                view.setText(null);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, app_scale * 0.32f);//缩放比例0.32f
                view.setGravity(Gravity.TOP | Gravity.CENTER);
                view.setPadding(0, 0, 0, 0);
                view.setTextColor(0xFF0091FF);
                view.setBackgroundResource(R.mipmap.aircraft_icon);
                AppUtils.setViewSize(app_scale, app_scale, view);
                
                MarkerOptions options = new MarkerOptions();
                options.position(position);
                options.anchor(0.5f, 0.5f);
                options.draggable(false);
                options.icon(viewToBitmapDescriptor(view));
                this.track_marker = this.googlemap.addMarker(options);
            } else {
                this.track_marker.setPosition(position);
            }
            //标记地图旋转偏移角度，用于对齐视图，避免地图旋转手势导致的错位
            this.map_bearing = bearing;
            float camera = this.googlemap.getCameraPosition().bearing;
            // With camera bearing 0 and aircraft bearing 90, the rotation becomes 360 - (0 - 90) =
            // 450, which is 90 degrees.
            this.track_marker.setRotation(360 - (camera - bearing));
        }
        this.map_accuracy = accuracy;
        // The circle follows the user's fix and is skipped while that fix is empty or invalid.
        if (!this.fix_point.isEmpty() && !this.fix_point.isInvalid())
            this.updateAccuracyCircle(this.fix_point.latitude, this.fix_point.longitude, this.map_accuracy);
    }

    @Override
    public boolean moveToAircraft() {
        // Returns true whenever the map and marker exist, even when moveCamera skips the move
        // because map_mode is 0.
        if (this.googlemap != null && this.track_marker != null) {
            LatLng rst = this.track_marker.getPosition();
            this.moveCamera(rst, this.map_zoom);
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToTrackMarker() {
        // Centers on the timestamped marker that showAircraftInfo places, under the same map_mode
        // gate as moveToAircraft.
        if (this.googlemap != null && this.marker != null) {
            LatLng rst = this.marker.getPosition();
            this.moveCamera(rst, this.map_zoom);
            return true;
        }
        return false;
    }

    @Override
    public void updateAccuracyCircle(double latitude, double longitude, double accuracy) {
        if (this.circle == null) {
            this.circle = this.googlemap.addCircle(new CircleOptions()
                .center(new LatLng(latitude, longitude))
                .radius(accuracy).fillColor(0x668C97CD).strokeColor(0xFFFF0000).strokeWidth(2));
        } else {
            this.circle.setCenter(new LatLng(latitude, longitude));
            this.circle.setRadius(accuracy);
        }
    }

    @Override
    public void drawAircraftLine() {//绘制航向线
        if (this.track_marker == null || this.googlemap == null)
            return;
        if (this.polyline2 != null) {
            this.polyline2.remove();
            this.polyline2 = null;
        }
        List<LatLng> points = new ArrayList<>();
        points.add(this.track_marker.getPosition());
        points.add(new LatLng(this.fix_point.latitude, this.fix_point.longitude));
        this.polyline2 = this.googlemap.addPolyline(new PolylineOptions()
            .addAll(points).width(6).color(Color.argb(255, 0, 0, 255)));
    }

    @Override
    public void showAircraftInfo(AircraftState state) {
        if (state == null)
            return;
        clearAircraftMarker();
        LatLng position = this.toLatLng(state.position.latitude, state.position.longitude);
        String title = AppUtils.formatTime("yyyy-MM-dd HH:mm:ss", state.getTime());
        String snippet1 = String.format(Locale.ENGLISH, "D:%.1fm", state.distance);
        String snippet2 = String.format(Locale.ENGLISH, "H:%.1fm", state.height);
        synchronized (this) {
            if (this.marker == null) {
                float app_scale = this.app_scale * 0.07f;
                TextView view = new TextView(context);
                view.setText(null);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, app_scale * 0.32f);//缩放比例0.32f
                view.setGravity(Gravity.TOP | Gravity.CENTER);
                view.setPadding(0, 0, 0, 0);
                view.setTextColor(0xFF0091FF);
                view.setBackgroundResource(R.mipmap.aircraft_icon);
                AppUtils.setViewSize(app_scale, app_scale, view);

                MarkerOptions options = new MarkerOptions();
                options.position(position);
                options.anchor(0.5f, 0.5f);
                options.draggable(false);
                options.icon(viewToBitmapDescriptor(view));
                this.marker = this.googlemap.addMarker(options);
            } else {
                this.marker.setPosition(position);
            }
            this.marker.setTitle(title);
            this.marker.showInfoWindow();
            
            this.googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, this.map_zoom));
        }
    }

    @Override
    public void clearWaypoints() {
        synchronized (marker_list) {
            for (Marker marker : marker_list) {
                marker.remove();
            }
            marker_list.clear();
            if (polyline != null)
                polyline.remove();
            if (map_listener != null)
                map_listener.onWaypointsChanged(marker_list.size());
        }
    }

    @Override
    public boolean addWaypointAndRoute(double latitude, double longitude) {
        synchronized (marker_list) {
            if (marker_list.size() < 18) {
                Marker bitmapDescriptor = createNumberedMarker(latitude, longitude, marker_list.size());
                marker_list.add(bitmapDescriptor);
                drawRoute(marker_list, false);
            }
        }
        if (map_listener != null)
            map_listener.onWaypointsChanged(marker_list.size());
        return marker_list.size() >= 18;
    }

    @Override
    public FrameLayout getMapView() {
        return map_view;
    }

    /**
     * Only takes effect if called before onCreate, which creates a MapView only when none is set.
     */
    public void setMapViewParent(MapView mapView) {
        this.map_view = mapView;
    }

    @Override
    public void attach(ViewGroup container, float app_sacle) {
        if (this.map_view != null) {
            // Removing before adding lets attach be called again on the same container; index 0
            // puts the map behind the container's other children.
            container.removeView(this.map_view);
            container.addView(this.map_view, 0);
        }
        this.app_scale = app_sacle;
        // Lets requestLastLocation's result be accepted again, and makes the next fused callback
        // restart the timing baseline.
        this.first_fix = true;
        this.last_fix_time = 0;
    }

    @Override
    public void release(ViewGroup container) {
        if (container != null && this.map_view != null)
            container.removeView(this.map_view);
        if (this.track_marker != null) {
            this.track_marker.remove();
            this.track_marker = null;
        }
        if (this.marker != null) {
            this.marker.remove();
            this.marker = null;
        }
        if (this.locationSource != null)
            this.locationSource.deactivate();

        if (this.googlemap != null) {
            this.setMyLocationLayer(false);
        }
    }

    @Override
    public void clearAircraftMarker() {
        // Same lock as showAircraftInfo(), so removal cannot interleave with marker creation
        // there.
        synchronized (this) {
            if (this.track_marker != null) {
                this.track_marker.hideInfoWindow();
                this.track_marker.remove();
                this.track_marker = null;
            }
        }
    }

    @Override
    public void clearTrackMarker() {
        synchronized (this) {
            if (this.marker != null) {
                this.marker.hideInfoWindow();
                this.marker.remove();
                this.marker = null;
            }
        }
    }
    @Override
    public void setFollowing(boolean enabled) {//设置地图是否跟随当前位置
        this.map_follow = enabled;
    }
    @Override
    public void setBearing(float bearing) {
        this.map_heading = bearing;
        if (this.googlemap != null) {
            float camera = this.googlemap.getCameraPosition().bearing;
        }
    }
    @Override
    public int getWaypointCount() {
        return this.marker_list.size();
    }

    @Override
    public GeoPoint getPoint(int index) {
        synchronized (this.marker_list) {
            if (index >= 0 && index < this.marker_list.size()) {
                LatLng point = this.marker_list.get(index).getPosition();
                return this.toGeoPoint(this.toWgs(point));
            }
        }
        return null;
    }

    @Override
    public GeoPoint getCurrentPoint() {
        synchronized (this.fix_point) {
            // Returns a new point converted from the display frame back to the source frame, built
            // under the fix_point lock so latitude and longitude come from the same fix.
            return CoordinateUtils.toMapCoordinates(new GeoPoint(this.fix_point.latitude, this.fix_point.longitude));
        }
    }
}
