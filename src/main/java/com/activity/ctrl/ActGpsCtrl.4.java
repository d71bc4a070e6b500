package com.activity.ctrl;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.ctrl.fragment.FrgmGpsCtrl;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.MapView;
import com.lxProLib.lxEglView;
import com.almeDor.lxBtn;
import com.almeDor.lxCheckTipView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxSclBtn;
import com.almeDor.lxSclSlider;
import com.velneRia.lxFlySetView;
import com.velneRia.lxPtzHTimView;
import com.velneRia.lxSettingView;
import com.velneRia.lxSettingViewHy0;
import com.velneRia.lxSettingViewHy1;
import com.velneRia.lxSettingViewOld;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import unnamed.AppUtils;
import unnamed.ConfigStore;
import unnamed.DeviceSession;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.GpsSource;
import unnamed.SdCardCommander;
import unnamed.ViewFactory;

public class ActGpsCtrl extends ActBasic implements com.velneRia.OnActionListener, DroneProtocol.StatusCallback,
        com.velneRia.Listener, View.OnClickListener, com.velneRia.Callback, com.velneRia.Callback,
        com.velneRia.Callback, com.velneRia.Callback, FrgmGpsCtrl.ControlListener, lxEglView.GestureCbk,
        lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC,
        SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI,
        SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener {
    public lxBtn mBtnPoint;
    public lxBtn mBtnPath;
    public FrameLayout mMapContainer;
    public MapView mapView;
    public FrameLayout mMapTouchLayer;
    public FrameLayout mSwitchGroup;
    public FrameLayout mSwitchLeft;
    public FrameLayout mSwitchRight;
    public FrameLayout mPointBtnGroup;
    public lxHTextBtn mBtnDelete;
    public lxHTextBtn mBtnSubmit;
    public lxBtn mBtnMapCenter;
    public lxBtn mBtnTrack;
    public boolean mIsAutoRefresh = true;
    public final DroneProtocol mDroneStat = new DroneProtocol();
    public final DroneProtocol2 mPlayCtrl = new DroneProtocol2();
    public ViewGroup mVideoLayer = null;
    public ViewGroup mOverlayLayer = null;
    public ViewGroup mCtrlLayer = null;
    public ViewGroup mSettingLayer = null;
    public ViewGroup mEglContainer = null;
    public ConfigStore mConfigStore = ConfigStore.getInstance();
    public lxPathView mPathView = null;
    public MapScaleView mScaleView = null;
    public TextView mInfoView = null;
    public lxSclSlider mScaleSlider = null;
    public lxSclBtn mScaleBtnScl = null;
    public TextView mFlyStateView = null;
    public FrameLayout mScaleTipGroup = null;
    public ImageView mScaleTipIcon = null;
    public TextView mScaleTipText = null;
    public lxImg mBtnParameter = null;
    public ImageView mImgEisLine = null;
    public int mDebugMode = -1;
    public TextView mDebugText = null;
    public ViewGroup mLinkGroup = null;
    public TextView mLinkTextView = null;
    public Bitmap mBgBitmap = null;
    public lxEglView mEglView = null;
    public lxDelayTimsView mDelayTimsView = null;
    public lxCheckTipView mCheckTipView = null;
    public lxSettingView mSettingView = null;
    public lxSettingViewOld mSettingViewOld = null;
    public lxSettingViewHy0 mSettingViewHy0 = null;
    public lxSettingViewHy1 mSettingViewHy1 = null;
    public lxFlySetView mFlySetView = null;
    public lxPtzHTimView mPtzHTimView = null;
    public final List<FrgmGpsCtrl> mFragmentList = new ArrayList<>();
    public float mZoom = 0.0F;
    public FrgmGpsCtrl mFrgmGpsCtrl = null;
    public boolean mIsRouteMode = false;
    public long mTimestamp = 0L;
    public int mRetryCount;
    public int mCurrentIndex;
    public Handler mHandler;
    public int mBufIndex;
    public long mLastFlashTime;
    public PopupWindow mPopup;
    public boolean mIsExitMode;
    public boolean mIsCruiseMode;
    public boolean mIsCruiseStat;
    public boolean mIsPending;
    public boolean mIsChecked;

    //轨迹的3种模式：关闭模式，航点编辑模式，测绘模式；
    public enum TrackMode {
        Close,
        Point,
        Track
    }

    //画面的2种模式：播放模式，地图模式；
    public enum ViewMode {
        Play,
        Map
    }

    /**
     * Pairs a status id with a reference id for a status bar entry. toString prints both for
     * logging.
     */
    public static class BarInfo {
        public static final String KEY_1 = "1";
        public static final String KEY_2 = "2";
        public static final String KEY_3 = "3";
        public static final String KEY_4 = "4";
        public static final String KEY_5 = "5";
        public static final String KEY_7 = " 7";
        public static final String KEY_8 = "8";
        public static final String KEY_9 = "9";
        public static final String KEY_10 = "10";
        public static final String KEY_11 = "11";
        public static final String KEY_12 = "12";
        public static final String KEY_13 = "13";
        public static final String KEY_14 = "14";
        public static final String KEY_15 = "15";
        public static final String KEY_16 = "16";
        public static final String KEY_17 = "17";
        public static final String KEY_18 = "18";
        public static final String KEY_19 = "19";
        public static final String KEY_20 = "20";
        public static final String KEY_21 = "21";
        public static final String KEY_22 = "22";
        public static final String KEY_23 = "23";
        public static final String KEY_24 = "24";
        public static final String KEY_25 = "25";
        public int sid; //status id
        public int rid; //reference id

        public BarInfo(int sid, int rid) {
            this.sid = sid;
            this.rid = rid;
        }

        @Override
        public String toString() {
            return "lxBarInfo{Sid=" + sid + ", Rid=" + rid + "}";
        }
    }

    @Override
    public void initViews() {
        mVideoLayer = getLayer(0);
        mOverlayLayer = getLayer(1);
        mCtrlLayer = getLayer(2);
        mSettingLayer = getLayer(3);
        // Everything below runs only when the video, overlay and control layers all exist.
        // Otherwise the fields stay null and the view mode, fragment and setting panels are never
        // set up.
        if (mVideoLayer != null && mCtrlLayer != null && mOverlayLayer != null) {
            mVideoLayer.setVisibility(View.VISIBLE);
            mVideoLayer.setBackgroundColor(Color.BLACK);
            mCtrlLayer.setVisibility(View.VISIBLE);
            mOverlayLayer.setVisibility(View.VISIBLE);
            mSettingLayer.setVisibility(View.VISIBLE);
            mEglContainer = ViewFactory.addFrame(this, mVideoLayer, 0);
            // The map container is the first child of the EGL container, and the EGL view is added
            // to it later. Later children draw on top, so the map sits underneath the video
            // surface.
            mMapContainer = ViewFactory.addFrame(this, mEglContainer, 0);
            mapView = new MapView(this);
            mMapContainer.addView(mapView);
            mapView.setBackgroundColor(0xFF999999);
            mMapTouchLayer = ViewFactory.addFrame(this, mCtrlLayer, 0);
            mMapTouchLayer.setOnClickListener(this);
            mMapTouchLayer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true even when map switching is refused still consumes the long
                    // press, so no click on the touch layer follows it.
                    if (!ActGpsCtrl.getConfigStore(ActGpsCtrl.this).canSwitchMap()) {
                        return true;
                    }
                    // The map type is read before refreshMapType runs, and the toast names that
                    // value. 0, 1 and 2 each have a label; any other value shows "null".
                    int mapType = ActGpsCtrl.getConfigStore(ActGpsCtrl.this).getMapType();
                    ActGpsCtrl.refreshMapType(ActGpsCtrl.this, true);
                    AppUtils.showToast(ActGpsCtrl.this,
                            mapType == 0 ? "Automatic" : mapType == 1 ? "Gaode" : mapType == 2 ? "Google" : "null");
                    return true;
                }
            });
            mBgBitmap = BitmapFactory.decodeResource(getResources(), com.mjx.holystone.R.mipmap.ctrlbgimg);
            mEglView = new lxEglView(this);
            mEglContainer.addView(mEglView);
            mEglView.mGestureCbk = this;
            // The scale limits 1.0 to 5.9 must match the divisor 4.9 used when the slider syncs on
            // Down. If one changes, the other must change too.
            mEglView.setLimtScale(1.0F, 5.9F);
            mEglView.set(mBgBitmap);
            mEglView.setRotate(0.0F);
            // Auto rendering is off, so every scale change below needs its own requestRender call
            // or the surface will not redraw.
            mEglView.bAutoRander = false;
            mEglView.setRanderFps(20);
            mPathView = new lxPathView(this);
            mVideoLayer.addView(mPathView);
            mPathView.setVisibility(View.GONE);
            mPathView.setLine(6.0F, Color.RED);
            mPathView.mPathListener = new lxPathView.PathListener() {
                @Override
                public void onPathEvent(lxPathView view, int state) {
                    // Only path states 1 and 3 store the drawn points. A null point list leaves
                    // the path drawn and visible.
                    if (state == 3 || state == 1) {
                        List<PointF> pointList = view.getPointList();
                        if (pointList != null) {
                            ActGpsCtrl.getConfigStore(ActGpsCtrl.this).setTrackPoints(pointList);
                            view.clearPath();
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            };
            mFlyStateView = ViewFactory.addTextView(this, mCtrlLayer, null, Color.WHITE, 0, null);
            mFlyStateView.setVisibility(View.GONE);
            mScaleSlider = new lxSclSlider(this);
            mCtrlLayer.addView(mScaleSlider);
            mScaleBtnScl = new lxSclBtn(this);
            mCtrlLayer.addView(mScaleBtnScl);
            mScaleSlider.mListener = new lxSclSlider.SliderListener() {
                @Override
                public void onSliderAction(lxSclSlider slider, lxSclSlider.Action action) {
                    // Click resets the slider to 0 and returns before the label update below, so
                    // both scale labels keep their last text.
                    if (action == lxSclSlider.Action.Click) {
                        slider.setValue(0.0F);
                        ActGpsCtrl.showScaleTip(ActGpsCtrl.this, false);
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).setScale(slider.getValue());
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
                        return;
                    }
                    // On Down the slider takes the view's current scale, so a drag starts from
                    // what is on screen. For example, scale 3.45 gives (3.45 - 1.0) / 4.9 = 0.5.
                    if (action == lxSclSlider.Action.Down) {
                        // scale range 1.0..5.9 mapped onto slider range 0..1
                        slider.setValue((ActGpsCtrl.getEglView(ActGpsCtrl.this).getScale() - 1.0F) / 4.9F);
                        ActGpsCtrl.showScaleTip(ActGpsCtrl.this, true);
                    } else if (action == lxSclSlider.Action.Up) {
                        ActGpsCtrl.showScaleTip(ActGpsCtrl.this, false);
                    }
                    // Both labels show the same display value with no decimals. Locale.ENGLISH
                    // keeps the digits independent of the device locale.
                    ActGpsCtrl.getScaleTipText(ActGpsCtrl.this).setText(
                            String.format(Locale.ENGLISH, "%.0f", slider.toDisplayValue(slider.getValue())));
                    ActGpsCtrl.getScaleValueText(ActGpsCtrl.this).setText(
                            String.format(Locale.ENGLISH, "%.0f", slider.toDisplayValue(slider.getValue())));
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).setScale(slider.getValue());
                    ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
                }
            };
            mScaleBtnScl.mListener = new lxSclBtn.BtnListener() {
                @Override
                public void onBtnAction(lxSclBtn btn, lxSclBtn.Action action) {
                    // Only a Click on the scale button changes the view; other button actions are
                    // ignored.
                    if (action == lxSclBtn.Action.Click) {
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).setScale(btn.getValue());
                        ActGpsCtrl.getEglView(ActGpsCtrl.this).requestRender();
                    }
                }
            };
            mScaleTipGroup = ViewFactory.addFrame(this, mCtrlLayer, 0);
            mScaleTipIcon = ViewFactory.addImageView(this, mScaleTipGroup, com.mjx.holystone.R.mipmap.scl_icon, true);
            mScaleTipText = ViewFactory.addTextView(this, mScaleTipGroup, null, Color.WHITE, 0, null);
            mScaleTipGroup.setVisibility(View.GONE);
            mScaleView = new MapScaleView(this);
            mVideoLayer.addView(mScaleView);
            mBtnMapCenter = ViewFactory.addButton(this, mCtrlLayer, false, com.mjx.holystone.R.mipmap.map_center_nor,
                    com.mjx.holystone.R.mipmap.map_center_sel, this);
            mBtnMapCenter.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ActGpsCtrl.getConfigStore(ActGpsCtrl.this).resetCenter();
                    return true;
                }
            });
            mInfoView = ViewFactory.addTextView(this, mCtrlLayer, null, Color.WHITE, -1, null);
            // The debug toggle is installed only when mDebugMode is not -1 at this point. It flips
            // between 0 and 1, and the debug text is visible only at 1.
            if (mDebugMode != -1) {
                mInfoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ActGpsCtrl ctrl = ActGpsCtrl.this;
                        ActGpsCtrl.setDebugMode(ctrl, ActGpsCtrl.getDebugMode(ctrl) == 0 ? 1 : 0);
                        // mDebugText is created after this listener is registered. That is fine,
                        // because the listener only runs on a later long press.
                        ActGpsCtrl.getDebugText(ActGpsCtrl.this).setVisibility(
                                ActGpsCtrl.getDebugMode(ActGpsCtrl.this) != 1 ? View.GONE : View.VISIBLE);
                        return true;
                    }
                });
            }
            mDebugText = ViewFactory.addTextView(this, mCtrlLayer, null, Color.RED, 0, null);
            mDebugText.setVisibility(mDebugMode == 1 ? View.VISIBLE : View.GONE);
            mBtnTrack = ViewFactory.addButton(this, mCtrlLayer, false, com.mjx.holystone.R.mipmap.track_nor,
                    com.mjx.holystone.R.mipmap.track_sel, this);
            mBtnPoint = ViewFactory.addButton(this, mCtrlLayer, false, com.mjx.holystone.R.mipmap.point_nor,
                    com.mjx.holystone.R.mipmap.point_sel, this);
            mBtnPath = ViewFactory.addButton(this, mCtrlLayer, false, com.mjx.holystone.R.mipmap.path_nor,
                    com.mjx.holystone.R.mipmap.path_sel, this);
            mPointBtnGroup = ViewFactory.addFrame(this, mCtrlLayer, Integer.MIN_VALUE);
            mBtnDelete = ViewFactory.addTextButton(this, mPointBtnGroup, com.mjx.holystone.R.mipmap.deletep_nor,
                    com.mjx.holystone.R.mipmap.deletep_sel,
                    getString(com.mjx.holystone.R.string.act_stplay_gpsinfo_del), Color.WHITE, 0xFF5F97ED,
                    new lxHTextBtn.ClickListener() {
                @Override
                public void onClick(lxHTextBtn btn) {
                    // The play-control state is read even when the drone status decides the
                    // outcome. Deleting is refused while drone task state is 4, or while
                    // play-control state is 6 when the drone status is not in use.
                    boolean playCtrlBusy = ActGpsCtrl.getPlayCtrl(ActGpsCtrl.this).flyInfo.getState() == 6;
                    boolean busy = ActGpsCtrl.usesDroneStat(ActGpsCtrl.this)
                            ? ActGpsCtrl.getDroneStat(ActGpsCtrl.this).getTaskState() == 4
                            : playCtrlBusy;
                    if (busy) {
                        AppUtils.showToast(ActGpsCtrl.this,
                                ActGpsCtrl.this.getString(com.mjx.holystone.R.string.set_tip_DontDelPoint));
                        return;
                    }
                    ActGpsCtrl.clearPoints(ActGpsCtrl.this);
                    // The Track check must run before the mode is set to Close, otherwise the
                    // drawn path would never be cleared and shown again for redrawing.
                    if (ActGpsCtrl.getTrackMode(ActGpsCtrl.this) == TrackMode.Track) {
                        ActGpsCtrl.getPathView(ActGpsCtrl.this).clearPath();
                        ActGpsCtrl.getPathView(ActGpsCtrl.this).setVisibility(View.VISIBLE);
                    }
                    ActGpsCtrl.setTrackMode(ActGpsCtrl.this, TrackMode.Close, false, 0L);
                }
            });
            mBtnSubmit = ViewFactory.addTextButton(this, mPointBtnGroup, com.mjx.holystone.R.mipmap.submit_nor,
                    com.mjx.holystone.R.mipmap.submit_sel,
                    getString(com.mjx.holystone.R.string.act_stplay_gpsinfo_sub), Color.WHITE, 0xFF5F97ED,
                    new lxHTextBtn.ClickListener() {
                @Override
                public void onClick(lxHTextBtn btn) {
                    ActGpsCtrl.submitPoints(ActGpsCtrl.this);
                }
            });
            mSwitchGroup = ViewFactory.addFrame(this, mCtrlLayer, 0);
            mSwitchLeft = ViewFactory.addFrame(this, mSwitchGroup, 0);
            mSwitchRight = ViewFactory.addFrame(this, mSwitchGroup, 0);
            mSwitchLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActGpsCtrl.switchSide(ActGpsCtrl.this, false);
                }
            });
            mSwitchRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActGpsCtrl.switchSide(ActGpsCtrl.this, true);
                }
            });
            mImgEisLine = ViewFactory.addImageView(this, mVideoLayer, com.mjx.holystone.R.mipmap.eislineimg, false);
            mBtnParameter = ViewFactory.addImgButton(this, mSettingLayer, false,
                    com.mjx.holystone.R.mipmap.parameter_l, com.mjx.holystone.R.mipmap.parameter_h, this);
            applyViewMode(isViewMode(ViewMode.Play));
            mDelayTimsView = new lxDelayTimsView(this);
            mVideoLayer.addView(mDelayTimsView);
            // Clearing first keeps a second initViews call from stacking duplicate fragments.
            // Every fragment in the list reports back to this activity.
            mFragmentList.clear();
            mFragmentList.add(new FrgmGpsCtrl());
            Iterator<FrgmGpsCtrl> iterator = mFragmentList.iterator();
            while (iterator.hasNext()) {
                iterator.next().mCtrlListener = this;
            }
            // All setting panels start hidden and report back to this activity. The check-tip view
            // is the only one here left at its default visibility.
            mSettingView = new lxSettingView(this);
            mSettingLayer.addView(mSettingView);
            mSettingView.mCallback = this;
            mSettingView.setVisibility(View.GONE);
            mSettingViewOld = new lxSettingViewOld(this);
            mSettingLayer.addView(mSettingViewOld);
            mSettingViewOld.mCallback = this;
            mSettingViewOld.setVisibility(View.GONE);
            mSettingViewHy0 = new lxSettingViewHy0(this);
            mSettingLayer.addView(mSettingViewHy0);
            mSettingViewHy0.mCallback = this;
            mSettingViewHy0.setVisibility(View.GONE);
            mSettingViewHy1 = new lxSettingViewHy1(this);
            mSettingLayer.addView(mSettingViewHy1);
            mSettingViewHy1.mCallback = this;
            mSettingViewHy1.setVisibility(View.GONE);
            mFlySetView = new lxFlySetView(this);
            mSettingLayer.addView(mFlySetView);
            mFlySetView.mListener = this;
            mFlySetView.setVisibility(View.GONE);
            mCheckTipView = new lxCheckTipView(this);
            mSettingLayer.addView(mCheckTipView);
            mPtzHTimView = new lxPtzHTimView(this);
            mSettingLayer.addView(mPtzHTimView);
            mPtzHTimView.mListener = this;
            mPtzHTimView.setVisibility(View.GONE);
            mLinkGroup = ViewFactory.addFrame(this, mSettingLayer, Integer.MIN_VALUE);
            // Being clickable makes the link group consume touches, so taps on it do not reach the
            // views beneath.
            mLinkGroup.setClickable(true);
            mLinkTextView = ViewFactory.addTextLabel(this, mLinkGroup, null, Color.WHITE, -1, 0, null);
            mLinkGroup.setVisibility(View.VISIBLE);
            // The fly state is set to -1 and views are laid out before the first fragment is
            // shown.
            updateFlyState(-1);
            layoutViews();
            showFragment(mFragmentList.get(0), 0);
            // This line dereferences mFrgmGpsCtrl, which starts null, so it depends on
            // showFragment having set it. It must also come after mFlySetView is created.
            mFrgmGpsCtrl.mIsMetric = mFlySetView.getIsMetric();
            // All-null arguments give the info view its initial contents before any GPS or status
            // data arrives.
            updateInfo(null, null, null, null);
        }
    }

    /**
     * Returns true only when the aircraft counts as landed. With play control, that means fly
     * state 1 or 2 (state 11 is rejected outright); otherwise the drone land state must be 2.
     * Every refusal shows the same not-landed toast and returns false.
     */
    public final boolean checkOnGround() {
        if (usesPlayCtrl()) {
            if (mPlayCtrl.flyInfo.getState() == 11) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_unLanding));
                return false;
            }
            if (mPlayCtrl.flyInfo.getState() != 1 && mPlayCtrl.flyInfo.getState() != 2) {
                AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_unLanding));
                return false;
            }
        } else if (mDroneStat.getLandState() != 2) {
            AppUtils.showToast(this, getString(com.mjx.holystone.R.string.bar_state_unLanding));
            return false;
        }
        return true;
    }
}
