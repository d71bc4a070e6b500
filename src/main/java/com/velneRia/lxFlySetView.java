/*
 * Builds a settings overlay for a drone app with three tabs: fence limits and units, sensor
 * checks, and a flight record list. A host binds it through bindMission (DroneProtocol) or
 * bindStatus (DroneProtocol2.GpsInfo). Each bind sets the fence type, lays out the rows, applies
 * slider ranges and refreshes the unit labels. It then copies the reported limits into the
 * sliders, snapshots them as saved values and shows the panel. Slider and novice edits stay in the
 * view until a tap on mainView hides it and tells Listener.onClose whether anything differs from
 * the snapshot. Layout is computed from the size passed to setLayoutParams, and the unit choice is
 * kept in shared preferences.
 */
package com.velneRia;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxImgBtn;
import com.almeDor.lxLineBtn;
import com.almeDor.lxTBSlider;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.DroneProtocol;
import unnamed.DroneProtocol2;
import unnamed.PrefUtils;

/**
 * 飞行设置视图  : 圈栏/等
 */

public class lxFlySetView extends FrameLayout
        implements lxTBSlider.OnSliderListener, FlyRecAdapter.OnRecordClickListener, lxCheckSensor.CheckSensorCallback {
    /**
     * Tag kinds attached to sliders through SliderTag; init tags only the radius and return-height
     * sliders.
     */
    public enum SliderKind {Null, Radius, ReturnH, HelpLog;
        /**
         * Returns a new array in declaration order each call, so callers may modify it freely.
         */
        public static SliderKind[] getAll(){
            return new SliderKind[]{Null, Radius, ReturnH, HelpLog};
        }
    }

    /**
     * The three tabs; setMode shows exactly one matching container and selects its tab button.
     */
    public enum Mode {Drone, Check, FlyRec;
        public static Mode[] getAll(){
            return new Mode[]{Drone, Check, FlyRec};
        }
    }

    /**
     * Same preferences file name that init and readMetricPref pass as a literal.
     */
    public static final String PREF_NAME="lxConfigureView";
    /**
     * Key of the boolean unit flag, where true means metric; it is written by updateLabels when
     * saveToPref is set.
     */
    public static final String UNIT_KEY="eUnitKey";


    /**
     * Host hooks for actions the view cannot finish by itself; each call site checks callback for
     * null first, so an unset listener just drops events.
     */
    public interface Listener {
        /**
         * changed is the result of hasPendingChanges at the moment the panel is hidden.
         */
        void onClose(lxFlySetView view, boolean changed);

        /**
         * ctrlMode2's click passes true and ctrlMode1's passes false; the returned boolean is
         * ignored here.
         */
        boolean onCtrlModeClick(lxFlySetView view, boolean isMode2);

        /**
         * Called only when the distance-limit toggle is off, so isOn always arrives as false;
         * turning it on is left to the host through setLimitDOn.
         */
        void onLimitDClick(lxFlySetView view, boolean isOn);

        /**
         * Called after the labels are already switched and the choice saved.
         */
        void onUnitClick(lxFlySetView view, boolean isMetric);

        /**
         * Reached both from a list row click and from the adapter's own onRecordClick.
         */
        void onRecordSelected(lxFlySetView view, VelneRiaHelper.AircraftState rec);

        /**
         * isOpen is the inverse of the current GPS button selection; the button itself changes
         * only through setGpsState.
         */
        void onGpsClick(lxFlySetView view, boolean isOpen);

        /**
         * type 0 is the geomagnetic check and 1 the gyro check; for type 0 the returned value
         * becomes the minimum gap in milliseconds before the next type 0 request.
         */
        long onSensorCheck(lxFlySetView view, int type);
    }
    public SharedPreferences prefs = null;
    public Mode mode = Mode.Drone;
    public Context context = null;
    public FrameLayout mainView = null;
    public FrameLayout droneView;
    public FrameLayout ctrlView = null;
    public ScrollView droneScrollV = null;
    /**
     * Novice state derived at the last sync, so hasNoviceChanged can compare it with the current
     * toggle.
     */
    public boolean isInRange = false;
    /**
     * Snapshots of the two limit toggles taken during sync, used by hasLimitHChanges and
     * hasLimitDChanges.
     */
    public boolean limtHSelected = false;
    public boolean limtDSelected = false;
    /**
     * Slider values snapshotted at the end of each sync; hasParamChanges and hasRadiusChanged
     * compare against them.
     */
    public int savedAltitude = 0;
    public int savedDistance = 0;
    public int savedRadius = 0;
    public int savedReturn = 0;
    public FlyRecAdapter recAdapter;
    public VelneRiaHelper recordStore = VelneRiaHelper.getInstance();
    public Listener callback = null;
    /**
     * Starts at -1 so the first setCtrlMode call with 1 or 2 always updates the mode buttons.
     */
    public int ctrlModeIndex = -1;
    /**
     * True after novice mode is switched off, false after any touch or reset on a slider.
     */
    public boolean userAdjusted = false;
    /**
     * Gate from the bound protocol; setLimtHBtnEnable ANDs it in, so the altitude-limit toggle
     * stays disabled when the drone does not report support.
     */
    public boolean limtHAllowed = false;
    public boolean isRoundFence = false;
    /**
     * -1 means unknown; setGpsState skips values equal to this, so an initial -1 leaves the GPS
     * button untouched.
     */
    public int gpsState = -1;
    /**
     * Taken from non-negative layout params; layoutViews derives every frame from these two
     * numbers.
     */
    public float viewWidth = 0;
    public float viewHeight = 0;
    /**
     * Time of the last accepted geomagnetic check request, paired with sensorInterval for
     * throttling in onActionClick.
     */
    public long lastSensorTime = 0;
    public long lastSyncTime = 0;
    public long sensorInterval = 0;
    public long lastTickTime = 0;
    /**
     * Used for the unit buttons' corner radii; layoutViews replaces it with 0.2 times the unit
     * button height.
     */
    public float cornerRadius = 10.0F;

    /**
     * Style 2 picks the second icon and tip; any other value picks the first.
     */
    public void showCeoTip(int style) {
        geoCheckView.setIconAndTip(
                style==2?R.mipmap.chk_ceo_2:R.mipmap.chk_ceo_1,
                context.getString(style==2? R.string.lxFlySetView_ceoTipx2:R.string.lxFlySetView_ceoTipx1));
    }


    /**
     * Mode index 2 selects ctrlMode2 and any other index selects ctrlMode1, so the two buttons are
     * always mutually exclusive; a repeated index returns without touching them.
     */
    public void setCtrlMode(int modeIdx) {
        if(ctrlModeIndex==modeIdx) return;
        ctrlModeIndex = modeIdx;
        ctrlMode1.setSel(modeIdx!=2);
        ctrlMode2.setSel(modeIdx==2);
    }


    /**
     * All three constructors finish with init, so the view is fully wired whichever way it is
     * inflated.
     */
    public lxFlySetView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public lxFlySetView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lxFlySetView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Short unit suffix passed to the slider labels, not localized, unlike getUnitText.
     */
    public static String getUnitName(boolean isMetric) {
        return isMetric ? "m" : "ft";
    }

    public static String getUnitText(boolean isMetric, @NonNull Context ctx) {
        return ctx.getString(isMetric ? R.string.unit_m : R.string.unit_ft);
    }

    /**
     * Multiplier from metres to feet for display, for example 120 m shows as 393.6 ft; values stay
     * stored in metres.
     */
    public static float getUnitScale(boolean isMetric) {
        return isMetric ? 1.0F : 3.28F;
    }

    /**
     * Same factor as getUnitScale applied to a value, for example 30 becomes 98.4 in feet.
     */
    public static float convertValue(boolean isMetric, float value) {
        return value * (isMetric ? 1.0F : 3.28F);
    }

    public static String getSpeedUnitText(boolean isMetric, @NonNull Context ctx) {
        return isMetric ? ctx.getString(R.string.unit_ms) : ctx.getString(R.string.unit_ft) + "/s";
    }

    /**
     * Reads the flag without an instance, defaulting to metric when nothing is saved yet.
     */
    public static boolean readMetricPref(@NonNull Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("lxConfigureView", 0);
        return sp.getBoolean("eUnitKey", true);
    }

    /**
     * Applies slider ranges for the chosen fence shape; it must run before a sync, because the
     * syncs clamp reported values against the sliders' minValue and maxValue.
     */
    private void setFenceType(boolean isRoundFence){
        // Round fence passes the triples (15,120,15) for altitude, (15,500,15) for distance,
        // (5,50,5) for radius and (15,50,15) for return height.
        if(isRoundFence){
            distanceSlider.extendedRange = true;
            distanceSlider.setExtendedRange(true);
            altitudeSlider.setRange(15, 120, 15);
            distanceSlider.setRange(15, 500, 15);
            radiusSlider.setRange(5, 50, 5);
            returnHSlider.setRange(15, 50, 15);
        }else {
            distanceSlider.extendedRange = false;
            distanceSlider.setExtendedRange(false);
            altitudeSlider.setRange(30, 120, 30);
            // Passes false so the current distance value is kept while only the limit range
            // changes.
            applyHorizontalLimit(false);
            radiusSlider.setRange(5, 30, 5);
            returnHSlider.setRange(15, 30, 15);
        }
    }


    /**
     * In novice mode fixed defaults are used, so no parameter change is reported.
     */
    public boolean hasParamChanges() {
        if (this.noviceBtn.getSel()) return false;
        int d = this.getDistanceValue(false);
        int a = this.getAltitudeValue(false);
        int h = this.getReturnValue(false);
        // Distance goes through getDistanceValue, which caps values above maxValue. Altitude goes
        // through getAltitudeValue, which reports 65535 while the altitude limit toggle is on.
        return a != this.savedAltitude || d != this.savedDistance || h != this.savedReturn;
    }

    /**
     * Radius is checked apart from the other three values, so callers can tell whether to send the
     * radius alone.
     */
    public boolean hasRadiusChanged() {
        if (this.noviceBtn.getSel()) return false;
        int r = this.getRadiusValue(false);
        return r != this.savedRadius;
    }

    /**
     * True when the novice toggle no longer matches the state derived at the last sync.
     */
    public boolean hasNoviceChanged() {
        return this.isInRange != this.noviceBtn.getSel();
    }

    /**
     * Any one of the five checks is enough to report the panel as changed on close; the debug log
     * evaluates the same checks first.
     */
    public boolean hasPendingChanges() {
        AppLog.debug("lxConfigureView", "围栏 检测 {围栏:%d D:%d A:%d H:%d  半径:%d R:%d  开关:%d  滑动:D:%d A:%d H:%d R:%d} 新手:%d  围栏关:%d", this.hasParamChanges()?1:0, this.distanceSlider.unlimited?1:0, this.altitudeSlider.unlimited?1:0, this.returnHSlider.unlimited?1:0, this.hasRadiusChanged()?1:0, this.radiusSlider.unlimited?1:0, this.hasNoviceChanged()?1:0, this.distanceSlider.isSliding()?1:0,  this.altitudeSlider.isSliding()?1:0, this.returnHSlider.isSliding()?1:0, this.radiusSlider.isSliding()?1:0, this.noviceBtn.getSel()?1:0, this.areSlidersEnabled()?1:0);
        return this.hasParamChanges() || this.hasRadiusChanged() || this.hasNoviceChanged() || this.hasLimitHChanges() || this.hasLimitDChanges();
    }

    public boolean isCheckMode() {
        return mode == Mode.Check;
    }

    /**
     * True only when both distance and altitude sliders carry the unlimited flag, which
     * setNoviceSelected sets when novice is turned off.
     */
    public boolean areSlidersEnabled() {
        return distanceSlider.unlimited && altitudeSlider.unlimited;
    }

    /**
     * A disabled toggle never counts as changed, even if its selection differs from the snapshot.
     */
    public boolean hasLimitDChanges() {
        return this.limtDBtn.getIsEnable() && this.limtDSelected != this.limtDBtn.getSel();
    }

    /**
     * Effective state: a selected but disabled toggle reads as off.
     */
    public boolean isLimitDOn() {
        return this.limtDBtn.getIsEnable() && this.limtDBtn.getSel();
    }

    /**
     * Same rule as hasLimitDChanges for the altitude-limit toggle.
     */
    public boolean hasLimitHChanges() {
        return this.limtHBtn.getIsEnable() && this.limtHSelected != this.limtHBtn.getSel();
    }

    public boolean isLimitHOn() {
        return this.limtHBtn.getIsEnable() && this.limtHBtn.getSel();
    }

    public boolean isNovice() {
        return this.noviceBtn.getSel();
    }

    /**
     * Tolerates a missing gpsBtn and skips work when the enabled state is unchanged.
     */
    private void setGpsBtnEnable(boolean enable) {
        if (this.gpsBtn == null) return;
        if (enable == this.gpsBtn.getIsEnable()) return;
        this.gpsBtn.setEnable(enable);
        // Only the surrounding row is dimmed to 0.3; the button keeps full opacity so it is not
        // dimmed twice.
        this.gpsBtn.setAlpha(1.0F);
        this.gpsView.setAlpha(enable ? 1.0F : 0.3F);
    }

    /**
     * The row alpha and the button's enabled state move together.
     */
    private void setLimtDBtnEnable(boolean enable) {
        this.limtDView.setAlpha(enable ? 1.0F : 0.3F);
        this.limtDBtn.setEnable(enable);
    }

    private void setLimtHBtnEnable(boolean enable) {
        // The view is enabled only when both the caller and limtHAllowed allow it.
        enable = this.limtHAllowed && enable;
        this.limtHView.setAlpha(enable ? 1.0F : 0.3F);
        this.limtHBtn.setEnable(enable);
    }

    /**
     * Selects one tab button, shows its container and hides the others, and always clears the tip
     * line.
     */
    private void setMode(Mode newMode) {
        this.mode = newMode;
        this.droneBtn.setSel(newMode == Mode.Drone);
        this.checkBtn.setSel(newMode == Mode.Check);
        this.flyRecBtn.setSel(newMode == Mode.FlyRec);
        this.droneScrollV.setVisibility(newMode == Mode.Drone ? View.VISIBLE : View.GONE);
        this.checkView.setVisibility(newMode == Mode.Check ? View.VISIBLE : View.GONE);
        this.hScrollView.setVisibility(newMode == Mode.FlyRec ? View.VISIBLE : View.GONE);
        // The tip line is hidden on every tab switch, whatever the new mode.
        this.tipText.setVisibility(View.GONE);
    }

    public HorizontalScrollView hScrollView;
    public TextView valueText;

    public TextView appUnit;
    public TextView britishText;
    public TextView dateTx;
    public TextView distTx;
    public FrameLayout flyRecView;
    public TextView heightTx;
    public TextView latTx;
    public FrameLayout lineView;
    public TextView longTx;
    public TextView metricText;
    public TextView noviceText;
    public ListView recListView;
    public TextView tipText;

    public lxLineBtn droneBtn;
    public lxTBSlider altitudeSlider;
    public lxTBSlider distanceSlider;
    public lxTBSlider radiusSlider;
    public lxTBSlider returnHSlider;
    public TextView returnHSlTip;
    public FrameLayout checkView;
    public lxLineBtn checkBtn;
    public FrameLayout gpsView;
    public FrameLayout gpsLine;
    public TextView gpsText;
    public TextView gpsTip;
    public lxImgBtn gpsBtn;

    public FrameLayout ctrlModeView;
    public FrameLayout ctrlModeLine;
    public TextView ctrlModeText;
    public lxCtrlModeView ctrlMode2;
    public lxCtrlModeView ctrlMode1;
    public TextView noviceTip;

    public lxImgBtn noviceBtn;
    public FrameLayout limtDView;
    public TextView limtDTx;
    public TextView limtDTip;
    public lxImgBtn limtDBtn;
    public FrameLayout limtHView;
    public TextView limtHTx;
    public TextView limtHTip;
    public lxImgBtn limtHBtn;
    public lxLineBtn flyRecBtn;
    public lxCheckSensor geoCheckView;
    public lxCheckSensor gyoCheckView;


    /**
     * Wires every button; init calls it once after all views are found.
     */
    public final void setClickListeners() {
        // Tapping the backdrop closes the panel: it hides itself, logs the slider state, and
        // reports pending changes to the host.
        this.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lxFlySetView.this.setVisibility(GONE);
               String  arg="围栏 设置: 半径:%-4d 距离:%-4d 高度:%-4d 返航:%-4d  新手:%d  围栏关:%d   Zero:%d";
                AppLog.debug("lxConfigureView",arg, (int)lxFlySetView.getRadiusSlider(lxFlySetView.this).value, (int)lxFlySetView.getDistanceSlider(lxFlySetView.this).value, (int)lxFlySetView.getAltitudeSlider(lxFlySetView.this).value, (int)lxFlySetView.getReturnSlider(lxFlySetView.this).value, lxFlySetView.isInRange(lxFlySetView.this)?1:0, lxFlySetView.this.areSlidersEnabled()?1:0, lxFlySetView.this.isUserAdjusted()?1:0);
                if (lxFlySetView.this.callback != null) {
                    // hasPendingChanges is evaluated after hiding, against the snapshot from the
                    // last bind.
                    lxFlySetView.this.callback.onClose(lxFlySetView.this, lxFlySetView.this.hasPendingChanges());
                }
            }
        });
        // The empty listener makes ctrlView clickable, so taps on it are consumed there and do not
        // fall through to views beneath.
        this.ctrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Toggles novice mode; see setNoviceSelected for what each state does to the sliders.
        this.noviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = lxFlySetView.getNoviceButton(lxFlySetView.this).getSel();
                setNovice(lxFlySetView.this, !selected);
            }
        });
        // Flips the altitude-limit toggle through setNoviceOn, which calls setLimitHSelected and
        // then reapplies slider editability.
        this.limtHBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = lxFlySetView.getLimitHButton(lxFlySetView.this).getSel();
                setNoviceOn(lxFlySetView.this, !selected);
            }
        });
        // Turning the distance limit off is handled locally; turning it on only asks the host,
        // which may call setLimitDOn(true, ...) later.
        this.limtDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = lxFlySetView.getLimitDButton(lxFlySetView.this).getSel();
                if (selected) {
                    // saveValue false keeps the current distance and only narrows the range to the
                    // 200 limit.
                    lxFlySetView.this.setLimitDOn(false, false);
                } else if (lxFlySetView.this.callback != null) {
                    lxFlySetView.this.callback.onLimitDClick(lxFlySetView.this,selected);
                }
            }
        });
        // Only notifies the host; the button state follows whatever the host later passes to
        // setGpsState.
        this.gpsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean open = !lxFlySetView.getGpsButton(lxFlySetView.this).getSel();
                if (lxFlySetView.this.callback != null) {
                    lxFlySetView.this.callback.onGpsClick(lxFlySetView.this, open);
                }
            }
        });
        // The three tab buttons all route through switchMode, which calls setMode.
        this.droneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lxFlySetView.switchMode(lxFlySetView.this, Mode.Drone);
            }
        });
        this.checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lxFlySetView.switchMode(lxFlySetView.this, Mode.Check);
            }
        });
        this.flyRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lxFlySetView.switchMode(lxFlySetView.this, Mode.FlyRec);
            }
        });
        // setLimitHOn forwards to updateLabels(true, true), switching labels to metres and saving
        // the choice before the host is told.
        metricText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lxFlySetView.setLimitHOn(lxFlySetView.this, true, true);
                if (lxFlySetView.this.callback != null) {
                    lxFlySetView.this.callback.onUnitClick(lxFlySetView.this, true);
                }
            }
        });

        // Same path with false, switching to feet and saving.
        this.britishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lxFlySetView.setLimitHOn(lxFlySetView.this, false, true);
                if (lxFlySetView.this.callback != null) {
                    lxFlySetView.this.callback.onUnitClick(lxFlySetView.this, false);
                }
            }
        });
    }

    /**
     * On non-round fences the distance range is capped at 350 when the distance-limit toggle is on
     * and at 200 otherwise, starting at 30 with step 30. Round fences skip this and only refresh
     * labels.
     */
    public final void applyHorizontalLimit(boolean saveValue) {
        if(!isRoundFence) {
            float max = this.limtDBtn.getSel() ? 350.0F : 200.0F;
            // With saveValue the slider jumps to the new cap, for example 350 right after the
            // limit is enabled.
            if (saveValue) distanceSlider.value = max;
            distanceSlider.setLimtRange(30.0F, max, 30.0F);
        }
        // Labels are refreshed in both cases because the distance label depends on the new range.
        updateLabels(this.isMetric, false);
    }

    /**
     * Sets the toggle before applyHorizontalLimit reads it to pick 350 or 200.
     */
    public  void setLimitDOn(boolean isOn,boolean saveValue) {
        this.limtDBtn.setSel(isOn);
        this.applyHorizontalLimit(saveValue);
    }


    /**
     * Only forwards to updateLabels, with isShow as the metric flag and setText as the save flag.
     */
    public static void setLimitHOn( lxFlySetView vw, boolean isShow, boolean setText) {
        vw.updateLabels(isShow, setText);
    }


    public static lxTBSlider getAltitudeSlider(lxFlySetView vw) {
        return vw.altitudeSlider;
    }

    public static lxTBSlider getDistanceSlider(lxFlySetView vw) {
        return vw.distanceSlider;
    }

    public static lxImgBtn getGpsButton(lxFlySetView vw) {
        return vw.gpsBtn;
    }

    public static lxImgBtn getLimitDButton(lxFlySetView vw) {
        return vw.limtDBtn;
    }

    public static lxImgBtn getLimitHButton(lxFlySetView vw) {
        return vw.limtHBtn;
    }

    public static lxImgBtn getNoviceButton(lxFlySetView vw) {
        return vw.noviceBtn;
    }

    public static lxTBSlider getRadiusSlider(lxFlySetView vw) {
        return vw.radiusSlider;
    }

    public static lxTBSlider getReturnSlider(lxFlySetView vw) {
        return vw.returnHSlider;
    }

    public static boolean isInRange(lxFlySetView vw) {
        return vw.isInRange;
    }

    /**
     * Forwards to setLimitHSelected; it does not touch the novice toggle.
     */
    public static void setNoviceOn(lxFlySetView vw, boolean selected) {
        vw.setLimitHSelected(selected);
    }

    public static void switchMode(lxFlySetView vw, Mode newMode) {
        vw.setMode(newMode);
    }

    /**
     * Re-running setEditable is needed because the altitude slider's enabled state and value text
     * depend on this toggle.
     */
    public final void setLimitHSelected(boolean selected) {
        this.limtHBtn.setSel(selected);
        this.setEditable(!this.noviceBtn.getSel());
    }

    public static void setNovice(lxFlySetView vw, boolean selected) {
        vw.setNoviceSelected(selected);
    }

    /**
     * Turning novice on locks editing and resets all four sliders to their defaults, with the
     * unlimited flags cleared. Turning it off unlocks editing, pushes distance to its limit
     * maximum and altitude to its maximum, and marks both unlimited. Radius and return height are
     * left as they were.
     */
    public final void setNoviceSelected(boolean selected) {
        this.noviceBtn.setSel(selected);
        this.setEditable(!selected);
        // userAdjusted records that novice was turned off by this call.
        this.userAdjusted = !selected;
        // getmaxLimtValue is used for distance because its usable range can be narrower than
        // maxValue on non-round fences.
        this.distanceSlider.setValue(selected ? this.distanceSlider.defValue : this.distanceSlider.getmaxLimtValue());
        this.distanceSlider.unlimited =!selected;
        this.altitudeSlider.setValue(selected ? this.altitudeSlider.defValue : this.altitudeSlider.maxValue);
        this.altitudeSlider.unlimited = !selected;
        // Inside this branch selected is true, so each ternary below always picks defValue and
        // each unlimited flag becomes false.
        if(selected) {

            this.radiusSlider.setValue(selected ? this.radiusSlider.defValue : this.radiusSlider.maxValue);
            this.radiusSlider.unlimited = !selected;
            this.returnHSlider.setValue(selected ? this.returnHSlider.defValue : this.returnHSlider.maxValue);
            this.returnHSlider.unlimited = !selected;
        }
    }

    /**
     * Both a row click on the list and the adapter's own click callback end in
     * Listener.onRecordSelected.
     */
    public final void initRecList() {
        this.recListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Assumes every adapter item is an AircraftState; another type would fail the
                // cast.
                VelneRiaHelper.AircraftState rec = (VelneRiaHelper.AircraftState)parent.getAdapter().getItem(position);
                rec.toString();
                if (lxFlySetView.this.callback != null) {
                    lxFlySetView.this.callback.onRecordSelected(lxFlySetView.this, rec);
                }
            }
        });
        // The adapter is built over the store's record list once; later record changes must reach
        // the adapter through that list or the adapter itself.
        this.recAdapter = new FlyRecAdapter(this.context, this.recordStore.getRecords());
        // -1 starts the list with no row selected.
        this.recAdapter.setSelectedIndex(-1);
        this.recAdapter.listener = this;
        this.recListView.setAdapter(this.recAdapter);
        this.recListView.setDividerHeight(0);
    }

    /**
     * Current unit; set by updateLabels and first read from preferences in init.
     */
    public boolean isMetric = false;

    /**
     * Radius and distance follow editable directly. Altitude is also locked while the
     * altitude-limit toggle is on, and return height also needs its adjustable flag from the last
     * sync.
     */
    public final void setEditable(boolean editable) {
        this.radiusSlider.setEnable(editable);
        this.distanceSlider.setEnable(editable);
        boolean limtHOn = this.limtHBtn.getSel();
        this.altitudeSlider.setEnable(!limtHOn && editable);
        this.returnHSlider.setEnable(this.returnHSlider.adjustable && editable);
        // While the altitude limit is on, the altitude slider hides its value text.
        this.altitudeSlider.setVTxtHidden(limtHOn);
        // The distance-limit toggle is enabled and dimmed together with the sliders.
        this.setLimtDBtnEnable(editable);
    }

    /**
     * Refreshes every unit-dependent text and the unit button backgrounds, and optionally saves
     * the unit to preferences. It always pushes the unit to the record adapter.
     */
    public final void updateLabels(boolean isMetric, boolean saveToPref) {
        // During init setFenceType runs before initRecList, so this guard turns that early call
        // into a no-op, including the save and the adapter update.
        if (this.recAdapter == null) {
            return;
        } else {
            this.isMetric = isMetric;
            // Uses the radius set by the last layoutViews, so layout must run before labels to get
            // the scaled corners.
            float r = this.cornerRadius;
            float[] topRadii = new float[]{r, r, 0, 0, 0, 0, r, r};
            float[] bottomRadii = new float[]{0, 0, r, r, r, r, 0, 0};
            // The selected unit button gets one colour and the other button the second colour; the
            // two corner arrays round complementary corners of the pair.
            AppUtils.setCornerBackground(isMetric ? -12668197 : -12566464, 0, 0, topRadii, this.metricText);
            AppUtils.setCornerBackground(isMetric ? -12566464 : -12668197, 0, 0, bottomRadii, this.britishText);
            // 400 or 500 is only shown in the altitude-limit tip; sliders are not limited by it
            // here.
            int fenceLimit = !this.isRoundFence ? 400 : 500;
            // Slider labels get the scale and unit suffix to display converted values; the stored
            // slider values stay in metres.
            float scal = getUnitScale(isMetric);
            String def = this.context.getString(R.string.lxFlySetView_DefPerTx);
            String unn = getUnitName(isMetric);
            this.altitudeSlider.setLabels(scal, this.context.getString(R.string.configure_AltitudeTx), def, unn);
            // Round fences use the limit-aware label on the distance slider, matching its extended
            // range.
            if(this.isRoundFence)
                this.distanceSlider.setLimtLabels(scal, this.context.getString(R.string.configure_DistanceTx), def, unn);
            else
                this.distanceSlider.setLabels(scal, this.context.getString(R.string.configure_DistanceTx), def, unn);
            this.radiusSlider.setLabels(scal, this.context.getString(R.string.configure_RadiusTx), def, unn);
            this.returnHSlider.setLabels(scal, this.context.getString(R.string.configure_ReturnTx), def, unn);
            // In feet the tips show 350 times 3.28, which is 1148, and 500 times 3.28, which is
            // 1640 on a round fence.
            this.limtDTip.setText(String.format(Locale.ENGLISH, this.context.getString(R.string.state_fd_title_tip), 350.0F * scal, unn));
            this.limtHTip.setText(String.format(Locale.ENGLISH, this.context.getString(R.string.state_fh_title_tip), fenceLimit * scal, unn));

        }

        // commit writes synchronously, so the saved unit is on disk before the host's onUnitClick
        // runs.
        if (saveToPref) {
            SharedPreferences.Editor edt = this.prefs.edit();
            edt.putBoolean("eUnitKey", this.isMetric);
            edt.commit();
        }


        // Record rows follow the same unit as the settings panel.
        this.recAdapter.setMetric(isMetric);
    }


    /**
     * Loads limits from a DroneProtocol into the sliders and snapshots them. With null, each
     * slider falls back to its default value and all toggles go off.
     */
    public final void syncFromMission(DroneProtocol prot, boolean isRoundFence) {
        // The distance-limit toggle is taken from prot.isMetric(), before the ranges and values
        // below depend on it.
        this.setLimitDOn(prot!=null && prot.isMetric(), false);
        // Snapshot taken right after setting, so hasLimitDChanges starts from false.
        this.limtDSelected = this.limtDBtn.getSel();
        // Radius comes from getAltitudeLimit, distance from getMaxDistance, altitude from
        // getMaxHeight and return height from getReturnAltitude.
        int radius =  (int)(prot != null ? prot.getAltitudeLimit(): this.radiusSlider.defValue);
        int maximum = (int)(prot != null ? prot.getMaxDistance() : this.distanceSlider.defValue);
        int minimum = (int)(prot != null ? prot.getMaxHeight() : this.altitudeSlider.defValue);
        int stop    = (int)(prot != null ? prot.getReturnAltitude() : this.returnHSlider.defValue);

        // A distance outside [minValue, maxValue] is replaced by the limit maximum, for example 0
        // reported by the drone becomes the cap.
        maximum = maximum >= (int)this.distanceSlider.minValue && maximum <=  (int)this.distanceSlider.maxValue? maximum : (int)this.distanceSlider.getmaxLimtValue();
        // The altitude upper bound is exclusive, so maxValue itself and anything outside the range
        // all end as maxValue, which sets the altitude preset.
        minimum = minimum >= (int)this.altitudeSlider.minValue && minimum <  (int)this.altitudeSlider.maxValue? minimum : (int)this.altitudeSlider.maxValue;
        this.radiusSlider.setValue(radius);
        // Each preset flag marks a value at its novice default: radius at most 5, distance at the
        // limit cap, altitude at maximum, return height at most 15.
        this.radiusSlider.setPreset(radius<=5);
        this.distanceSlider.setValueLimt(maximum);
        this.distanceSlider.setPreset(maximum == (int)this.distanceSlider.getmaxLimtValue());
        this.altitudeSlider.setValue(minimum);
        this.altitudeSlider.setPreset(minimum == (int)this.altitudeSlider.maxValue);
        this.returnHSlider.setValue(stop);
        this.returnHSlider.setPreset(stop<=15);//最小值
        this.returnHSlider.adjustable = true;
        // Snapshots use the slider values after setValue, which may differ from the raw numbers if
        // the slider adjusts them.
        this.savedRadius = (int) this.radiusSlider.value;
        this.savedDistance = (int) this.distanceSlider.value;
        this.savedAltitude = (int) this.altitudeSlider.value;
        this.savedReturn = (int) this.returnHSlider.value;
        // Novice is reported only when no slider is marked unlimited and all four values sit at
        // their preset, for example radius 5, distance at cap, maximum altitude and return height
        // 15.
        this.isInRange = !this.areSlidersEnabled() && this.radiusSlider.isPreset() && this.distanceSlider.isPreset() && this.altitudeSlider.isPreset() && this.returnHSlider.isPreset();
        String.format(Locale.ENGLISH, "围栏 新手: %d %d %d %d %d", this.areSlidersEnabled()?1:0, this.radiusSlider.isPreset()?1:0,  this.distanceSlider.isPreset()?1:0, this.altitudeSlider.isPreset()?1:0, this.returnHSlider.isPreset()?1:0);
        this.noviceBtn.setSel(this.isInRange);//新手功能状态
        // Must be set before setLimtHBtnEnable below, which ANDs it in.
        this.limtHAllowed = prot!=null && prot.isSupportedFlag();
        // The toggle is disabled while novice is on.
        this.setLimtHBtnEnable(!this.isInRange);
        // Selection is set before setEditable, which reads it to lock the altitude slider.
        this.limtHBtn.setSel(prot != null && prot.supportsExtended()); //开关状态
        this.limtHSelected = this.limtHBtn.getSel();
        // Novice state decides whether the sliders can be edited.
        this.setEditable(!this.isInRange);
        // The control-mode and GPS rows are hidden after every sync.
        this.ctrlModeView.setVisibility(GONE);
        this.gpsView.setVisibility(GONE);
        // Passes a flag for speed mode 0 to onLimitChanged, which has no body here.
        this.onLimitChanged(prot != null && prot.getSpeedMode() == 0);
        // GPS state is -1 unless the control mode is 7 or higher; then it is 1 while hovering and
        // 0 otherwise.
        this.setGpsState(prot != null && prot.getControlMode() >= 7 ? (prot.isHovering() ? 1 : 0) : -1);
        String msg = "围栏 同步: 半径:%-4d 距离:%-4d 高度:%-4d 返航:%-4d  新手:%d  围栏关:%d";
        AppLog.info("lxConfigureView",msg, radius, maximum, minimum, stop, this.isInRange?1:0, this.areSlidersEnabled()?1:0);
    }




    /**
     * Same flow as syncFromMission for a DroneProtocol2 status packet. The differences are that it
     * leaves the distance-limit selection alone, return height is adjustable only for extended
     * frames, and the distance snapshot goes through getDistanceValue. init calls it with null to
     * fill defaults.
     */
    public final void syncFromStatus(DroneProtocol2.GpsInfo prot, boolean isRoundFence) {
        int radius =  (int)(prot != null ? prot.getCircleRadius(): this.radiusSlider.defValue);
        int maximum = (int)(prot != null ? prot.getFenceDistance() : this.distanceSlider.defValue);
        int minimum = (int)(prot != null ? prot.getFenceAltitude() : this.altitudeSlider.defValue);
        int stop    = (int)(prot != null ? prot.getReturnAltitude() : this.returnHSlider.defValue);
        AppLog.warn("lxConfigureView","围栏: altitude:%d",minimum);
        // Same clamping rules as syncFromMission: distance falls back to the limit cap, altitude
        // to maxValue.
        maximum = maximum >= (int)this.distanceSlider.minValue && maximum <=  (int)this.distanceSlider.maxValue? maximum : (int)this.distanceSlider.getmaxLimtValue();
        minimum = minimum >= (int)this.altitudeSlider.minValue && minimum <  (int)this.altitudeSlider.maxValue? minimum : (int)this.altitudeSlider.maxValue;
        this.radiusSlider.setValue(radius);
        this.radiusSlider.setPreset(radius<=5);
        this.distanceSlider.setValueLimt(maximum);
        this.distanceSlider.setPreset(maximum == (int)this.distanceSlider.getmaxLimtValue());
        this.altitudeSlider.setValue(minimum);
        this.altitudeSlider.setPreset(minimum == (int)this.altitudeSlider.maxValue);
        this.returnHSlider.setValue(stop);
        this.returnHSlider.setPreset(stop<=15);//最小值
        // Only here can return height become non-adjustable; syncFromMission always sets it back
        // to true.
        this.returnHSlider.adjustable =  (prot != null && prot.isExtendedFrame()); //是否可调整返航
        this.savedRadius = (int) this.radiusSlider.value;
        // Uses the same capped read as hasParamChanges, so an uncapped value does not look like a
        // change right after sync.
        this.savedDistance = this.getDistanceValue(false);
        this.savedAltitude = (int) this.altitudeSlider.value;
        this.savedReturn = (int) this.returnHSlider.value;
        this.isInRange = !this.areSlidersEnabled() && this.radiusSlider.isPreset() && this.distanceSlider.isPreset() && this.altitudeSlider.isPreset() && this.returnHSlider.isPreset();
        this.noviceBtn.setSel(this.isInRange);   //新手功能状态
        // Altitude-limit availability comes from isCalibrating and its selection from
        // isSpecialAltitude.
        this.limtHAllowed =  prot!=null && prot.isCalibrating();
        this.setLimtHBtnEnable(!this.isInRange);
        this.limtHBtn.setSel(prot != null && prot.isSpecialAltitude());   //开关状态
        this.limtHSelected = this.limtHBtn.getSel();
        this.setEditable(!this.isInRange);
        // Repeats the enable that setEditable just applied, then snapshots the distance-limit
        // selection as it stands.
        this.setLimtDBtnEnable(!this.isInRange);
        this.limtDSelected = this.limtDBtn.getSel();
        this.ctrlModeView.setVisibility(GONE);
        this.gpsView.setVisibility(GONE);
        this.onLimitChanged(prot != null && prot.isHoldOrGpsLockMode());
        this.setGpsState(prot==null?-1:prot.getNavigationState());
        String  arg = "围栏 同步: 半径:%-4d 距离:%-4d 高度:%-4d 返航:%-4d  新手:%d  围栏关:%d";
        AppLog.info("lxConfigureView",arg, radius, maximum, minimum, stop, this.isInRange?1:0, this.areSlidersEnabled()?1:0);
    }



    /**
     * Maps -1 to off and disabled, 0 to off and enabled, 1 to on and enabled; other values are
     * stored without changing the button.
     */
    public void setGpsState(int state) {
        if (this.gpsBtn == null) return;
        // Repeated states return early, so a caller cannot force a refresh by sending the same
        // value twice.
        if (this.gpsState == state) return;
        this.gpsState = state;
        switch (state) {
            case -1:
                this.gpsBtn.setSel(false);
                this.setGpsBtnEnable(false);
                break;
            case 0:
                this.gpsBtn.setSel(false);
                this.setGpsBtnEnable(true);
                break;
            case 1:
                this.gpsBtn.setSel(true);
                this.setGpsBtnEnable(true);
                break;
        }

    }

    /**
     * Styles the control-mode title from the first '(' to the end in a smaller grey font; the
     * string resource must contain '(', or indexOf gives -1 and setSpan rejects the negative
     * start.
     */
    public final void setRcModeTitle() {
        String src = this.context.getString(R.string.FlySetRcCtrlModeTiele);
        Spannable spannable = new SpannableStringBuilder(src);

        // AbsoluteSizeSpan with one argument takes pixels, so this part stays 25 px whatever the
        // screen density.
        spannable.setSpan(new AbsoluteSizeSpan(25),
                src.indexOf("("), src.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannable.setSpan(new ForegroundColorSpan(0xFF666666),
                src.indexOf("("), src.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        this.ctrlModeText.setText(spannable);
    }

    /**
     * Entry point for mission data. The order matters: row visibility before layout, ranges before
     * sync, and labels refreshed before the panel becomes visible.
     */
    public void bindMission(DroneProtocol prot, boolean isRoundFence) {
        this.isRoundFence = isRoundFence;
        // Round fences show only the altitude-limit row, and the other fence types only the
        // distance-limit row.
        this.limtHView.setVisibility(isRoundFence?VISIBLE:GONE);
        this.limtDView.setVisibility(!isRoundFence?VISIBLE:GONE);
        // layoutViews reads the row visibility just set to stack the rows without gaps.
        this.layoutViews();
        // Ranges must be in place before the sync clamps values against them.
        this.setFenceType(isRoundFence);
        this.updateLabels(this.isMetric, false);
        this.syncFromMission(prot,isRoundFence);
        this.setVisibility(VISIBLE);
    }

    /**
     * Same sequence as bindMission, ending in syncFromStatus instead.
     */
    public void bindStatus(DroneProtocol2.GpsInfo prot, boolean isRoundFence) {
        this.isRoundFence = isRoundFence;
        this.limtHView.setVisibility(isRoundFence?VISIBLE:GONE);
        this.limtDView.setVisibility(!isRoundFence?VISIBLE:GONE);
        this.layoutViews();
        this.setFenceType(isRoundFence);
        this.updateLabels(this.isMetric, false);
        this.syncFromStatus(prot,isRoundFence);
        this.setVisibility(VISIBLE);
    }


    /**
     * Keeps radius no larger than distance and return height no larger than altitude, clears flags
     * after manual touches, and shows the live value bubble while dragging.
     */
    @Override
    public void onSliderEvent(lxTBSlider slider, lxTBSlider.SliderEvent event) {
        // LBtn events are ignored entirely, so they neither clamp nor clear flags.
        if (slider == null) return;
        if (event != lxTBSlider.SliderEvent.LBtn) {
            // keep radius within distance and return height within altitude
            if (slider != this.altitudeSlider && slider != this.returnHSlider) {
                // Only distance or radius changes can clamp the radius, for example distance 30
                // and radius 40 sets the radius to 30.
                if (slider == this.distanceSlider || slider == this.radiusSlider) {
                    if (this.distanceSlider.value < this.radiusSlider.value) {
                        this.radiusSlider.setValue(this.distanceSlider.value);
                    }
                }
            } else if (this.altitudeSlider.value < this.returnHSlider.value) {
                // Altitude or return changes clamp return height, for example altitude 30 and
                // return 50 sets return to 30.
                this.returnHSlider.setValue(this.altitudeSlider.value);
            }
            // Any touch or reset leaves the unlimited mode for that slider and clears
            // userAdjusted.
            if (event == lxTBSlider.SliderEvent.TDown
                    || event == lxTBSlider.SliderEvent.TMove
                    || event == lxTBSlider.SliderEvent.TUp
                    || event == lxTBSlider.SliderEvent.ReDef) {
                slider.unlimited = false;
                this.userAdjusted = false;
            }
            // Non-touch events hide the bubble; during TDown and TMove it shows the value, and TUp
            // hides it.
            if (event != lxTBSlider.SliderEvent.TDown && event != lxTBSlider.SliderEvent.TMove && event != lxTBSlider.SliderEvent.TUp) {
                this.valueText.setVisibility(GONE);
            } else {
                // The value is shown in the current unit and truncated, for example 30 m in feet
                // shows 98.
                this.valueText.setText(String.format(Locale.ENGLISH, "%d", (int)convertValue( this.isMetric, slider.value)));
                this.valueText.setVisibility(event == lxTBSlider.SliderEvent.TUp ? GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Geomagnetic checks are throttled by the interval the host returned last time; gyro checks
     * are always forwarded and their result ignored.
     */
    @Override
    public void onActionClick(lxCheckSensor view) {
        long now ;
        if(view== this.geoCheckView){
            now = System.currentTimeMillis();
            if(this.callback != null){
                // The first request always passes because both lastSensorTime and sensorInterval
                // start at 0. If the host returns 5000, further geo taps within 5 s are dropped.
                if(now -this.lastSensorTime>=this.sensorInterval){
                    this.sensorInterval = this.callback.onSensorCheck(this,0);
                    this.lastSensorTime = now;
                }
            }
        }else if(view== this.gyoCheckView ){
            if(this.callback != null){
                this.callback.onSensorCheck(this,1);
            }
        }
    }

    /**
     * Hook called at the end of each sync with a mode flag; it has no body here.
     */
    public void onLimitChanged(boolean enabled){

    }

    /**
     * Adapter-side row clicks reach the host the same way as list item clicks.
     */
    @Override
    public void onRecordClick(FlyRecAdapter adapter, VelneRiaHelper.AircraftState rec) {
            rec.toString();
            if (this.callback != null) {
              this.callback.onRecordSelected(this, rec);
            }
    }

    /**
     * Computes every frame and text size from viewWidth and viewHeight. It is called on
     * setLayoutParams and on each bind, and it must run after the row visibility is set.
     */
    public final void layoutViews() {
        float width = this.viewWidth;
        float height = this.viewHeight;
        // Base measures: one row is two fifteenths of the height, and padding is a third of a row.
        float baseUnit = height / 15.0F;
        float unit = baseUnit * 2.0F;
        float padding0 = unit / 3.0F;
        float padding1 = padding0 * 2.0F;
        // 1900/190 is 10, so the panel is ten rows wide plus padding, capped at 80% of the width.
        // For 1920x1080: baseUnit 72, unit 144, padding0 48, width min(1536, 1536).
        float ctrlWidth = Math.min(1900.0F * unit / 190.0F + padding1, width * 0.8F);
        float maxWidth = width * 0.7F;
        // A panel wider than 70% is reset to 70% plus padding; in the example 1536 > 1344 gives
        // 1392.
        if (ctrlWidth > maxWidth) {
            ctrlWidth = maxWidth + padding0;
            baseUnit = unit / 2.0F;
        }

        float col = ctrlWidth / 3.0F;
        float valueHeight = height - unit;
        float btnHeight = valueHeight - baseUnit;
        float unit2 = baseUnit * 2.0F;
        // The panel is right-aligned; in the example it starts at x = 528.
        float valueX = width - ctrlWidth;
        float valueY = height - baseUnit;
        // The value bubble sits just left of the panel, vertically centred on the area above the
        // tip line.
        AppUtils.setViewFrame(valueX - unit2 * 1.2F, valueY / 2.0F, unit2, baseUnit, this.valueText);
        AppUtils.setRoundBackground(-15066598, 2, -1, 0.15F * baseUnit, this.valueText);
        AppUtils.setViewFrame(valueX + 1.0F, 0.0F, ctrlWidth, height, this.ctrlView);
        AppUtils.setViewFrame(0.0F, unit, ctrlWidth, btnHeight + baseUnit, this.droneScrollV);
        AppUtils.setViewFrame(0.0F, unit, ctrlWidth, btnHeight, this.checkView);
        AppUtils.setViewFrame(0.0F, unit, ctrlWidth, valueHeight, this.hScrollView);
        AppUtils.setViewFrame(0.0F, 0.0F, col, unit, this.droneBtn);
        AppUtils.setViewFrame(col, 0.0F, col, unit, this.checkBtn);
        AppUtils.setViewFrame(col * 2.0F, 0.0F, col, unit, this.flyRecBtn);
        // Row content width leaves padding0 on each side, 1296 in the example.
        float contentWidth = ctrlWidth - padding1;
        float unitBtnHeight = 125.0F * unit / 190.0F;
        // Unit buttons are about two thirds of a row high and at most four heights wide, or
        // 430/1640 of the panel times 0.8. In the example that is min(379, 292).
        float unitBtnWidth = Math.min(unitBtnHeight * 4.0F, 430.0F * ctrlWidth / 1640.0F * 0.8F);
        // Set before updateLabels is called further down, so the unit buttons get corners scaled
        // to this layout.
        this.cornerRadius = unitBtnHeight * 0.2F;
        AppUtils.setViewFrame(padding0, valueY, contentWidth, baseUnit, this.tipText);
        float halfBase = baseUnit * 0.5F;
        this.tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, halfBase);
        AppUtils.setViewFrame(padding0, 0.0F, col, unit, this.appUnit);
        float stringSize = ctrlWidth - padding0;
        float offY = (unit - unitBtnHeight) / 2.0F + 0.0F;
        // Metric and imperial buttons sit side by side, right-aligned in the title row.
        AppUtils.setViewFrame(stringSize - unitBtnWidth * 2.0F, offY, unitBtnWidth, unitBtnHeight, this.metricText);
        AppUtils.setViewFrame(stringSize - unitBtnWidth, offY, unitBtnWidth, unitBtnHeight, this.britishText);
        float y = unit + 0.0F;
        AppUtils.setViewFrame(padding0, y, contentWidth, 1.0F, this.lineView);
        // Label column is 310/1640 of the row width, and the toggle is one row square at the
        // right. The tip fills what is left.
        float labelWidth = 310.0F * contentWidth / 1640.0F;
        float tipWidth = contentWidth - labelWidth - unit - padding0;
        AppUtils.setViewFrame(padding0, y, labelWidth, unit, this.noviceText);
        float tipX = padding0 + labelWidth;
        AppUtils.setViewFrame(tipX, y, tipWidth, unit, this.noviceTip);
        float btnX = tipX + tipWidth;
        AppUtils.setViewFrame(btnX, y, unit, unit, this.noviceBtn);
        // Rows stack downward from the novice row: radius, distance, altitude, return height, then
        // the optional tip, distance-limit and altitude-limit rows.
        float rowY = y + unit;
        // The tip row is always framed but only takes vertical space when visible.
        boolean showReturn = this.returnHSlTip.getVisibility() == View.VISIBLE;
        float limtHeight = unit * 1.5F;
        float tipHeight = unit * 0.4F;
        AppUtils.setViewFrame(padding0, rowY, contentWidth, unit, this.radiusSlider);
        rowY += unit;
        AppUtils.setViewFrame(padding0, rowY, contentWidth, unit, this.distanceSlider);
        rowY += unit;
        AppUtils.setViewFrame(padding0, rowY, contentWidth, unit, this.altitudeSlider);
        rowY += unit;
        AppUtils.setViewFrame(padding0, rowY, contentWidth, unit, this.returnHSlider);
        rowY += unit;
        AppUtils.setViewFrame(padding0, rowY, contentWidth, tipHeight, this.returnHSlTip);
        if (showReturn) {
            rowY += tipHeight;
        }

        AppUtils.setViewFrame(0.0F, rowY, ctrlWidth, limtHeight, this.limtDView);
        // The distance-limit row is 1.5 rows high so its title and tip text fit on two lines.
        if (this.limtDView.getVisibility() == View.VISIBLE) {
            rowY += limtHeight;
        }

        AppUtils.setViewFrame(padding0, rowY, contentWidth, unit, this.limtHView);
        if (this.limtHView.getVisibility() == View.VISIBLE) {
            rowY += unit;
        }

        this.returnHSlTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipHeight * 0.5F);
        // Inside the distance-limit row the title takes 0.6 of a row and the tip fills the rest
        // below it.
        float limtTxHeight = 0.6F * unit;
        float limtTipWidth = labelWidth + tipWidth;
        AppUtils.setViewFrame(padding0, limtTxHeight * 0.2F, limtTipWidth, limtTxHeight, this.limtDTx);
        AppUtils.setViewFrame(padding0, limtTxHeight, limtTipWidth, limtHeight - limtTxHeight, this.limtDTip);
        AppUtils.setViewFrame(btnX, (limtHeight - unit) / 2.0F, unit, unit, this.limtDBtn);
        AppUtils.setViewFrame(0.0F, 0.0F, labelWidth, unit, this.limtHTx);
        AppUtils.setViewFrame(labelWidth, 0.0F, tipWidth, unit, this.limtHTip);
        AppUtils.setViewFrame(limtTipWidth, (unit - unit) / 2.0F, unit, unit, this.limtHBtn);
        AppUtils.setViewFrame(padding0, rowY, contentWidth, unit, this.gpsView);
        AppUtils.setViewFrame(0.0F, 0.0F, contentWidth, 1.0F, this.gpsLine);
        AppUtils.setViewFrame(0.0F, 0.0F, labelWidth, unit, this.gpsText);
        float gpsTipX = labelWidth + 0.0F;
        AppUtils.setViewFrame(gpsTipX, 0.0F, tipWidth, unit, this.gpsTip);
        AppUtils.setViewFrame(gpsTipX + tipWidth, 0.0F, unit, unit, this.gpsBtn);
        float modeWidth = contentWidth * 0.5F;
        float modeImgWidth = modeWidth * 0.7F;
        float modeHeight = 0.64F * modeImgWidth;
        AppUtils.setViewFrame(padding0, rowY + unit, contentWidth, unit * 4.0F, this.ctrlModeView);
        AppUtils.setViewFrame(0.0F, 0.0F, contentWidth, 1.0F, this.ctrlModeLine);
        AppUtils.setViewFrame(0.0F, 0.0F, contentWidth, unit, this.ctrlModeText);
        float modeX = (modeWidth - modeImgWidth) / 2.0F;
        AppUtils.setViewFrame(modeX, unit, modeImgWidth, modeHeight, this.ctrlMode2);
        AppUtils.setViewFrame(modeWidth + modeX, unit, modeImgWidth, modeHeight, this.ctrlMode1);
        // The sensor check view fills the tab area below a padding0 offset at 94% of the remaining
        // height.
        AppUtils.setViewFrame((ctrlWidth - ctrlWidth) / 2.0F, padding0, ctrlWidth, (btnHeight - padding0) * 0.94F, this.geoCheckView);
        // Re-applies labels so the new cornerRadius takes effect on the unit buttons.
        this.updateLabels(this.isMetric, false);
        float titleSize = 0.25F * unit;
        this.appUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        float tipSize = unit * 0.2F;
        this.metricText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
        this.britishText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
        this.noviceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        this.noviceTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
        this.limtDTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        this.limtDTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
        this.limtHTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        this.limtHTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
        this.gpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        this.gpsTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
        this.ctrlModeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, halfBase);
        // Padding goes on the side next to the label or button, so the tip text does not touch
        // them.
        int pad = (int) padding0;
        this.noviceTip.setPadding(pad, 0, 0, 0);
        this.limtDTip.setPadding(0, 0, pad, 0);
        this.limtHTip.setPadding(pad, 0, pad, 0);
        this.gpsTip.setPadding(pad, 0, 0, 0);
        this.appUnit.setPadding(0, 0, 0, 0);
        this.metricText.setPadding(0, 0, 0, 0);
        this.britishText.setPadding(0, 0, 0, 0);
        this.setRcModeTitle();
        // Record columns: the date is 1.6 quarters of the panel width and the other four columns a
        // quarter each.
        float recTxWidth = ctrlWidth / 4.0F;
        float dateTxPad = height * 0.12F * 1.2F * 0.0F;
        float dateTxWidth = 1.6F * recTxWidth;
        float recTxHeight = 0.09F * height;
        AppUtils.setViewFrame(padding0, padding0, dateTxWidth, recTxHeight, this.dateTx);
        float recX = padding0 + dateTxWidth;
        AppUtils.setViewFrame(recX, padding0, recTxWidth, recTxHeight, this.distTx);
        recX += recTxWidth;
        AppUtils.setViewFrame(recX, padding0, recTxWidth, recTxHeight, this.heightTx);
        recX += recTxWidth;
        AppUtils.setViewFrame(recX, padding0, recTxWidth, recTxHeight, this.latTx);
        recX += recTxWidth;
        AppUtils.setViewFrame(recX, padding0, recTxWidth, recTxHeight, this.longTx);
        // The list totals 5.6 quarters plus two paddings, wider than the panel, so it needs the
        // horizontal scroll view. In the example that is 348 x 5.6 + 96 = 2044.8.
        float listWidth = recX + (recTxWidth + padding0);
        float listY = padding0 + recTxHeight;
        AppUtils.setViewFrame(0.0F, listY, listWidth, valueHeight - listY, this.recListView);
        // Column widths are passed as fractions of the row width inside the list's paddings, so
        // the adapter lines its cells up with the header labels.
        float itemWidth = listWidth - padding1;
        this.recAdapter.setItemSize(recTxHeight, padding0);
        // column widths as fractions of the item width
        float colScale = recTxWidth / itemWidth;
        this.recAdapter.setPaddings(dateTxPad / itemWidth, dateTxWidth / itemWidth, colScale, colScale, colScale, colScale);
        float recTextSize = 0.03F * height;
        this.dateTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, recTextSize);
        this.distTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, recTextSize);
        this.heightTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, recTextSize);
        this.latTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, recTextSize);
        this.longTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, recTextSize);

    }

    public boolean getIsMetric() {
        return this.isMetric;
    }

    /**
     * MATCH_PARENT and WRAP_CONTENT are negative constants, so layout runs only when both sizes
     * are explicit pixel values.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!(params.width < 0)) {
            if (!(params.height < 0)) {
                this.viewWidth = (float) params.width;
                this.viewHeight = (float) params.height;
                this.layoutViews();
            }
        }
    }

    /**
     * Builds the view tree and sets defaults. The order matters: preferences before setFenceType,
     * adapter before any save-capable updateLabels, and listeners before the null sync that fills
     * default values.
     */
    public final void init(@NonNull Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        inflater.inflate(R.layout.lx_lxflysetview, this, true);
        this.mainView = (FrameLayout) findViewById(R.id.lxFlySetViewMainView);
        this.valueText = (TextView) findViewById(R.id.lxFlySetViewValueText);
        // The value bubble stays hidden until a slider is touched.
        this.valueText.setVisibility(View.GONE);
        this.ctrlView = (FrameLayout) findViewById(R.id.lxFlySetViewCtrlView);
        this.droneBtn = (lxLineBtn) findViewById(R.id.lxFlySetViewDroneBtn);
        this.checkBtn = (lxLineBtn) findViewById(R.id.lxFlySetViewCheckBtn);
        this.flyRecBtn = (lxLineBtn) findViewById(R.id.lxFlySetViewFlyRecBtn);
        this.droneScrollV = (ScrollView) findViewById(R.id.lxFlySetViewDroneScrolV);
        this.droneView = (FrameLayout) findViewById(R.id.lxFlySetViewDroneView);
        this.checkView = (FrameLayout) findViewById(R.id.lxFlySetViewCheckView);
        this.hScrollView = (HorizontalScrollView) findViewById(R.id.lxConfigureViewHScrollView);
        this.hScrollView.setBackgroundColor(-15066598);
        this.flyRecView = (FrameLayout) findViewById(R.id.lxFlySetViewFlyRecView);
        this.appUnit = (TextView) findViewById(R.id.lxFlySetViewAppUnit);
        this.metricText = (TextView) findViewById(R.id.lxFlySetViewMetricText);
        this.britishText = (TextView) findViewById(R.id.lxFlySetViewBritishText);
        this.lineView = (FrameLayout) findViewById(R.id.lxFlySetViewLineView);
        this.noviceText = (TextView) findViewById(R.id.lxFlySetViewNoviceText);
        this.noviceTip = (TextView) findViewById(R.id.lxFlySetViewNoviceTip);
        this.noviceBtn = (lxImgBtn) findViewById(R.id.lxFlySetViewNoviceBtn);
        // The three on/off toggles share the same off and on images.
        this.noviceBtn.setImages(false, R.mipmap.set_off_0, R.mipmap.set_on_0);
        this.altitudeSlider = (lxTBSlider) findViewById(R.id.lxFlySetViewAltitudeSl);
        this.altitudeSlider.setDefaultText(context.getString(R.string.configure_DefaultTx));
        this.distanceSlider = (lxTBSlider) findViewById(R.id.lxFlySetViewDistanceSl);
        this.distanceSlider.setDefaultText(context.getString(R.string.configure_DefaultTx));
        this.radiusSlider = (lxTBSlider) findViewById(R.id.lxFlySetViewRadiusSl);
        this.radiusSlider.setDefaultText(context.getString(R.string.configure_DefaultTx));
        this.returnHSlider = (lxTBSlider) findViewById(R.id.lxFlySetViewReturnHSl);
        this.returnHSlider.setDefaultText(context.getString(R.string.configure_DefaultTx));
        // Only the return-height slider is given setHidLine(1).
        this.returnHSlider.setHidLine(1);
        this.returnHSlTip = (TextView) findViewById(R.id.lxFlySetViewReturnHSlTip);
        // The return-height tip stays hidden, so layoutViews reserves no space for it.
        this.returnHSlTip.setVisibility(View.GONE);
        this.limtHView = (FrameLayout) findViewById(R.id.lxFlySetViewLimtHView);
        this.limtHTx = (TextView) findViewById(R.id.lxFlySetViewLimtHTx);
        this.limtHTip = (TextView) findViewById(R.id.lxFlySetViewLimtHTip);
        this.limtHBtn = (lxImgBtn) findViewById(R.id.lxFlySetViewLimtHBtn);
        this.limtHBtn.setImages(false, R.mipmap.set_off_0, R.mipmap.set_on_0);
        // Hidden until a bind shows it for round fences.
        this.limtHView.setVisibility(View.GONE);
        this.limtDView = (FrameLayout) findViewById(R.id.lxFlySetViewLimtDView);
        this.limtDTx = (TextView) findViewById(R.id.lxFlySetViewLimtDTx);
        this.limtDTip = (TextView) findViewById(R.id.lxFlySetViewLimtDTip);
        this.limtDBtn = (lxImgBtn) findViewById(R.id.lxFlySetViewLimtDBtn);
        this.limtDBtn.setImages(false, R.mipmap.set_off_0, R.mipmap.set_on_0);
        this.tipText = (TextView) findViewById(R.id.lxFlySetViewTipText);
        this.gpsView = (FrameLayout) findViewById(R.id.lxFlySetViewGpsView);
        this.gpsLine = (FrameLayout) findViewById(R.id.lxFlySetViewGpsLine);
        this.gpsText = (TextView) findViewById(R.id.lxFlySetViewGpsText);
        this.gpsTip = (TextView) findViewById(R.id.lxFlySetViewGpsTip);
        this.gpsBtn = (lxImgBtn) findViewById(R.id.lxFlySetViewGpsBtn);
        this.gpsBtn.setImages(false, R.mipmap.set_off_0, R.mipmap.set_on_0);
        this.ctrlModeView = (FrameLayout) findViewById(R.id.lxFlySetViewCtrlModeView);
        this.ctrlModeLine = (FrameLayout) findViewById(R.id.lxFlySetViewCtrlModeLine);
        this.ctrlModeText = (TextView) findViewById(R.id.lxFlySetViewCtrlModeText);
        this.ctrlMode2 = (lxCtrlModeView) findViewById(R.id.lxFlySetViewCtrlMode2);
        this.ctrlMode1 = (lxCtrlModeView) findViewById(R.id.lxFlySetViewCtrlMode1);
        this.dateTx = (TextView) findViewById(R.id.lxConfigureViewDateTx);
        this.distTx = (TextView) findViewById(R.id.lxConfigureViewDistTx);
        this.heightTx = (TextView) findViewById(R.id.lxConfigureViewHeightx);
        this.latTx = (TextView) findViewById(R.id.lxConfigureViewLatTx);
        this.longTx = (TextView) findViewById(R.id.lxConfigureViewLongTx);
        this.recListView = (ListView) findViewById(R.id.lxConfigureViewRecListView);
        this.recListView.setBackgroundColor(-15461356);
        this.ctrlMode2.setColors(-13026758,-12668197);
        this.ctrlMode1.setColors(-13026758,-12668197);
        this.ctrlMode1.listener= new lxCtrlModeView.OnModeClickListener() {
            @Override
            public void onClicked(lxCtrlModeView vw) {
                if (lxFlySetView.this .callback != null) {
                    lxFlySetView.this .callback.onCtrlModeClick(lxFlySetView.this , false);
                }
            }
        };

        this.ctrlMode2.listener= new lxCtrlModeView.OnModeClickListener() {
            @Override
            public void onClicked(lxCtrlModeView vw) {
                if (lxFlySetView.this .callback != null) {
                    lxFlySetView.this .callback.onCtrlModeClick(lxFlySetView.this , true);
                }
            }
        };
        this.ctrlMode1.setImageFit(true);
        this.ctrlMode2.setImageFit(true);
        this.ctrlMode1.setTitleAndIcon(R.mipmap.ctrl_mode1, context.getString(R.string.lxCtrlSetView_mode1));
        this.ctrlMode2.setTitleAndIcon(R.mipmap.ctrl_mode2,context.getString(R.string.lxCtrlSetView_mode2));
        // The stored control mode defaults to 2 and is cast to Integer, so the stored value must
        // be an int.
        setCtrlMode((Integer)PrefUtils.get(context,"eCtrlModeKey",2));
        this.altitudeSlider.setRtextScl(0.21F);
        this.distanceSlider.setRtextScl(0.21F);
        this.distanceSlider.setLge(true);
        this.radiusSlider.setRtextScl(0.21F);
        this.returnHSlider.setRtextScl(0.21F);
        this.geoCheckView = (lxCheckSensor)findViewById(R.id.lxFlySetViewGeoCheckView);
        this.gyoCheckView = (lxCheckSensor)findViewById(R.id.lxFlySetViewGyoCheckView);
        // Both check cards share the same button text but have different title colours.
        this.geoCheckView.update(this.context.getString(R.string.lxFlySetView_ceoTitx),R.mipmap.chk_ceo_1,
                this.context.getString(R.string.lxFlySetView_ceoTipx1),
                this.context.getString(R.string.lxFlySetView_chkbtn),-10066330);
        this.gyoCheckView.update(this.context.getString(R.string.lxFlySetView_gyoTitx),R.mipmap.chk_gyo,
                this.context.getString(R.string.lxFlySetView_gyoTipx),
                this.context.getString(R.string.lxFlySetView_chkbtn),-65536);
        // Both cards call back into onActionClick, which tells them apart by reference.
        this.geoCheckView.listener = this;
        this.gyoCheckView.listener = this;
        // Only the geomagnetic check is visible; gyro requests can still arrive if it is shown
        // elsewhere.
        this.gyoCheckView.setVisibility(GONE);
        this.droneBtn.setTextAndColors(this.context.getString(R.string.lxFlySetView_Security),-10066330, -1);
        this.checkBtn.setTextAndColors(this.context.getString(R.string.lxFlySetView_Sensors),-10066330, -1);
        this.flyRecBtn.setTextAndColors(this.context.getString(R.string.configure_Title3),-10066330, -1);

        this.valueText.setText("");
        this.appUnit.setText(this.context.getString(R.string.configure_Unit));
        this.metricText.setText(this.context.getString(R.string.configure_Metric));
        this.britishText.setText(this.context.getString(R.string.configure_British));
        this.dateTx.setText(this.context.getString(R.string.configure_DateTx));
        this.distTx.setText(this.context.getString(R.string.configure_DistTx));
        this.heightTx.setText(this.context.getString(R.string.configure_HeighTx));
        this.latTx.setText(this.context.getString(R.string.configure_LatTx));
        this.longTx.setText(this.context.getString(R.string.configure_LongTx));
        // Opens the same preferences file as readMetricPref; a missing flag means metric.
        this.prefs = context.getSharedPreferences("lxConfigureView", 0);
        this.isMetric = this.prefs.getBoolean("eUnitKey", true);
        // Uses the default false here; at this point recAdapter is still null, so the label
        // refresh inside returns early.
        this.setFenceType( this.isRoundFence);
        // Tags let listeners identify the slider kind without holding field references.
        this.radiusSlider.setTag(new SliderTag(SliderKind.Radius));
        this.returnHSlider.setTag(new SliderTag(SliderKind.ReturnH));
        // Must come before any updateLabels call that is meant to take effect, since that method
        // returns early while recAdapter is null.
        this.initRecList();
        // Applies the initial Drone tab.
        this.setMode(this.mode);
        this.setClickListeners();
        this.altitudeSlider.listener = this;
        this.distanceSlider.listener = this;
        this.radiusSlider.listener = this;
        this.returnHSlider.listener = this;
        // With null, every slider takes its default value, the toggles go off, GPS stays unknown
        // and the snapshots match these defaults.
        this.syncFromStatus(null,false);
    }


    /**
     * Small holder attached as a view tag to mark which setting a slider edits.
     */
    public static class SliderTag {

        public SliderKind type;

        public SliderTag(SliderKind type) {
            this.type = type;
        }
    }



    /**
     * useDefault returns the slider's default instead of the current value; the result is
     * truncated to an int.
     */
    public int getRadiusValue(boolean useDefault) {
        return (int) (useDefault ? this.radiusSlider.defValue : this.radiusSlider.value);
    }

    /**
     * Values above maxValue are reported as the limit cap, so an unlimited distance never leaves
     * the allowed range.
     */
    public int getDistanceValue(boolean useDefault) {
        float value;
        if (useDefault) {
            value = this.distanceSlider.defValue;
        } else if (this.distanceSlider.value > this.distanceSlider.maxValue) {
            value = this.distanceSlider.getmaxLimtValue();
        } else {
            value = this.distanceSlider.value;
        }

        return (int) value;
    }

    public int getAltitudeValue(boolean useDefault) {
        // While the altitude limit is effectively on, altitude is reported as 65535 instead of the
        // slider value.
        return (int) (useDefault ? this.altitudeSlider.defValue : (this.isLimitHOn() ? 65535.0F : this.altitudeSlider.value));
    }

    public int getReturnValue(boolean useDefault) {
        return (int) (useDefault ? this.returnHSlider.defValue : this.returnHSlider.value);
    }

    /**
     * True while the user drags distance, altitude or return height; the radius slider is not
     * included.
     */
    public boolean hasSliderChanges() {
        return this.distanceSlider.isSliding() || this.altitudeSlider.isSliding() || this.returnHSlider.isSliding();
    }

    public boolean isUserAdjusted() {
        return this.userAdjusted;
    }

    /**
     * Replaces any previous listener; passing null silences all host callbacks.
     */
    public void setCallback(Listener listener) {
        this.callback = listener;
    }
}
