/*
 * Plays a raw video resource full screen in landscape on a SurfaceView, with a title bar and a
 * bottom control bar that hide themselves after 4 seconds without interaction. onLayoutInit
 * inflates and binds the views, reads the resource ID and title from the Intent, creates the
 * MediaPlayer and calls prepareMedia once the surface exists. A ProgressTicker thread posts
 * MSG_TICK and MSG_HIDE_CHROME to handler4, which does the view work on the main thread. Touch
 * gestures from lgTouchView pause, scrub and seek. onPause stops the ticker, records the position
 * and stops playback, and onResume reattaches the touch callback and restarts the ticker. The
 * static playing flag and ticker.lastInteractionTime are shared by all of these paths.
 */
package com.activity.other;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lgTouchView;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppUtils;

/*
 * 视频播放(MediaPlayer)
 * */
public class ActPlayerHelp extends ActBasic implements View.OnClickListener,com.almeDor.TouchCallback {

    public static final String TAG = "ActPlayerHelp";//TAG
    public static final String PLAY_RID_KEY = "PlayRidKey";//播放资源ID
    public static final String PLAY_PATH_KEY = "PlayPathKey";//播放资源路径
    public static final String PLAY_TITLE_KEY = "PlayTitleKey";//播放标题

    /*
     * Part1:静态变量
     * */
    public static final int MSG_HIDE_CHROME = 1;//消息~隐藏导航栏
    public static final int MSG_SEEK_PROGRESS = 2;//消息~更新播放进度
    public static final int MSG_TICK = 3;//消息~时钟
    /**
     * Intended play/pause state, separate from the player's own state; onPrepared reads it to
     * decide whether to pause. It is static, so it is shared by every instance of this activity.
     */
    public static boolean playing = true;

    /*
     * Part2: 变量区
     * */
    public int playRid =0; //视频资源ID
    public DisplayMetrics displayMetrics = null; //显示参数
    public int scratchY = 0;
    public int scratchZ = 0;

    public ProgressTicker ticker = null; //线程,用来定时刷新进度和控制显示的定时隐藏
    public SurfaceView surfaceView = null;//视屏组件
    public ProgressBar loadProgress = null;//加载条
    public FrameLayout topBar = null;//topBar
    public Button breakButton = null;//返回按钮
    public TextView titleText = null;//标题
    public Button photoButton = null;//照片按钮
    public FrameLayout stateView = null;//stateView的Group
    public Button playButton = null;//播放按钮
    public lgTouchView touchView = null;//触摸控件
    public TextView timeText = null;//文字
    public ProgressBar timeProgress = null; //进度条

    public MediaPlayer mediaPlayer = null; //媒体播放器
    public ViewGroup stateContainer = null;//stateContainer,状态容器
    public ViewGroup contentContainer = null;//contentContainer,内容容器

    /**
     * Zero means there is no position to restore; onPrepared clears it after seeking.
     */
    public int resumePosition = 0;//恢复播放的Position

    //消息函数
    public Handler handler4 = new Handler(){
        // handler4 is created during construction on the main thread, so these cases run on the UI
        // thread even though the ticker thread posts them.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Ticks are ignored while paused, so a drag in progress is not overwritten by the
                // player's position.
                case ActPlayerHelp.MSG_TICK:{
                    if(null !=mediaPlayer && mediaPlayer.isPlaying()){
                        updateProgressText(mediaPlayer.getCurrentPosition(),mediaPlayer.getDuration());
                    }
                }break;
                case ActPlayerHelp.MSG_HIDE_CHROME:{
                    setChromeVisible(View.GONE);
                }break;
            }
        }
    };


    /**
     * Polls every 50 ms instead of sleeping 200 ms, so the 4-second hide check and shutdown are
     * handled promptly.
     */
    public class ProgressTicker extends Thread{
        /**
         * Written on the main thread and read by the ticker, hence volatile; -1 turns off the hide
         * countdown until chrome is shown or playback is toggled again.
         */
        public volatile long lastInteractionTime = System.currentTimeMillis();
        public boolean stopped = false;
        /**
         * Starting at 0 makes the first loop post a tick right away.
         */
        public long lastProgressTime = 0;
        //每200ms刷新一次进度, 4秒无操作则隐藏导航栏
        @Override
        public void run() {
            while (!stopped){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // stopTicker interrupts the sleep, so the loop ends without waiting for the
                    // next check of stopped.
                    break;
                }
                long curTime = System.currentTimeMillis();
                if((curTime - lastProgressTime) > 200){
                    lastProgressTime = curTime;
                    handler4.sendEmptyMessage(ActPlayerHelp.MSG_TICK);
                }
                if(lastInteractionTime > 0){
                    // If the clock moves backwards, the countdown restarts from now instead of
                    // waiting out the difference.
                    if(curTime < lastInteractionTime){
                        lastInteractionTime = curTime;
                    }
                    if((curTime - lastInteractionTime) > 4000){
                        // Disarms the countdown, so the hide message is posted only once per idle
                        // period.
                        lastInteractionTime = -1L;
                        handler4.sendEmptyMessage(ActPlayerHelp.MSG_HIDE_CHROME);
                    }

                }
            }
        }
    }




    /*
     * Part3:播放控制
     * */

    private void setPlaying(boolean desPlaying) {
        // Does nothing before the player exists, so the flag and icon stay unchanged. Any toggle
        // also restarts the 4-second hide countdown.
        if (null != mediaPlayer) {
            playing = desPlaying;
            if (desPlaying) {
                mediaPlayer.start();
                playButton.setBackgroundResource(R.mipmap.horizontal_play);
            } else {
                mediaPlayer.pause();
                playButton.setBackgroundResource(R.mipmap.horizontal_stop);
            }
            if (null != ticker) {
                ticker.lastInteractionTime = System.currentTimeMillis();
            }
        }
    }


    /**
     * Minutes are not wrapped into hours, e.g. ms=125000 gives s=5 and m=2, shown as "02:05", and
     * totalMs=3723000 shows as "62:03".
     */
    private void updateProgressText(int ms, int totalMs) {
        int s = (ms/1000) % 60;
        int m = (ms/1000) / 60;
        int totalS = (totalMs/1000) % 60;
        int totalM = (totalMs/1000) / 60;
        String allText = String.format(Locale.ENGLISH,"%02d:%02d/%02d:%02d", m, s, totalM, totalS);

        timeText.setText(allText);
        // Setting the range here keeps drag values in milliseconds, so onTouchGesture can pass
        // them straight to seekTo.
        touchView.ready=true;
        touchView.maxValue=totalMs;
        touchView.minValue=0;
        touchView.curValue=ms;
        timeProgress.setMax(totalMs);
        timeProgress.setProgress(ms);
    }


    

    /*
     * Part4: 私有函数区
     * */
    private void bindViews(View contentView){
        // The views must be bound before onLayoutChanged or any tick runs, since those use the
        // fields without null checks.
        surfaceView = contentView.findViewById(R.id.surfaceView);
        loadProgress = contentView.findViewById(R.id.lgPlayerLoadProgress);
        topBar = contentView.findViewById(R.id.lgPlayerTobBar);
        breakButton = contentView.findViewById(R.id.lgPlayerBreakBtn);
        titleText = contentView.findViewById(R.id.lgPlayerTitle);
        photoButton = contentView.findViewById(R.id.lgPlayerPhotoBtn);
        stateView = contentView.findViewById(R.id.lgPlayerStateView);
        playButton = contentView.findViewById(R.id.lgPlayerPlayBtn);
        touchView = contentView.findViewById(R.id.lgPlayerTouchView);
        timeText = contentView.findViewById(R.id.lgPlayerTimeText);
        timeProgress=contentView.findViewById(R.id.lgPlayerTimeProgress);


        breakButton.setOnClickListener(this);
        photoButton.setVisibility(View.GONE);
        playButton.setOnClickListener(this);

        // A placeholder range of 0..1000 is used until the first tick replaces it with the media
        // duration in milliseconds.
        touchView.maxValue=1000;
        touchView.minValue=0;
        touchView.curValue=0;
        timeProgress.setMax(1000);
        timeProgress.setProgress(0);
    }

    private void stopPlayback() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    private void setChromeVisible(int visibleState) {
        topBar.setVisibility(visibleState);
        stateView.setVisibility(visibleState);
        if(null != ticker){
            // Showing the chrome restarts the countdown, and hiding sets -1 so the ticker does not
            // post another hide message.
            ticker.lastInteractionTime = (visibleState == View.VISIBLE) ? System.currentTimeMillis() : -1L;
        }

    }

    private void startTicker(){
        // Guarded, so repeated onResume calls never start a second thread.
        if (null == ticker) {
            ticker = new ProgressTicker();
            ticker.start();
        }
    }

    private void stopTicker() {
        if (null != ticker) {
            // Setting stopped and interrupting together ends the loop whether the thread is
            // sleeping or between checks.
            ticker.stopped = true;
            ticker.interrupt();
            ticker = null;
        }
    }


    /*
     * Part5:继承或实现
     * */
    @Override
    public void onLayoutInit() {
        View contentView = null;
        stateContainer = getViewGroup(1);
        contentContainer = getViewGroup(2);
        // If either container is missing, no views are bound and no player is created.
        if((stateContainer != null) && (contentContainer != null)){
            stateContainer.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // Inflating with attachToRoot false and then calling addView lets the layout take the
            // container's parameters without being attached twice.
            contentView = LayoutInflater.from(this).inflate(R.layout.act_playerhelp, contentContainer, false);
            contentContainer.addView(contentView);

            bindViews(contentView);
            Intent intent = getIntent();
            playRid = intent.getIntExtra(PLAY_RID_KEY, 0);
            intent.getStringExtra(PLAY_PATH_KEY);
            String title = intent.getStringExtra(PLAY_TITLE_KEY);

            titleText.setText(title);
            timeText.setText("00:00/00:00");
            timeProgress.setProgress(0);
            touchView.curValue=0;

            // The player is only created here; data is loaded in prepareMedia when the surface
            // exists, because setDisplay needs a live holder.
            mediaPlayer = new MediaPlayer();
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Media is prepared from here and not directly in onLayoutInit, so preparation
                    // waits until the surface is ready.
                    prepareMedia();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });


            surfaceView.setOnClickListener(this);
            // Sets the playing flag to true, so onPrepared leaves playback running.
            setPlaying(true);
        }
    }


    @Override
    public void onLayoutChanged(float screenWidth, float screenHeight) {
        // All sizes scale with screen height, e.g. a height of 1080 gives barHeight 118.8 and
        // contentPad 27.
        float contentPad = 0.025f * screenHeight;
        float barHeight = 0.11f * screenHeight;
        AppUtils.setViewFrame(0, 0, screenWidth, screenHeight, surfaceView);
        AppUtils.setViewFrame((screenWidth-barHeight)/2, (screenHeight-barHeight)/2, barHeight,barHeight, loadProgress);
        AppUtils.setViewFrame(0, 0, screenWidth, barHeight, topBar);
        AppUtils.setViewFrame(0, 0, barHeight, barHeight, breakButton);
        AppUtils.setViewFrame(barHeight, 0, screenWidth - 2 * barHeight, barHeight, titleText);
        AppUtils.setViewFrame(screenWidth - barHeight, 0, barHeight, barHeight, photoButton);
        AppUtils.setViewFrame(0, screenHeight - barHeight, screenWidth, barHeight, stateView);

        AppUtils.setViewFrame(contentPad/2, 0, barHeight, barHeight, playButton);
        // The progress bar is one eighth of the bar's height and is centred vertically within the
        // control bar.
        AppUtils.setViewFrame(contentPad+barHeight, (barHeight-barHeight/8)/2, screenWidth-contentPad-barHeight-contentPad, barHeight/8, timeProgress);
        // The touch view covers the same span as the progress bar but at full bar height, giving a
        // larger area to drag on.
        AppUtils.setViewFrame(contentPad+barHeight, 0, screenWidth-contentPad-barHeight-contentPad, barHeight, touchView);
        // The time text sits in the lower half of the control bar, under the progress line.
        AppUtils.setViewFrame(0, barHeight/2, screenWidth, barHeight/2, timeText);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (barHeight * 0.4f));
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (barHeight / 2 * 0.6f));
    }





    //触摸进度: tag 1按下暂停, 2拖动中, 3抬起跳转
    @Override
    public void onTouchGesture(float f, int tag) {
        // The touch callback is set in onResume next to startTicker and cleared in onPause, so
        // ticker is normally non-null in these branches.
        if(null !=mediaPlayer){
            if(tag==1){
                setPlaying(false);
                // Turns off the hide countdown, so the chrome stays visible while the user scrubs.
                ticker.lastInteractionTime = -1L;
            }else if(tag==2){
                timeProgress.setProgress((int)f);
                // The range was set in milliseconds by updateProgressText, so the drag value shows
                // directly as a time.
                updateProgressText((int)touchView.curValue, (int)touchView.maxValue);
            }else if(tag ==3){
                // Dropping to the end is moved back one second, e.g. max 60000 seeks to 59000; a
                // duration of 1000 or less seeks to the maximum as is.
                if(touchView.curValue>=touchView.maxValue){
                    touchView.curValue=touchView.maxValue>1000? touchView.maxValue-1000:touchView.maxValue;
                }
                mediaPlayer.seekTo((int)touchView.curValue);
                setPlaying(true);
                ticker.lastInteractionTime = System.currentTimeMillis();
            }

        }
    }


    public final void prepareMedia(){
        try {
            // reset returns the player to idle, so this can run again each time the surface is
            // created after onPause stopped it.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Raw resources are stored inside the package, so the data source needs the descriptor
            // together with its start offset and length.
            AssetFileDescriptor afd = getResources().openRawResourceFd(playRid);
            if(afd != null){
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has used it.
                afd.close();
                mediaPlayer.setDisplay(surfaceView.getHolder());
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadProgress.setVisibility(View.GONE);
                        mediaPlayer.start();
                        // Seeks after start to restore the position recorded in onPause.
                        if(resumePosition > 0) {
                            try {
                                mediaPlayer.seekTo(resumePosition);
                                resumePosition = 0;
                            } catch (Exception e) {
                            }
                        }
                        // Respects a pause made before onPause, so a paused video comes back
                        // paused at the same position.
                        if (!playing) {
                            mediaPlayer.pause();
                        }
                    }
                });

                mediaPlayer.prepare();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lgPlayerBreakBtn: {
                stopPlayback();
                finish();
            }break;
            case R.id.surfaceView: {
                // Tapping the video toggles both bars, and topBar visibility decides which way.
                setChromeVisible(topBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }break;
            case R.id.lgPlayerPlayBtn: {
                setPlaying(!playing);
            }break;
            default: {
            } break;
        }
    }
    /*
     * Part6: override Method
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}
    @Override
    public void onDestroy() {
        // The player is stopped only while playing, then always released and nulled.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        AppUtils.cleanup();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        stopTicker();
        touchView.callback=null;
        // The position is also kept when paused by the user, since isPlaying is then false but
        // playing is false as well.
        if (mediaPlayer.isPlaying() || !playing) {
            // Remember the position, so the next prepare can seek back to it.
            resumePosition = mediaPlayer.getCurrentPosition();
        }
        // A stopped player must be prepared again, which prepareMedia does after reset.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches gestures that onPause cleared, then restarts the progress and hide thread
        // that onPause ended.
        touchView.callback=this;
        startTicker();
    }

}
