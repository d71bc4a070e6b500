package com.activity.ctrl;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.MapView;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxSclSlider;
import com.velneRia.VelneRiaHelper;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import unnamed.ConfigStore;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.SdCardCommander;

public class ActGpsCtrl extends ActBasic
implements com.velneRia.OnActionListener
,DroneProtocol.StatusCallback
,com.velneRia.Listener
,View.OnClickListener
,com.velneRia.Callback
,com.velneRia.Callback
,com.velneRia.Callback
,com.velneRia.Callback
,FrgmGpsCtrl.ControlListener
,lxEglView.GestureCbk
,lxEglView.SnapshotCbk
,GpsSource.GpsSourceListener
,SdCardCommander.DeviceListenerC
,SdCardCommander.DeviceListenerH
,SdCardCommander.DeviceListenerJ
,SdCardCommander.DeviceListenerI
,SdCardCommander.DeviceListenerB
,DeviceSession.ProtocolListener
{
    public static final String TAG3 = "ActGpsCtrl";
    public static final boolean DEBUG_ENABLED = false;
    public static final String touristModeKey= "bTouristMode";
    public static final String mirrorStateKey= "eMirrorStateKey";

    public static final boolean DEBUG = false;
    
    /**
     * Static, so the count is shared by all instances and survives recreation of the activity
     * while the process lives.
     */
    public static int exitCount=0;
    
    public static final int MAX_ITEMS = 100;

    public static final boolean DEBUG2 = false;
    public static final int MIN_SAMPLE_COUNT = 2;
    public static final int MIN_STABLE_COUNT = 2;
    
    /**
     * Shared by every instance. The pattern always produces 17 digits: 4 for the year, then 2 each
     * for month, day, hour, minute and second, then 3 for milliseconds. Locale.ENGLISH keeps the
     * digits ASCII whatever the device locale.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);

    public lxBtn ctrlBtn;
    public lxBtn closeButton;
    public FrameLayout mapContainer;
    public MapView mapView;
    public FrameLayout mapContainer2;

    public FrameLayout bottomBarLayer;
    public FrameLayout controlLayout;
    public FrameLayout middleFrame;
    public FrameLayout topFrame;
    
    public lxHTextBtn leftTextBtn, rightTextBtn;
    public lxBtn centerBtn, actionBtn;

    public long lastActionTime=0;
    public boolean active=false;
    public DeviceSession gpsSession=null;
    public boolean active2=true;
    public boolean autoRefresh=true;
    /**
     * These getInstance() objects are fetched once, when the field initializers run, and are
     * shared beyond this activity.
     */
    public SdCardCommander deviceManager = SdCardCommander.getInstance();
    
    /**
     * Final, so each activity keeps the same protocol objects for its whole life.
     */
    public final DroneProtocol droneState = new DroneProtocol();
    public final DroneProtocol2 droneCtrl = new DroneProtocol2();
    
    public VelneRiaHelper configManager = VelneRiaHelper.getInstance();
    public final VelneRiaHelper.AircraftState ctrlParam = new VelneRiaHelper.AircraftState();
    public ViewGroup anchorView = null;
    
    public ViewGroup fragmentContainer = null;
    public ViewGroup cloudPanel = null;
    public ViewGroup bottomBar2 = null;
    public ViewGroup bottomGroup = null;
    
    public ConfigStore configStore = ConfigStore.getInstance();
    public lxPathView pathView = null;
    public MapScaleView scaleView = null;
    public TextView infoText = null;
    
    public lxSclSlider zoomSlider = null;
    public lxSclBtn scaleBtn = null;
    public TextView coordText = null;

    public FrameLayout compassPanel = null;
    public ImageView compassIcon = null;
    public TextView headingText = null;
    public lxImg compassImg = null;

    public ImageView recordIcon = null;
    public TextView cloudTestBtn = null;
    public FrameLayout calibLayout = null;
    public TextView latitudeText = null;
    public TextView headingCalibBtn = null;
    public TextView altitudeText = null;
    public TextView levelText3 = null;
    public TextView bearingText = null;
    public TextView distanceText = null;
    public TextView durationText = null;
    public TextView statusText = null;
    /**
     * -1 means nothing is selected, as it is below any valid list index.
     */
    public int selectedIndex = -1;
    public TextView hintText = null;
    public ViewGroup bottomBar = null;
    public TextView tipText = null;
    
    /**
     * Starts as Close, so no point or track mode is active until it is set.
     */
    public TrackMode ctrlMode = TrackMode.Close;

    public enum TrackMode
    {
        Close,
        Point,
        Track
    }

    public boolean followActive = false;
    public Bitmap snapshotBitmap = null;
    
    public lxEglView eglView = null;

    public lxDelayTimsView delayView = null;
    public lxCheckTipView checkTipView = null;

    public lxSettingView settingView = null;
    public lxSettingViewOld settingView2 = null;
    public lxSettingViewHy0 settingViewHy0 = null;
    public lxSettingViewHy1 settingViewHy1 = null;

    public lxFlySetView flySetView = null;
    public lxPtzHTimView ptzView = null;
    /**
     * Final, so the list is never replaced. Callers add and remove entries in place.
     */
    public final List<FrgmGpsCtrl> fragments = new ArrayList<FrgmGpsCtrl>();
    
    public lxAVPlayer avPlayer = null;

    public boolean isSurfaceReady = true;
    public boolean isAutoRefresh = true;
    
    public int flyStatus = 0;
    
    // Hides the overlay group returned by getOverlayGroup().
    public Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            getOverlayGroup(ActGpsCtrl.this).setVisibility(View.GONE);
        }
    };

    public int flyCount = 0;
    public long lastActionTime2=0;

    public float zoomLevel = 0;
    public float baseX = 0;
    
    public FrgmGpsCtrl gpsFragment = null;
    public String lastMessage = null;
    public long startTime2 = 0;
    public long lastSampleTime = 0;
    public int lastPtzState = 0;
    /**
     * -1 means no pointer is tracked, since MotionEvent pointer ids are never negative.
     */
    public int activePointer = -1;
    public boolean isRecording = false;
    public boolean isFlyMode = false;

    public boolean isPointing = false;
    public boolean flagDirty = false;
    public boolean isTouristMode = false;
}
