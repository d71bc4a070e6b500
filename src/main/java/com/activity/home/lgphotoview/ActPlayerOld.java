/*
 * Plays the media path passed in the launching intent in landscape and draws each decoded frame
 * that the player hands back into the GL view. A background ControlsTicker thread never touches
 * views; it posts messages to the main-thread handler to refresh the time text and seek bar and to
 * hide the top and bottom bars after a quiet period. Dragging the seek strip pauses playback,
 * previews the position and seeks on release. Views are laid out from display metrics first, then
 * again from system-bar insets through InsetsLayoutTask. Callbacks and the ticker are attached in
 * onResume and detached in onPause.
 */
package com.activity.home.lgphotoview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lgTouchView;
import com.mjx.holystone.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AppUtils;

// 视频播放
public class ActPlayerOld extends Activity implements lxAVPlayer.AVPlayerInterface, lxEglView.GestureCbk, View.OnClickListener, com.almeDor.TouchCallback {

    public static final String TAG = "ActPlayer";
    /**
     * Intent extra keys; the path is handed to StartPlay in onCreate and the title fills
     * titleText.
     */
    public static final String playPathKey = "PlayPathKey";
    public static final String playDateTimeKey = "PlayDateTimeKey";
    public static final String playTitleKey = "PlayTitleKey";

    /**
     * Polls every 50 ms, so both timers below fire up to about 50 ms late. lastTouchTime is
     * written from the UI thread, hence volatile; a value of -1 disarms auto-hide until something
     * stores a real time again.
     */
    public class ControlsTicker extends Thread {
        public volatile long lastTouchTime = System.currentTimeMillis();
        public boolean stopRequested = false;
        public long lastProgressTime = 0;

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    // stopTicker interrupts this sleep, so the thread exits at once instead of
                    // finishing the interval.
                    sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // 200ms 更新一次时间进度显示
                if (currentTime - lastProgressTime > 200) {
                    lastProgressTime = currentTime;
                    handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                }
                // 4s后隐藏控件显示
                if (lastTouchTime > 0) {
                    if (currentTime < lastTouchTime) {//防止时钟修改
                        lastTouchTime = currentTime;
                    }
                    // Example: last touch at 1000 ms, check at 5050 ms gives 4050 > 4000, so the
                    // bars hide. Resetting to -1 makes the hide message go out only once.
                    if (currentTime - lastTouchTime > 4000) {
                        lastTouchTime = -1;
                        handler.sendEmptyMessage(MSG_HIDE_CONTROLS);
                    }
                }
            }
        }
    }

    public DisplayMetrics displayMetrics = null;
    public int pendingCount = 0;
    public int unusedCounter = 0;
    public lxAVPlayer player = null;
    public ControlsTicker ticker = null;

    //views
    public FrameLayout playerLayout = null;
    public lxEglView eglView = null;
    public ProgressBar loadProgress = null;
    public FrameLayout topBar = null;
    public Button backButton = null;
    public TextView titleText = null;
    public Button photoButton = null;
    public FrameLayout stateView = null;
    public Button playButton = null;
    public lgTouchView touchView = null;
    public TextView timeText = null; //00:00/00:00 秒
    public ProgressBar timeProgress = null;

    /**
     * Every size is proportional to parentHeight. Example: 2000x1000 gives baseSize 110 and margin
     * 25. The top bar is 2000x110 with the back button at x 0, the title from 110 to 1890 and the
     * photo button at 1890. The bottom bar starts at y 890. The seek bar starts at x 135, is 1840
     * wide and 13.75 tall, and is centred at y 48.125. touchView covers that same span at the full
     * 110 height, giving a taller drag target. Callers are onCreate, onConfigurationChanged and
     * InsetsLayoutTask.
     */
    public final void layoutViews(float parentWidth, float parentHeight) {
        float margin = parentHeight * 0.025f;
        float baseSize = parentHeight * 0.11f;
        AppUtils.setViewFrame(0, 0, parentWidth, 10+parentHeight, eglView);
        AppUtils.setViewFrame((parentWidth - baseSize) / 2f, (parentHeight - baseSize) / 2f, baseSize, baseSize, loadProgress);
        AppUtils.setViewFrame(0, 0, parentWidth, baseSize, topBar);
        AppUtils.setViewFrame(0, 0, baseSize, baseSize, backButton);
        AppUtils.setViewFrame(baseSize, 0, parentWidth - 2 * baseSize, baseSize, titleText);
        AppUtils.setViewFrame(parentWidth - baseSize, 0, baseSize, baseSize, photoButton);
        AppUtils.setViewFrame(0,parentHeight-baseSize,parentWidth,baseSize,stateView);
        AppUtils.setViewFrame(margin / 2f, 0, baseSize, baseSize, playButton);
        AppUtils.setViewFrame(margin + baseSize, (baseSize - baseSize / 8f) / 2f,
            parentWidth - margin - baseSize - margin, baseSize / 8f, timeProgress);
        AppUtils.setViewFrame(margin + baseSize, 0,
            parentWidth - margin - baseSize - margin, baseSize, touchView);
        // The time label spans the full width in the lower half of the bottom bar.
        AppUtils.setViewFrame(0, baseSize / 2f, parentWidth, baseSize / 2f, timeText);
        {
            // Pixel text sizes: with baseSize 110 the title is 44 px and the time is 33 px.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * 0.4f);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize / 2f * 0.6f);
        }
    }

    /**
     * Must run after setContentView and before layoutViews, which reads these fields. The 0 to
     * 1000 ranges are placeholders until updateTimeDisplay switches them to milliseconds of the
     * real duration.
     */
    public final void findViews() {
        playerLayout = findViewById(R.id.actPlayerView);
        eglView = findViewById(R.id.lxPlayerEglView);
        loadProgress = findViewById(R.id.lgPlayerLoadProgress);
        topBar = findViewById(R.id.lgPlayerTobBar);
        backButton = findViewById(R.id.lgPlayerBreakBtn);
        titleText = findViewById(R.id.lgPlayerTitle);
        photoButton = findViewById(R.id.lgPlayerPhotoBtn);
        stateView = findViewById(R.id.lgPlayerStateView);
        playButton = findViewById(R.id.lgPlayerPlayBtn);
        touchView = findViewById(R.id.lgPlayerTouchView);
        timeText = findViewById(R.id.lgPlayerTimeText);
        timeProgress = findViewById(R.id.lgPlayerTimeProgress);

        backButton.setOnClickListener(this);
        photoButton.setVisibility(View.GONE);
        playButton.setOnClickListener(this);
        touchView.maxValue = 1000f;
        touchView.minValue = 0f;
        touchView.curValue = 0f;
        timeProgress.setMax(1000);
        timeProgress.setProgress(0);
        eglView.setContentMode(lxEglView.ContentMode.AspectFit);
    }

    /**
     * Also re-arms the hide timer so the bars stay up for 4 s after a toggle. Requires player to
     * be non-null; onCreate creates it before the first call.
     */
    private void setPlaying(boolean flag) {
        isPlaying = flag;
        if (isPlaying) {
            player.ContinuePlay();
            playButton.setBackgroundResource(R.mipmap.horizontal_play);
        } else {
            player.PausePlay();
            playButton.setBackgroundResource(R.mipmap.horizontal_stop);
        }
        if (ticker != null) {
            ticker.lastTouchTime = System.currentTimeMillis();
        }
    }

    private void setControlsVisibility(int visibility) {
        topBar.setVisibility(visibility);
        stateView.setVisibility(visibility);
        if (ticker != null) {
            // Showing re-arms the timer; hiding stores -1 so the ticker does not send another
            // hide.
            ticker.lastTouchTime = visibility == View.VISIBLE ? System.currentTimeMillis() : -1;
        }
    }

    /**
     * Example: ms 75500 and totalMs 3723000 give "01:15/62:03". Minutes are not folded into hours.
     * Both touchView and timeProgress are rescaled to milliseconds so their positions match player
     * time.
     */
    private void updateTimeDisplay(int ms, int totalMs) {
        int s = ms / 1000;
        int ss = s % 60;
        int mm = s / 60;
        s = totalMs / 1000;
        int tss = s % 60;
        int tmm = s / 60;
        String timeStr = String.format(Locale.ENGLISH, "%02d:%02d/%02d:%02d", mm, ss, tmm, tss);
        timeText.setText(timeStr);
        touchView.ready = true;
        touchView.maxValue = totalMs;
        touchView.minValue = 0f;
        touchView.curValue = ms;
        timeProgress.setMax(totalMs);
        timeProgress.setProgress(ms);
    }

    /**
     * Idempotent. A finished Thread cannot be restarted, which is why stopTicker drops the
     * reference and a new ticker is built here.
     */
    private void startTicker() {
        if (ticker == null) {
            ticker = new ControlsTicker();
            ticker.start();
        }
    }

    private void stopTicker() {
        if (ticker != null) {
            ticker.stopRequested = true;
            ticker.interrupt();
            ticker = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Actions come from touchView: 1 begins a drag, 2 moves it, 3 ends it. On begin, playback
     * pauses and the timer is disarmed so the bars cannot hide mid-drag.
     */
    @Override
    public void onTouchGesture(float rate, int action) {
        switch (action) {
            case 1://touch begin
                setPlaying(false);
                ticker.lastTouchTime = -1;
                break;
            case 2://on touching
                timeProgress.setProgress((int) rate);
                updateTimeDisplay((int) touchView.curValue, (int) touchView.maxValue);
                break;
            case 3://touch end
                // Seeking to the very end is pulled back 1 s when the duration allows. Example: a
                // maximum of 60000 seeks to 59000; a maximum of 800 stays at 800.
                if (touchView.curValue >= touchView.maxValue) {
                    touchView.curValue = touchView.maxValue > 1000 ? (touchView.maxValue - 1000) : touchView.maxValue;
                }
                player.SeekTimeMs((long) touchView.curValue);
                setPlaying(true);
                ticker.lastTouchTime = System.currentTimeMillis();
                break;
        }
    }

    private void stopPlayer() {
        // Skips StopPlay when the player already reports Stop.
        if (player != null && player.PlayState() != lxAVPlayer.Ste.Stop)
            player.StopPlay();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lgPlayerBreakBtn:
                stopPlayer();
                finish();
                break;
            case R.id.lgPlayerPlayBtn:
                setPlaying(!isPlaying);
                break;
        }
    }

    public static final int MSG_HIDE_CONTROLS = 1;
    public static final int ACTION_SEEK_PREVIEW = 2;
    public static final int MSG_UPDATE_PROGRESS = 3;
    /**
     * Built during activity construction on the main thread, so the no-argument Handler binds to
     * the main looper. Ticker messages therefore run their view updates on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    setControlsVisibility(View.GONE);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // Refreshes only in state Start; in other states the display keeps whatever
                    // was last set, such as a drag preview.
                    if (player.PlayState() == lxAVPlayer.Ste.Start) {
                        updateTimeDisplay((int) player.GetCurTimeMs(), (int) player.GetDurTimeMs());
                    }
                    break;
            }
        }
    };

    @Override
    public void lgAVPlayerTailDataCbk(lxAVPlayer avPlayer, byte[] bytes) {

    }

    @Override
    public void lgAVPlayerSateCallback(lxAVPlayer avPlayer, lxAVPlayer.Ste ste) {
        if (avPlayer != null) {
            switch (ste) {
                case Start:
                    loadProgress.setVisibility(View.GONE);
                    break;
                case Stop:
                    player.StopPlay();
                    finish();
                    break;
                case Error:
                    AppUtils.showToast(ActPlayerOld.this, getString(R.string.showMsg_OpenFail));
                    break;
            }
        }
    }

    @Override
    public void lgAVPlayerStreamCallback(lxAVPlayer avPlayer, long ptsMilliSeconds,
                                                byte[] dat, int width, int height, int bitCount) {
        if (eglView != null && dat != null && width >= 1 && height >= 1) {
            Bitmap img = null;
            if (loadProgress.getVisibility() == View.VISIBLE) {
                loadProgress.setVisibility(View.GONE);
            }
            if (bitCount == 0) {
                img = BitmapFactory.decodeByteArray(dat, 0, dat.length);
                eglView.set(img);
            } else if (bitCount == 1) {
                eglView.set(dat, width, height);
            } else if (bitCount == 2) {
                eglView.set(dat, width, height, 2);
            }
            eglView.requestRender();
        }
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView glView, int idx) {
        switch (idx) {
            case 1:// clicked
                if (eglView == glView) {
                    // Both bars toggle together, keyed on the top bar's current visibility.
                    setControlsVisibility(topBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

    @Override
    public void lxEglViewScaleChangeCbk(lxEglView glView, int curChannel) {

    }

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
    /**
     * Static, so it outlives this instance; onResume reads it to decide whether playback continues
     * after a pause.
     */
    public static boolean isPlaying = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Draws edge to edge under the system bars, which is why the insets listener below
        // relayouts inside the safe area.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        {
            // The flags are distinct single bits, so adding them equals OR-ing them.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.act_player);
        player = new lxAVPlayer(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        findViews();
        displayMetrics = getResources().getDisplayMetrics();
        // First layout uses the full display size; insets refine it later.
        layoutViews(displayMetrics.widthPixels, displayMetrics.heightPixels);
        Intent intent = getIntent();
        final String playPath = intent.getStringExtra(playPathKey);
        titleText.setText(intent.getStringExtra(playTitleKey));
        timeText.setText("00:00/00:00");
        timeProgress.setProgress(0);
        touchView.curValue = 0f;
        setPlaying(true);
        // Playback starts 500 ms later on the main looper; a negative StartPlay result shows the
        // open-failure toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null && player.StartPlay(false, -1, playPath) < 0) {
                    AppUtils.showToast(ActPlayerOld.this, getString(R.string.showMsg_OpenFail));
                }
            }
        }, 500);
        // 根据系统栏留出的安全区域重新布局
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> onApplyInsets(view, insets));
    }
    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Posting defers layout until the content view has its size. The insets are returned unchanged
     * so child views still receive them.
     */
    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        view.post(new InsetsLayoutTask(this, view, insets));
        return insets;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Detaching the interface first keeps state and frame callbacks from arriving while
            // the player stops and is released.
            player.Interface = null;
            player.StopPlay();
            player.lgAvRelease();
            player = null;
        }
        AppUtils.cleanup();
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        displayMetrics = getResources().getDisplayMetrics();
        layoutViews(displayMetrics.widthPixels, displayMetrics.heightPixels);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only replaces the stored intent; playback is not restarted with a new path.
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        }
    }

    /**
     * Pauses the player without touching isPlaying, so onResume can restore the earlier play
     * state. Callbacks are cleared so no frames or touches are handled while paused.
     */
    @Override
    public void onPause() {
        stopTicker();
        touchView.callback = null;
        eglView.mGestureCbk = null;
        if (player != null) {
            player.PausePlay();
            player.Interface = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        touchView.callback = this;
        eglView.mGestureCbk = this;
        if (player != null) {
            // Player callbacks are always reattached. Playback resumes only if it was playing
            // before the pause.
            player.Interface = this;
            if (isPlaying) {
                player.ContinuePlay();
            }
        }
        player.PlayState();
        startTicker();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
