/*
 * Runs a full-screen landscape video player. onLayoutInit inflates the player UI, reads the path
 * and title from the launching intent and starts playback 500 ms later. Frames from the stream
 * callback are drawn into the GL view, and state callbacks hide the spinner, show an error or
 * close the screen. A ticker thread, started in onResume and stopped in onPause, posts a progress
 * poll about every 200 ms and an auto-hide message after 4 s without interaction to a main-thread
 * handler. The static playing flag is written by setPlaying and read in onResume to decide whether
 * playback continues.
 */
package com.activity.home.lgphotoview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lgTouchView;
import com.mjx.holystone.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AppUtils;

public class ActPlayer extends ActBasic implements lxAVPlayer.AVPlayerInterface ,
        lxEglView.GestureCbk, View.OnClickListener, com.almeDor.TouchCallback
{
    public static final String TAG7 = "ActPlayer";

    /**
     * Intent extra keys; onLayoutInit reads the path and title values.
     */
    public static final String EXTRA_PATH      = "PlayPathKey";
    public static final String EXTRA_TITLE     = "PlayTitleKey";
    public static final String EXTRA_DATE_TIME = "PlayDateTimeKey";

    public DisplayMetrics displayMetrics = null;
    public int CameraWidth = 0, CameraHeight = 0;

    /**
     * Created in onLayoutInit and released and nulled in onDestroy, which is why later callbacks
     * and lifecycle methods check it for null.
     */
    public lxAVPlayer player = null;

    // ── Handler Msg constants ──────────────────────────────────
    public static final int MSG_HIDE_CONTROLS    = 1;
    public static final int MSG_RESERVED         = 2;
    public static final int MSG_UPDATE_PROGRESS  = 3;

    // ── Controls auto-hide timeout (ms) ───────────────────────
    private static final long HIDE_DELAY_MS    = 4000L;
    // ── Progress update poll interval (ms) ────────────────────
    private static final long POLL_INTERVAL_MS = 200L;

    // ── Date / time formats ───────────────────────────────────
    public static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat =
            new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);

    /**
     * Static, so the value is shared by every instance and outlives a finished activity; onResume
     * continues playback only when it is true.
     */
    public static boolean playing = true;

    // ── PlaybackTicker: polling timer ─────────────────────────
    public ActPlayer.PlaybackTicker ticker = null;

    // ── View references ────────────────────────────────────────
    public FrameLayout      playerView     = null;
    public lxEglView        eglView        = null;
    public ProgressBar      loadProgress   = null;

    // Top bar
    public FrameLayout      topBar         = null;
    public Button           breakButton    = null;
    public TextView         titleText      = null;
    public Button           photoButton    = null;

    // State  bar（bottom）
    public FrameLayout      stateView      = null;
    public Button           playButton     = null;
    public lgTouchView      touchView      = null;
    public TextView         timeText       = null;
    public ProgressBar      timeProgress   = null;

    public ViewGroup overlayContainer=null;
    public ViewGroup playerContainer =null;

    /**
     * Bound to the main looper so messages posted by the ticker thread change views on the UI
     * thread.
     */
    public final Handler handler3 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_HIDE_CONTROLS:
                    // Auto-hide top bar and bottom bar
                    setControlsVisibility(View.GONE);
                    break;

                // Updates only while the player reports Start, so any other state leaves the last
                // displayed time and bar position in place.
                case MSG_UPDATE_PROGRESS:
                    // Poll player position and update the progress bar
                    if (player.PlayState() == lxAVPlayer.Ste.Start)
                    {
                        // Positions arrive in milliseconds and are narrowed to int, which holds
                        // for durations under about 24 days.
                        int current = (int) player.GetCurTimeMs();
                        int total   = (int) player.GetDurTimeMs();
                        updateTimeDisplay(current, total);
                    }
                    break;
            }
        }
    };

    @Override
    public void onLayoutInit()
    {
        overlayContainer=this.getViewGroup(1);
        playerContainer=this.getViewGroup(2);
        // If either container is missing, the method returns before the player is created, so
        // player stays null.
        if(overlayContainer==null||playerContainer==null)
        {
            return;
        }
        overlayContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.VISIBLE);
        // The player must exist before setPlaying(true) below, which calls into it.
        player=new lxAVPlayer(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        {
            View view = LayoutInflater.from(this).inflate(R.layout.act_player, playerContainer, false);
            playerContainer.addView(view);
            bindViews(view);
            Intent intent = getIntent();
            String path = intent.getStringExtra(ActPlayer.EXTRA_PATH);
            String title = intent.getStringExtra(ActPlayer.EXTRA_TITLE);
            titleText.setText(title);
            timeText.setText("00:00/00:00");
            timeProgress.setProgress(0);
            touchView.curValue = 0.0f;
            // Sets the flag and icon before StartPlay runs; if the ticker already exists, its
            // countdown restarts too.
            setPlaying(true);
            // Runs on the thread that called onLayoutInit after 500 ms; the null check covers a
            // player released by onDestroy in the meantime, and a negative StartPlay result shows
            // the open-failure toast.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (player != null && player.StartPlay(false, -1, path) < 0)
                    {
                        AppUtils.showToast(ActPlayer.this,getString(R.string.showMsg_OpenFail));
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onLayoutChanged(float width, float height)
    {
        float W0;
        {
            float wW = 0.0f, wH = 0.0f;
            float x1 = 0, x2 = 0, y2 = 0;

            // Bar thickness and button size are 11% of the height, e.g. height 1080 gives W0 =
            // 118.8 and W1 = 59.4.
            W0 =  height*0.11f;//top W

            AppUtils.setViewFrame(0.0f,0.0f, width, height+10, eglView);
            wW = width-W0;wH = height-W0;
            // Centres the spinner, e.g. width 1920 and height 1080 put it at (900.6, 480.6).
            AppUtils.setViewFrame((wW)/2.0f,(wH)/2.0f, W0, W0,loadProgress );

            float W1=W0/2;
            //top bar
            AppUtils.setViewFrame(0.0f,0.0f, width, W0, topBar);
            AppUtils.setViewFrame(0.0f,0.0f, W0, W0,breakButton);
            AppUtils.setViewFrame(W0,0.0f, width-W0*2, W0,titleText);
            AppUtils.setViewFrame(width-W0,0.0f, W0, W0,photoButton);

            //state bar
            AppUtils.setViewFrame(0.0f,height-W0, width, W0, stateView);
            // The margin is 2.5% of the height; with height 1080, x1 = 27, the play button starts
            // at 13.5, x2 = 145.8, and the bar is 1747.2 wide and 14.85 high at y = 51.975.
            x1=height*0.025f;
            AppUtils.setViewFrame(0.0f+x1/2.0f,0.0f, W0, W0,playButton);
            x2=x1+W0;
            y2=(W0)/8.0f;
            AppUtils.setViewFrame(x2,(W0-y2)/2.0f, width-x1-W0-x1, y2,timeProgress);
            // The touch view spans the same width as the progress bar but the full bar height, so
            // it receives the seek gestures over it.
            AppUtils.setViewFrame(x2,0, width-x1-W0-x1, W0,touchView);
            //time bar
            AppUtils.setViewFrame(0.0f,W1, width,W1, timeText);

            //set font-size
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,W0*0.4f);
            // Font sizes are in pixels and derived from W0, so text scales with the screen height.
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, W1*0.6f);
        }
    }


    @Override
    public void onTouchGesture(float progress, int state)
    {
        switch (state)
        {
            // Touch start: pausing first sets lastInteractionMs to now inside setPlaying, so the
            // -1 must come after it to keep the controls from hiding during a drag.
            case 1:
            {
                setPlaying(false);
                ticker.lastInteractionMs = (-1);
            }
            break;
            case 2:
            {
                // During a drag, updateTimeDisplay writes touchView's own values back, so the text
                // and bar follow the finger.
                timeProgress.setProgress((int) progress);
                updateTimeDisplay((int) touchView.curValue, (int) touchView.maxValue);
            }
            break;
            case 3:
                // Keep the seek position at least one second before the end
                if (touchView.curValue >= touchView.maxValue)
                {
                    // Example: maxValue 60000 seeks to 59000; a clip of 800 ms or less seeks to
                    // maxValue itself.
                    touchView.curValue = (touchView.maxValue > 1000.0f)? (touchView.maxValue -1000):touchView.maxValue;
                }
                player.SeekTimeMs((long) touchView.curValue);

                setPlaying(true);
                // Restarts the 4 s auto-hide countdown from the moment the finger is lifted.
                ticker.lastInteractionMs = System.currentTimeMillis();
                break;
        }
    }

    /**
     * Switches player state and button image together; player and playButton must already be set,
     * and the countdown restarts only when the ticker exists.
     */
    public final void setPlaying(boolean playState)
    {
        playing = playState;
        if (playing)
        {
            player.ContinuePlay();
            playButton.setBackgroundResource(R.mipmap.horizontal_play);
        }
        else
        {
            player.PausePlay();
            playButton.setBackgroundResource(R.mipmap.horizontal_stop);
        }
        if (ticker != null)
        {
            ticker.lastInteractionMs = System.currentTimeMillis();
        }
    }

    /**
     * Example: current 75500 and total 3725000 give "01:15/62:05"; minutes are not folded into
     * hours, so 100 minutes or more print with three digits.
     */
    public final void updateTimeDisplay(int current, int total)
    {
        int curSec  = (current / 1000);
        int curSec2   = curSec % 60;
        int curSec1   = curSec / 60;
        int totalSec = (total   / 1000);
        int totalSec2  = totalSec % 60;
        int totalSec1  = totalSec / 60;

        String timeStr = String.format(java.util.Locale.ENGLISH,
                "%02d:%02d/%02d:%02d", curSec1,curSec2,totalSec1,totalSec2);
        timeText.setText(timeStr);

        // Sets the seek range to the real duration in milliseconds, replacing the 0–1000
        // placeholder from bindViews.
        touchView.ready= true;
        touchView.maxValue   = total;
        touchView.minValue   = 0.0f;
        touchView.curValue   = (float) current;
        timeProgress.setMax(total);
        timeProgress.setProgress(current);
    }

    /**
     * Looks up the views in the inflated act_player layout; only the back and play buttons get
     * click handling, because the photo button is hidden.
     */
    public final void bindViews(View view)
    {
        playerView     = view.findViewById(R.id.actPlayerView);
        eglView        = view.findViewById(R.id.lxPlayerEglView);
        loadProgress   = view.findViewById(R.id.lgPlayerLoadProgress);
        topBar         = view.findViewById(R.id.lgPlayerTobBar);
        breakButton    = view.findViewById(R.id.lgPlayerBreakBtn);
        titleText      = view.findViewById(R.id.lgPlayerTitle);
        photoButton    = view.findViewById(R.id.lgPlayerPhotoBtn);
        stateView      = view.findViewById(R.id.lgPlayerStateView);
        playButton     = view.findViewById(R.id.lgPlayerPlayBtn);
        touchView = view.findViewById(R.id.lgPlayerTouchView);
        timeText       = view.findViewById(R.id.lgPlayerTimeText);
        timeProgress   = view.findViewById(R.id.lgPlayerTimeProgress);

        // ── Register click listeners ──
        breakButton.setOnClickListener(this);
        photoButton.setVisibility(View.GONE);
        playButton .setOnClickListener(this);

        // ── Configure touchView / timeBar ────────────────
        touchView.maxValue = 1000.0f;
        touchView.minValue = 0.0f;
        touchView.curValue=0.0f;
        timeProgress.setMax(1000);
        timeProgress.setProgress(0);

        // AspectFit keeps the frame's aspect ratio inside the view.
        eglView.setContentMode(lxEglView.ContentMode.AspectFit);
    }

    public final void stopPlayback()
    {
        // StopPlay is skipped when the player already reports Stop.
        if (player != null)
        {
            if (player.PlayState() != lxAVPlayer.Ste.Stop)
            {
                player.StopPlay();
            }
        }
    }

    /**
     * Sets the visibility of both the top bar and the bottom bar, and
     * resets the auto-hide countdown accordingly.
     *
     * id 0  = VISIBLE  → restarts the auto-hide countdown
     * id 8  = GONE     → disables the auto-hide countdown
     */
    public final void setControlsVisibility(int id)
    {
        topBar.setVisibility(id);
        stateView.setVisibility(id);

        // The ticker is null between onPause and onResume, so visibility changes in that span
        // leave no countdown.
        if (ticker != null)
        {
            // VISIBLE → start countdown; GONE → disable countdown
            ticker.lastInteractionMs = (id == View.VISIBLE) ? System.currentTimeMillis() : (-1);
        }
    }

    /**
     * Runs as its own thread and reads handler3 and the delay constants of the enclosing activity;
     * lastInteractionMs is volatile because the UI thread also writes it.
     */
    public class PlaybackTicker extends Thread
    {
        // Time of the last interaction; -1 disables the auto-hide countdown.
        public volatile long lastInteractionMs = System.currentTimeMillis();

        // Stop flag — set by the Activity thread, read by the ticker thread.
        public boolean stopRequested = false;

        // Time of the last progress poll.
        public long lastPollMs = 0L;

        @Override
        public void run()
        {
            // ── Main loop 50 ms resolution ─────────────────
            while (!stopRequested)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    // interrupted by stopTicker() → clean exit
                    return;
                }

                long now = System.currentTimeMillis();

                // ── 200 ms progress poll → UI thread ──────
                if (now - lastPollMs > POLL_INTERVAL_MS)
                {
                    // lastPollMs starts at 0, so the first pass after the first 50 ms sleep posts
                    // a poll at once.
                    lastPollMs = now;
                    handler3.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                }

                // ── 4 s auto-hide check ────────────────────
                long interaction = lastInteractionMs;

                // A value of -1 or 0 means the countdown is off.
                if (interaction > 0)
                {
                    if (now < interaction)
                    {
                        // System clock was set backwards — re-anchor so the
                        // elapsed time doesn't go negative forever.
                        lastInteractionMs = now;
                    }
                    // The field is read again here, so a re-anchored value counts; e.g.
                    // interaction at 10000 and now 14050 gives 4050 > 4000, and setting -1 first
                    // makes sure the hide message is posted only once.
                    if (now - lastInteractionMs > HIDE_DELAY_MS)
                    {
                        lastInteractionMs = (-1);
                        handler3.sendEmptyMessage(MSG_HIDE_CONTROLS);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while a ticker runs; because stopTicker clears the reference, each resume
     * starts a fresh thread, since a finished Thread cannot be restarted.
     */
    private void startTicker()
    {
        if (ticker == null)
        {
            ticker = new ActPlayer.PlaybackTicker();
            ticker.start();
        }
    }

    private void stopTicker()
    {
        if (ticker != null)
        {
            ticker.stopRequested = true;    // ends the loop on its next check
            ticker.interrupt();             // wakes sleep() → InterruptedException ends the thread
            // Clearing the reference lets the next startTicker create a new thread.
            ticker = null;
        }
    }

    @Override
    public void lgAVPlayerSateCallback(lxAVPlayer avPlayer, lxAVPlayer.Ste avSte)
    {
        if (avPlayer != null)
        {
            switch (avSte)
            {
                case Start:
                {
                    // The first Start state hides the loading spinner.
                    loadProgress.setVisibility(View.GONE);
                }
                break;
                case Stop:
                {
                    // A Stop report from the player closes the screen.
                    player.StopPlay();
                    finish();
                }
                break;
                case Error:
                {
                    // On error only a toast is shown; the screen stays open.
                    AppUtils.showToast(this,getString(R.string.showMsg_OpenFail));
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void lgAVPlayerStreamCallback(lxAVPlayer avPlayer, long id, byte[] avData, int type, int width, int height)
    {
        // Frames that arrive before the views are bound or with an empty size are dropped.
        if (eglView == null || avData == null || width < 1 || height < 1)
        {
            return;
        }
        if(loadProgress.getVisibility() == View.VISIBLE)
        {
            loadProgress.setVisibility(View.GONE);
        }
        // Type 0 is decoded through BitmapFactory as an encoded image; types 1 and 2 pass the raw
        // buffer and size, type 2 with an extra argument of 2. Other types set nothing but still
        // request a render.
        switch (type)
        {
            case 0:
            {

                Bitmap bmp=BitmapFactory.decodeByteArray(avData, 0, avData.length);
                eglView.set(bmp);
            }
            break;
            case 1:
                eglView.set(avData, width, height);
                break;
            case 2:
            {
                eglView.set(avData, width, height,2);
            }
            break;
        }
        eglView.requestRender();
    }

    @Override
    public void lgAVPlayerTailDataCbk(lxAVPlayer avPlayer, byte[] mp4Tail)
    {
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView view, int action)
    {
        // Action 1 toggles both bars, judged by the top bar's current visibility.
        if (action == 1)
        {
            if (eglView == view)
            {
                // Toggle the controls; setControlsVisibility() resets the auto-hide countdown.
                int cur = topBar.getVisibility();
                setControlsVisibility((cur == View.GONE) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int scale)
    {

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        if (viewId == R.id.lgPlayerBreakBtn)
        {
            // Stops playback before finishing, unlike onBackPressed, which leaves stopping to
            // onDestroy.
            stopPlayback();
            finish();
        }
        else if (viewId == R.id.lgPlayerPlayBtn)
        {
            // Flips the static playing flag, so the choice also decides what onResume does.
            setPlaying(!playing);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        if (player != null)
        {
            // Detaching the callback first means the player no longer calls back into this
            // activity while it is stopped and released.
            player.Interface=null;
            player.StopPlay();
            player.lgAvRelease();
            player=null;
        }

        AppUtils.cleanup();

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        {
            // These hooks mirror the ones cleared in onPause. The player callback is always
            // restored; playback resumes only when it was running.
            touchView.callback = this;       // re-hook removed in onPause
            // Together with player.Interface below, these restore the three hooks cleared in
            // onPause.
            eglView.mGestureCbk = this;
            if (player!=null)
            {
                player.Interface=this;
                if(playing)
                {
                    player.ContinuePlay();
                }
            }
        }
        // The ticker starts after the hooks, so its first progress message finds the player
        // attached.
        startTicker();
    }

    @Override
    public void onPause()
    {
        stopTicker();   // stop progress polling and auto-hide first
        touchView.callback = null;
        eglView.mGestureCbk = null;
        if (player!=null)
        {
            // The playing flag is left unchanged here, so onResume can continue playback that was
            // running.
            player.PausePlay();
            player.Interface=null;
        }

        super.onPause();
    }


}
