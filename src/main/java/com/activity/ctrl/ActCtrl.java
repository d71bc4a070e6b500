/*
 * Runs the remote-control screen. Device callbacks from the SdCardCommander singleton are routed
 * to one FrgmCtrl fragment, incoming video frames are drawn into an lxEglView, and recordings and
 * photos are saved to local files. A MonitorThread sends control packets at least 55 ms apart
 * while connected and checks phone storage about once a second. For gesture control, onVideoFrame
 * asks for a snapshot while snapshotPending is set, onSnapshotCbk passes the pixels to a detection
 * thread, and the three-slot gestureHistory window decides whether to record or take a photo;
 * resetRunnable then sets snapshotPending again. Voice commands use a pocketsphinx recognizer that
 * AssetsInitTask builds off the main thread once audio permission is granted. onCreate registers
 * the listeners and onDestroy clears them before the device is stopped.
 */
package com.activity.ctrl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.lxApplication;
import com.activity.ctrl.fragment.FrgmCtrl;
import com.lgProLib.lgPro;
import com.lgProLib.lxGesture;
import com.lgProLib.lxRect;
import com.lxProLib.lxAVPlayer;
import com.lxProLib.lxEglView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxPromitView;
import com.mjx.holystone.R;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.CameraBase;
import unnamed.DeviceSession;
import unnamed.DroneEvents;
import unnamed.DroneProtocol;
import unnamed.GpsSource;
import unnamed.MediaScanUtil;
import unnamed.MjxCameraController;
import unnamed.SdCardCommander;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.PrefUtils;

/***********************************************************************************************************************
  Usage: 遥控界面
***********************************************************************************************************************/
public class ActCtrl extends ActBasic implements RecognitionListener, FrgmCtrl.CtrlListener,
		lxEglView.GestureCbk, lxEglView.SnapshotCbk, GpsSource.GpsSourceListener, SdCardCommander.DeviceListenerC,
		SdCardCommander.DeviceListenerH, SdCardCommander.DeviceListenerJ, SdCardCommander.DeviceListenerI,
		SdCardCommander.DeviceListenerB, DeviceSession.ProtocolListener
{
	public static final String     TAG = "ActCtrl";
	/**
	 * Created in onCreate and null until then; onStickFlagsChanged needs it, so stick callbacks
	 * must not arrive before onCreate.
	 */
	public DeviceSession helper = null;
	/**
	 * Shared singleton; this activity becomes its status, video, stream, state and offline
	 * listener in onCreate and drops those roles in onDestroy.
	 */
	public SdCardCommander droneManager = SdCardCommander.getInstance();
	public ViewGroup               headerView = null;
	public ViewGroup               previewContainer = null;
	public ViewGroup				fragmentContainer = null;
	/**
	 * Shown in place of video whenever the device is disconnected; onResume also copies its size
	 * into previewSize.
	 */
	public Bitmap ctrlBackground = null;
	public lxEglView eglView = null;
	public lxDelayTimsView countdownView = null;

	/**
	 * After onLayoutInit it holds exactly one FrgmCtrl, and switchFragment makes that one current.
	 */
	public final List<FrgmCtrl> fragments = new ArrayList<>();
	/**
	 * Counts device-side photos whose request returned a positive result; reset to 0 on connect
	 * and on resume.
	 */
	public int shotCount = 0;
	/**
	 * Forces the next refreshRecordState to push record availability even if card presence has not
	 * changed; set on connect and on resume.
	 */
	public boolean needRefresh = true;
	/**
	 * Last card presence seen by refreshRecordState (1 or 0); the -1 start value makes the first
	 * comparison always count as a change.
	 */
	public int lastState = -1;
	public boolean firstLaunch = false;
	public lxAVPlayer player = null;
	/**
	 * Target of nearly every forwarded byte and command; null until switchFragment runs, so each
	 * use is guarded.
	 */
	public FrgmCtrl currentFragment = null;
	public Bitmap lastBitmap = null;
	/**
	 * Only sends onStateChanged(false) from within this class, which happens on connect and on
	 * resume.
	 */
	private void updateFragmentState(boolean bConnected)
	{
		if (currentFragment!=null)
			currentFragment.onStateChanged(bConnected);
	}
	/***********************************************************************************************************************
	 Usage: 无人机设备状态回调
	 ***********************************************************************************************************************/
	@Override
	public void onDroneDataBytes(CameraBase droneConfig, byte[] data)
	{
		// Frames are routed by their first byte. Example: {0xaa, a, b, c, 0x88, d} has 0x88 at
		// index 4, so the 4-byte prefix is stripped and {0x88, d} (length 6-4=2) is forwarded. Any
		// other frame starting with 0xaa, including ones shorter than 5 bytes, is forwarded whole,
		// as is one starting with 0x88. Everything else is dropped.
		if (data == null || data.length == 0)
			return;

		if ((data[0]&0xff)==0xaa && data.length >= 5 && (data[4]&0xff)==0x88)
		{
			byte[] temp = new byte[data.length - 4];
			System.arraycopy(data, 4, temp, 0, temp.length);
			if (currentFragment != null)
				currentFragment.sendData(temp);
		}
		else if ((data[0]&0xff)==0xaa)
		{
			if (currentFragment!=null)
				currentFragment.sendData(data);
		}
		else if ((data[0]&0xff)==0x88)
		{
			if (currentFragment!=null)
				currentFragment.sendData(data);
		}
	}

	@Override
	public void onDroneStatusChanged(CameraBase droneConfig, CameraBase.ChannelStatus status)
	{
		refreshRecordState();
	}

	/**
	 * Calls setRecordAvailable only when card presence flips or needRefresh is set, so repeated
	 * status callbacks do not flood the fragment. Recording stays available without a card while a
	 * recording is running (getRecordTime() > 0).
	 */
	public final void refreshRecordState()
	{
		int state = hasTfCard() ? 1 : 0;
		if (lastState != state)
		{
			lastState = state;
			needRefresh = true;
		}

		if (needRefresh)
		{
			needRefresh = false;
			if (currentFragment != null)
				currentFragment.setRecordAvailable(hasTfCard() || getRecordTime() > 0);
		}
	}

	@Override
	public void onStickFlagsChanged(boolean bBinded)
	{
		// The session lock follows the stick binding. While bound, speech is stopped and the
		// screen is fixed to its current landscape side. Unbinding lets the user rotate between
		// both landscape sides again.
		helper.setLocked(bBinded);

		if (!bBinded)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		else
		{
			stopSpeechListening();

			Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// ROTATION_270 maps to reverse landscape and every other rotation to plain landscape,
			// so the locked view does not flip upside down.
			setRequestedOrientation((disp.getRotation() == Surface.ROTATION_270)?
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public boolean requestSpeechMode(boolean start)
	{
		if (start)
		{
			String permission = Manifest.permission.RECORD_AUDIO;
			// Result 0 returns false and starts nothing here; a later grant is handled in
			// onRequestPermissionsResult, which starts initialisation. Result -1 shows a prompt
			// that can open the app settings. Any other result starts listening at once.
			int code = requestPermission(permission, REQUEST_CODE_RECORD_AUDIO, true);
			if (code == 0)
				return false;
			else if (code == -1)
			{
				lxPromitView promit = getPromptView();
				if (promit != null)
				{
					String str_title = getString(R.string.promitview_title);
					String str_content = getString(R.string.micPermissionRqTip);
					String str_cancel = getString(R.string.promitview_cancel);
					String str_ok = getString(R.string.gotoSystemSetting);
					promit.show(str_title, str_content, str_cancel, str_ok, -1L,
							new lxPromitView.PromptListener()
					{
						public void onResult(lxPromitView pv, lxPromitView.PromptResult res)
						{
							if (res == lxPromitView.PromptResult.Ok)
							{
								pv.hide();
								AppUtils.openAppSettings(ActCtrl.this);
							}
						}

						public void onShow(lxPromitView pv, TextView content)
						{

						}
					});
				}
				return false;
			}
			else
			{
				// The first use builds the recognizer asynchronously through AssetsInitTask; later
				// uses only restart listening on the existing one.
				if (speechRecognizer == null)
					startSpeechInit();
				else
					restartListening();
			}
		}
		else
			stopSpeechListening();
		// Also returns true when stopping, so false only means the start was refused.
		return true;
	}

	public static final int REQUEST_CODE_RECORD_AUDIO = 100;

	@Override
	public void onDroneStatusBytes(CameraBase droneConfig, byte[] data)
	{
		// Needs at least 5 bytes. Unlike onDroneDataBytes, a 0xaa-prefixed frame without 0x88 at
		// index 4 is dropped here rather than forwarded; a 0xaa frame with 0x88 at index 4 loses
		// its 4-byte prefix.
		if (data == null || data.length < 5)
			return;

		if ((data[0]&0xff)==0xaa && (data[4]&0xff) == 0x88)
		{
			AppLog.dumpBytes("飞控状态回调带0xAA", true, data, data.length);
			byte[] temp = new byte[data.length - 4];
			System.arraycopy(data, 4, temp, 0, temp.length);
			if (currentFragment != null)
				currentFragment.sendData(temp);
		}
		else if ((data[0]&0xff) == 0x88)
		{
			AppLog.dumpBytes("飞控状态回调0x88", true, data, data.length);
			if (currentFragment != null)
				currentFragment.sendData(data);
		}
	}

	@Override
	public void onDroneText(CameraBase droneConfig, String text)
	{
	}

	@Override
	public void onDroneReady(CameraBase droneConfig, MjxCameraController.SdInfo info)
	{
		// SD information arriving is what lets refreshRecordState see the card; a null info is
		// ignored.
		if (info == null)
			return;

		info.toString();
		refreshRecordState();
	}

	@Override
	public void onDroneError(CameraBase droneConfig, int errCode, String msg)
	{
	}

	@Override
	public void onDroneMirrorChanged(CameraBase drone)
	{
		// The device's mirror flag is passed to the fragment, which decides how to apply it.
		if (drone == null || currentFragment == null)
			return;

		boolean bMirror = drone.isMirror();
		currentFragment.setMirror(bMirror);
	}

	@Override
	public void onLgcConfig(CameraBase droneConfig, int type, int arg, String err)
	{
		AppLog.debug(TAG, "onLgcCfigCbk: %d  %s", arg, err);
	}

	@Override
	public void onDroneUpdate(SdCardCommander.UpdateInfo drone)
	{
		Objects.toString(droneManager.getDeviceInfo());
		Objects.toString(droneManager.getUpdateInfo());

		// The fragment reapplies its settings from the protocol in the update, and card state is
		// rechecked afterwards.
		if (currentFragment!=null)
			currentFragment.onSettingChanged(drone.protocol);
		refreshRecordState();
	}

	@Override
	public void onDroneBytes(CameraBase drone, byte[] bytes) {
	}

	@Override
	public void onDronePlayerState(CameraBase drone, lxAVPlayer.Ste ste)
	{
	}

	@Override
	public void onDroneRequestRecord(CameraBase drone)
	{
		// Device-initiated recording goes through the fragment's toggle, so the button state and
		// the recorder stay in step.
		AppLog.info(TAG, "run recordBtn Aerix WiFi录像 -----");
		if (currentFragment != null)
			currentFragment.toggleRec();
	}

	@Override
	public long getRecordTime()
	{
		// Reads the recorder that matches the mode: lgPro in Lgc mode, the view recorder
		// otherwise. Elapsed time is returned only while that recorder reports state 2; in every
		// other case the result is -1.
		if (droneManager.isLgcMode())
		{
			lgPro pro = droneManager.getLgPro();
			if (pro.RecState() == 2)
				return pro.RecTimes();
		}
		else if (eglView!=null && eglView.getRecState() == 2)
			return eglView.getRecTimeMs();
		return -1;
	}
	/**
	 * Latches so that a 0x66 command repeating code 0x02 or 0x04 acts only once, until a different
	 * code clears both flags.
	 */
	public boolean photoRequested = false, videoRequested = false;

	@Override
	public void onDroneCommand(CameraBase droneConfig, byte[] bytes)
	{
		if (bytes == null || bytes.length < 1)
			return;

		AppLog.dumpBytes(null, true, bytes, bytes.length);

		// bytes[0] selects a group and, in group 0, bytes[1] (read unsigned) selects the command.
		switch (bytes[0])
		{
			case 0:
				if (bytes.length <= 1)
					break;
				switch (bytes[1]&0xff)
				{
					case 0x88:
						// Drops the leading group byte. Example: {0, 0x88, a, b, c} becomes {0x88,
						// a, b, c}, length 5-1=4, and is forwarded.
						if (bytes.length>=5)
						{
							byte[] temp = new byte[bytes.length-1];
							System.arraycopy(bytes,1,temp, 0, temp.length);
							if (currentFragment!=null)
								currentFragment.sendData(temp);
						}
						break;
					case 0x66:
						// Needs at least 6 bytes and a length greater than bytes[2]; bytes[5] is
						// the command code. 0x02 takes a photo, 0x04 toggles recording, and any
						// other code clears both latches. These cases return instead of breaking.
						if (bytes.length>5 && bytes.length>bytes[2])
						{
							switch (bytes[5]){
								case 0x02:
									if (!photoRequested)
									{
										photoRequested = true;
										takePhoto(true);
									}
									return;
								case 0x04:
									if (!videoRequested)
									{
										videoRequested = true;
										if (currentFragment!=null)
											currentFragment.toggleRec();
									}
									return;
								default:
									photoRequested = false;
									videoRequested = false;
									return;
							}
						}
						break;
					case 0x71:
						// 0x71 and 0x72 act only when the command is exactly two bytes long.
						if (bytes.length==2)
							takePhoto(true);
						break;
					case 0x72:
						if (bytes.length == 2)
						{
							if (currentFragment != null)
								currentFragment.toggleRec();
						}
						break;
					default:
						break;
				}
				break;
			case 0x01:
				if (bytes.length <= 1)
					break;
				if (bytes[1]==0x65)
				{
					String ssid = new String(bytes,2,bytes.length-2);
				}
				else if (bytes[1]==0x67)
				{
					String pwd = new String(bytes,2,bytes.length-2);
				}
				break;
		}
	}

	@Override
	public void onLayoutInit()
	{
		// The containers at indices 0, 1 and 2 are the header, the video preview and the fragment
		// host; without both of the last two nothing else is built.
		headerView = getViewGroup(0);
		previewContainer = getViewGroup(1);
		fragmentContainer = getViewGroup(2);

		if (headerView!=null)
		{
			headerView.setVisibility(View.VISIBLE);
			headerView.setBackgroundColor(0xff1D1F21);
		}

		if (previewContainer!=null && fragmentContainer!=null)
		{
			previewContainer.setVisibility(View.VISIBLE);
			fragmentContainer.setVisibility(View.VISIBLE);

			ctrlBackground = BitmapFactory.decodeResource(getResources(), R.mipmap.ctrlbgimg);
			eglView = new lxEglView(this);
			previewContainer.addView(eglView);
			eglView.mGestureCbk = this;
			// Zoom is limited to between 1.0x and 5.9x. Automatic rendering is switched off, so
			// every path that sets a frame or a mirror state calls requestRender itself.
			eglView.setLimtScale(1.0f, 5.9f);
			eglView.set(ctrlBackground);
			eglView.setRotate(0);
			eglView.bAutoRander = false;
			eglView.setRanderFps(20);

			// Overlays the preview and shows the gesture countdowns started in GestureRunable.
			countdownView = new lxDelayTimsView(this);
			previewContainer.addView(countdownView);
			
			// The list is cleared first so that running layout init again cannot add a second
			// fragment.
			fragments.clear();
			fragments.add(new FrgmCtrl());

			// The listener is set before switchFragment adds the fragment, so the fragment's
			// callbacks always have a target.
			for (FrgmCtrl fg : fragments)
				fg.ctrlListener = this;

			//切换第一个fragment
			switchFragment(fragments.get(0), 0);
			

		}
	}

	@Override
	public void onLayoutChanged(float width, float height)
	{
		// The video view and the countdown fill the container; when connected, the fragment
		// reapplies its protocol settings for the new size.
		AppUtils.setViewFrame(0, 0, width, height, eglView);
		AppUtils.setViewFrame(0, 0, width, height, countdownView);
		if (droneManager.isConnected() && currentFragment!=null)
			currentFragment.onSettingChanged(droneManager.getUpdateInfo().protocol);
	}

	@Override
	public void lxEglViewScaleChangeCbk(lxEglView eglView, int heihgt)
	{
	}

	/**
	 * dir > 0 slides in from the right, dir < 0 from the left, and 0 uses no animation. A fragment
	 * not yet added is added with its class name as tag after the current one is hidden; an added
	 * one is shown and the current one hidden. currentFragment is updated before the commit.
	 */
	public final void switchFragment(FrgmCtrl f, int dir)
	{
		if (f==null)
			return;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (dir > 0)
			ft.setCustomAnimations(R.anim.frgm_right_in, R.anim.frgm_left_out);
		else if(dir < 0)
			ft.setCustomAnimations(R.anim.frgm_left_in, R.anim.frgm_right_out);

		if (!f.isAdded())
		{
			if (currentFragment != null)
				ft.hide(currentFragment);
			ft.add(fragmentContainer.getId(), f, f.getClass().getName());
		}
		else
		{
			if (currentFragment != f)
				ft.hide(currentFragment).show(f);
		}
		currentFragment = f;

		ft.commit();
	}

	public final boolean reserved = false;
	public String watermarkPath = null;
	public String recordPath = null;
	public PointF lastPoint = null;
	/**
	 * After a (re)connect, MonitorThread sends control data for this many packets whatever the
	 * fragment's mode; each send decrements it until it reaches 0.
	 */
	public int retryCount = 10;

	@Override
	public void stopCtrl()
	{
		// false means the device is not told to stop recording; only the local recorders are
		// stopped.
		stopRecording(false);
	}

	@Override
	public boolean hasTfCard()
	{
		// A card counts only when the channel is online and the card is inserted, free of errors
		// and of non-zero size.
		CameraBase.ChannelStatus status = droneManager.getChannelStatus();
		boolean bInstall = (status!=null && status.online && status.sdInserted && !status.sdError && status.sdSize >0);
		return bInstall;
	}

	public MonitorThread monitorThread = null;

	/**
	 * Does nothing if a monitor is already running, so only one send loop exists at a time.
	 */
	private void startMonitor()
	{
		if (monitorThread == null)
		{
			monitorThread = new MonitorThread();
			monitorThread.start();
		}
	}

	private void stopMonitor()
	{
		if (monitorThread != null)
		{
			// The interrupt wakes the thread from its sleep and run returns. Dropping the
			// reference lets a later startMonitor create a fresh thread.
			monitorThread.stopped = true;
			monitorThread.interrupt();
			monitorThread = null;
		}
	}

	public int snapshotIndex = 0;
	public CameraBase.ChannelConfig droneState = null;

	public class MonitorThread extends Thread
	{
		public boolean stopped = false;
		/**
		 * Starts at -1, so the first storage check always counts as a change.
		 */
		public int lastMemoryState = -1;
		@Override
		public void run()
		{
			long lastCheckMemeroyTime = 0;
			long lastSendTime = 0;

			// True once a control packet has gone out; heartbeat mode sends one zero packet after
			// that and then clears it.
			boolean sent = false;

			while (!stopped)
			{
				try
				{
					// A 2 ms tick; the actual send and check rates come from the time comparisons
					// below.
					Thread.sleep(2);
				}
				catch (InterruptedException e)
				{
					return;
				}

				long now = System.currentTimeMillis();
				boolean bWifiConnected = (droneManager!=null && droneManager.isConnected());

				// Storage is checked about once a second. The toast and the recording reset happen
				// only when the state becomes 1, not again while storage stays full.
				if (now - lastCheckMemeroyTime > 1000)
				{
					int state = (AppUtils.getStorageState(ActCtrl.this, 0)==1)? 1:0;
					if (state!=lastMemoryState)
					{
						lastMemoryState = state;
						if (state == 1)
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									//显示存储不足,终止录像
									AppUtils.showToast(ActCtrl.this, getString(R.string.phoneMemoryIsFull));
									if (currentFragment!=null && currentFragment.isRecSel())
										currentFragment.resetRecording();
								}
							});
					}
					lastCheckMemeroyTime = now;
				}

				// Sends only while connected, when more than 55 ms have passed since the last
				// send, and while the fragment is active.
				if (bWifiConnected && now - lastSendTime > 55 && currentFragment != null && currentFragment.isActive())
				{
					boolean canSend = false;
					byte[] data = null;
					int err = -1;
					// Control data is built while a stick mode is selected, while retries remain
					// after a connect, or in Ssd or Lgc mode. A positive device record state is
					// passed to the fragment as the recording flag.
					if (currentFragment.isUdrlSel() || retryCount>0 ||
							(droneManager!=null && (droneManager.isSsdMode() || droneManager.isLgcMode())))
					{
						boolean bLGCRecording = (droneManager!=null && (err=droneManager.getRecordState())>0);
						canSend = true;
						data = currentFragment.buildControlData(bLGCRecording, hasTfCard());
					}
					else if (droneManager!=null && droneManager.needHeartbeat())
					{
						// Heartbeat mode: after a control packet, eight zero bytes are sent once
						// and then nothing more until control data is sent again. lastSendTime is
						// still updated so the 55 ms pacing holds.
						if (sent)
						{
							droneManager.send(new byte[]{0,0,0,0,0,0,0,0});
							sent = false;
						}
						lastSendTime = now;
						continue;
					}

					if (canSend && data!=null)
					{
						// Counts down the retry window; with retryCount at 10 after a connect, the
						// first ten packets go out even if no stick mode is selected.
						if (retryCount>0)
							retryCount--;
						droneManager.send(data);
						AppLog.dumpBytes(" v "+retryCount, true, data, data.length);
						sent = true;
					}

					lastSendTime = now;
				}
			}
		}
	}
	@Override
	public void onDroneStateChanged(CameraBase drone, CameraBase.ChannelConfig state)
	{
		if (drone != null)
		{
			Objects.toString(drone.getDeviceInfo());
			// Ed starts a new session: refresh and retry counters reset, the device is resynced,
			// the fragment is marked disconnected, and the mirror state is reapplied.
			if (state == CameraBase.ChannelConfig.Ed)
			{
				needRefresh = true;
				retryCount = 10;
				shotCount = 0;

				drone.resync();
				updateFragmentState(false);
				updateMirrorState();
			}
			else if (state == CameraBase.ChannelConfig.Dis)
			{

			}

			// Acts only when the state actually changes. Dis first clears any recording in the
			// fragment, and any change resets the fragment's controls.
			if (droneState!=state)
			{
				droneState = state;
				if (state == CameraBase.ChannelConfig.Dis)
				{
					if (currentFragment!=null && currentFragment.isActive())
						currentFragment.resetRecording();
				}

				if (currentFragment!=null && currentFragment.isActive())
					currentFragment.resetAll();
			}
		}
	}

	public final void updateMirrorState()
	{
		if (currentFragment==null)
			return;

		boolean bMirror = false;
		// In Lgc and Ssd modes the view is always left unmirrored. Other modes restore the saved
		// preference, and only a stored Boolean is accepted.
		if (!(droneManager.isLgcMode() || droneManager.isSsdMode()))
		{
			Object val = PrefUtils.get(this, MIRROR_STATE_KEY, false);
			if (val instanceof Boolean)
				bMirror = (boolean)val;
		}
		currentFragment.requestMirror(bMirror, false);
	}

	@Override
	public void setVrMode(boolean mode)
	{
		if (eglView!=null)
			eglView.setVr3d(mode);
	}

	@Override
	public void onAccelerate(float x, float y)
	{
		// Tilt control applies only when gyro mode is selected. On ROTATION_270 both axes are
		// negated so tilting feels the same on either landscape side.
		if (currentFragment!=null && currentFragment.isGyroCtrlSel())
		{
			Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = disp.getRotation();
			if (rotation == Surface.ROTATION_270)
			{
				x = -x;
				y = -y;
			}

			String.format(Locale.ENGLISH, "onAccelerateCallback 0: %3d %4.1f %4.1f", rotation, x ,y);

			// Readings between -1 and 1 count as 0. Example: x=2.5, y=-3 gives y=30 and x=25 after
			// scaling, so the fragment gets (50-30, 50-25) = (20, 25). An input of ±5 reaches 0 or
			// 100.
			if (y < 1 && y>-1)
				y = 0;
			if (x < 1 && x > -1)
				x = 0;
			y*=-10;
			x*=10;

			String.format(Locale.ENGLISH, "onAccelerateCallback 1: %4.1f %4.1f %4.1f", 50f, y,x);

			currentFragment.setAccelerateValues(50 - y, 50 - x);
		}
	}

	@Override
	public void onVideoFrame(CameraBase camera, SdCardCommander.VideoFrame f)
	{
		if (camera == null || f == null)
			return;

		int width = f.width;
		int height = f.height;

		// Format 1 is a compressed image decoded with BitmapFactory, format 2 a raw buffer with
		// the frame's size, and format 3 a raw buffer in mode 2. A frame that fails to decode is
		// skipped.
		if (f.format == 1)
		{
			Bitmap bp = BitmapFactory.decodeByteArray(f.data, 0, f.data.length);
			if (bp == null)
				return;

			if (eglView != null) {
				lastBitmap = bp;
				int w = lastBitmap.getWidth();
				int h = lastBitmap.getHeight();

				// Only a bitmap whose short side is below 320 is turned, and only when the camera
				// needs rotating. Example: a 240x320 bitmap is drawn at -90 degrees and reported
				// as 320x240.
				boolean bRotate = (Math.min(h, w) < 320);
				boolean bSwapWH = camera.needRotate();
				if (bRotate && bSwapWH) //旋转 90度
				{
					eglView.setRotate(-90);
					width = h;
					height = w;
				} else {
					eglView.setRotate(0);
					width = w;
					height = h;
				}

				eglView.set(bp);
				eglView.requestRender();
			}

			// Gesture snapshots are taken only in gesture mode. Clearing snapshotPending blocks
			// further requests until resetRunnable sets it again.
			if (snapshotPending)
			{
				if (currentFragment != null && currentFragment.isGestureSel())
				{
					snapshotPending = false;
					// Scales the short side to 480. Example: 640x480 stays 640x480, while 1280x720
					// gives a factor of 0.667 and a snapshot of 853x480.
					float fscal = 480.0f / Math.min(width, height);
					eglView.snapshot((int) (width*fscal), (int) (height*fscal), 1, null, this);
				}
			}
		}
		else if(f.format==2)
		{
			if (eglView != null)
			{
				eglView.set(f.data, width, height);
				eglView.requestRender();

				if (snapshotPending)
				{
					if (currentFragment != null && currentFragment.isGestureSel())
					{
						snapshotPending = false;
						float fscal = 480.0f / Math.min(width, height);
						eglView.snapshot((int) (width*fscal), (int) (height*fscal), 1, null, this);
					}
				}
			}
		}
		else if(f.format==3)
		{
			if (eglView != null)
			{
				eglView.set(f.data, width, height, 2);
				eglView.requestRender();
			}
		}

		// Only positive sizes are stored, so a bad frame keeps the last good size for capture
		// sizing.
		if (width > 0 && height > 0)
			previewSize.set(width, height);
	}

	/**
	 * Source size passed to getCaptureSize by startRecording and takePhoto; it starts at 640x480
	 * until a frame or the background image sets it.
	 */
	public final PointF previewSize = new PointF(640, 480);

	@Override
	public PointF getStickPos()
	{
		// Returns the detector's two thresholds, or (0, 0) before onCreate has created the
		// detector.
		if (gestureDetector!=null)
			return new PointF(gestureDetector.mThresholdV1, gestureDetector.mThresholdV2);
		return new PointF(0, 0);
	}

	@Override
	public void setStickValues(float V1, float V2)
	{
		if (gestureDetector!=null)
			gestureDetector.setThreshold(V1, V2);
	}

	@Override
	public boolean requestMirrorMode(boolean mirror, boolean bFromTouch)
	{
		boolean ret = false;
		// In Lgc and Ssd modes the local view stays unmirrored and mirroring is left to the
		// device. Only a touch request is sent, and it succeeds when setMirror returns a positive
		// value; other requests report success without sending anything.
		if (droneManager.isLgcMode() || droneManager.isSsdMode())
		{
			if (eglView!=null)
			{
				eglView.setMirror(false, false);
				eglView.requestRender();
			}
			if (bFromTouch)
			{
				ret = (droneManager.setMirror(mirror)>0);
			}
			else
				ret = true;
		}
		else
		{
			if (eglView!=null)
			{
				// Other modes mirror the view on both axes and save the choice, which
				// updateMirrorState restores after a reconnect.
				eglView.setMirror(mirror, mirror);
				eglView.requestRender();
				PrefUtils.put(this, MIRROR_STATE_KEY, mirror);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean requestRecord(boolean bStart)
	{
		if (bStart)
			return startRecording();
		// Stopping always saves and always returns false, so the result is true only when a start
		// succeeded.
		stopRecording(true);
		return false;
	}

	public static final String MIRROR_STATE_KEY = "eMirrorStateKey";
	@Override
	public boolean isLinked()
	{
		return (droneManager!=null && droneManager.isConnected());
	}

	public final boolean isDroneReady()
	{
		// Weaker than hasTfCard: it ignores the online flag and the card size. It decides whether
		// the device is told to record or take photos.
		CameraBase.ChannelStatus states = droneManager.getChannelStatus();
		if (states != null && states.sdInserted && !states.sdError)
			return true;
		return false;
	}

	@Override
	public boolean takePhoto()
	{
		return takePhoto(true);
	}

	@Override
	public int getCtrlState()
	{
		CameraBase.ChannelStatus states = droneManager.getChannelStatus();
		// Returns 1 only in Lgc or Ssd mode while online with no card inserted, and 0 in every
		// other case.
		if ((droneManager.isLgcMode() || droneManager.isSsdMode()) && states!=null && states.online && !states.sdInserted)
			return 1;
		return 0;
	}

	public final boolean startRecording()
	{
		// Checks run in order: storage permission, phone storage, connection, then an
		// already-running recorder. A running recorder returns true without starting a second
		// recording.
		int code = requestStoragePermission(true);
		if (code != 1)
			return false;

		int pos = AppUtils.getStorageState(this, 0);
		if (pos == 1)
		{
			AppUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
			return false;
		}

		if (!droneManager.isConnected() || !droneManager.isReady())
		{
			AppUtils.showToast(this, getString(R.string.plsConnect));
			return false;
		}

		eglView.getRecState();

		if (droneManager.isLgcMode())
		{
			if (droneManager.getLgPro().RecState()!=0)
				return true;
		}
		else
		{
			if (eglView.getRecState()!=0)
				return true;
		}

		Point pt = droneManager.getCaptureSize((int)previewSize.x, (int)previewSize.y, false, false);

		if (pt == null)
			return false;

		// Capture sizes below 720 on the short side are raised while keeping orientation. Example:
		// 640x480 becomes 1280x720, and 480x640 becomes 720x1280.
		if (Math.min(pt.x, pt.y)<720)
		{
			if (pt.x > pt.y)
				pt = new Point(1280, 720);
			else
				pt = new Point(720, 1280);
		}

		// The file name is a timestamp to the millisecond, so two recordings started in the same
		// second still get separate files.
		String filedir = FileUtils.getDirPath(this,"HolyStone REC");
		FileUtils.mkdirs(filedir);
		Date date = new Date();
		String filename = fileNameFormat.format(date);
		recordPath = new File(filedir, filename+".mp4").getAbsolutePath();

		// The device is told to record before the local recorder starts, and only when it has a
		// usable card.
		if ((droneManager.isLgcMode() || droneManager.isSsdMode()) && isDroneReady())
			droneManager.setRecord(true);

		int res = 0;
		if (droneManager.isLgcMode())
		{
			if ((res=droneManager.getLgPro().RecStart(true, recordPath))!=0)
				return false;  //视频录制失败
		}
		else
		{
			// A result of -2 retries once at 1280x720, and pt is updated so the thumbnail matches
			// the size actually recorded. Any other failure ends the start.
			if ((res=eglView.startARecord(pt.x, pt.y, watermarkPath, recordPath, false, this))==-2)
			{
				if ((res=eglView.startARecord(1280, 720, watermarkPath, recordPath, false, this))!=0)
				{
					Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
					return false;
				}
				else
				{
					pt.x = 1280;
					pt.y = 720;
				}
			}
			else if (res!=0)
				return false;  //视频录制失败
		}

		// Writes a thumbnail next to the video as recordPath + ".pic", with the short side at 480.
		// Example: 1280x720 gives 853x480.
		float fscal = 480.0f / Math.min(pt.x, pt.y);
		eglView.snapshot((int)(pt.x*fscal), (int)(pt.y*fscal), 1, recordPath+".pic");

		// Event 3 is posted only after a successful start; stopRecording posts event 4 once the
		// file is finished.
		lxApplication.postEvent(3, 0);

		return true;
	}

	public final void stopRecording(boolean bSave)
	{
		// The device is told to stop only when saving, in Lgc or Ssd mode, and when it has a
		// usable card.
		if ((droneManager.isLgcMode()||droneManager.isSsdMode()) && isDroneReady() && bSave)
			droneManager.setRecord(false); //通知无人机停止录像

		boolean bStop = false;
		lgPro pro = droneManager.getLgPro();

		// Both recorders are checked, whichever mode is active, so a recording started in either
		// one is always stopped here.
		if (pro.RecState()!=0)
		{
			pro.RecStop();
			bStop = true;
		}

		if (eglView.getRecState()!=0)
		{
			eglView.stopRecord();
			bStop = true;
		}
		
		// The media scanner is notified only when a recorder was actually stopped and a path is
		// known; recordPath is cleared only in that case.
		if (bStop)
		{
			if (!TextUtils.isEmpty(recordPath))
			{
				lxApplication.postEvent(4, 0);
				// Android Q and later use MediaScanUtil; older versions use the scan-file
				// broadcast with a file URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					MediaScanUtil.scanFile(this, new File(recordPath));
				else
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + recordPath));
						sendBroadcast(intent);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			recordPath = null;
		}

		eglView.getRecState();
		pro.RecState();
	}
	@Override
	public void onDroneRequestPhoto(CameraBase droneConfig)
	{
		// false means no device-side photo is requested, because the device has just asked for one
		// itself.
		takePhoto(false);
	}

	@Override
	public void onDroneRawData(CameraBase drone, byte[] bt)
	{

	}

	/**
	 * Shared format for video and photo names: year down to milliseconds, with an English locale
	 * so the digits do not vary with the user's locale.
	 */
	public static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);

	public static class ByteFrame extends FrameData
	{
		public ByteFrame(byte[] data) {
			super(data);
		}
	}

	public static class PixelFrame extends FrameData
	{
		public PixelFrame(int[] data, int type)
		{
			super(data, type);
		}
	}

	/**
	 * Holds either an int or a byte array, depending on which constructor was used. The detection
	 * runnables pick the Detect overload by subclass, and type 1 is passed to Detect as true.
	 */
	public static class FrameData
	{
		public int type = -1;
		public int[] intData = null;
		public byte[] byteData = null;

		public FrameData()
		{
		}

		public FrameData(int[] data, int _type)
		{
			intData = data;
			type = _type;
		}

		public FrameData(byte[] data)
		{
			byteData = data;
		}

		public byte[] getByteData() {
			return byteData;
		}

		public int[] getIntData() {
			return intData;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Snapshot index last handed to detection; startGestureDetectTask uses it to work out how many
	 * snapshots were skipped.
	 */
	public int lastFrameIndex = 0;

	/**
	 * Runs on its own thread for each snapshot. Results are gathered over a window and judged only
	 * when frameCounter reaches the last slot. Because the window is reset to 0, each window fills
	 * slots 1 and 2 from two consecutive detections.
	 */
	private class GestureRunable implements Runnable {
		private final FrameData frame;
		private final int width, height, jump;
		GestureRunable(FrameData f, int w, int h, int jj)
		{
			frame = f;
			width = w;
			height = h;
			jump = jj;
		}

		public void run()
		{
			final long start = System.currentTimeMillis();
			boolean bWithSSD = droneManager.isSsdMode();
			// Ssd mode uses lower thresholds (0.9/0.89) than the other modes (0.99/0.90).
			if (bWithSSD)
			{
				gestureDetector.mThresholdV1 = 0.9f;
				gestureDetector.mThresholdV2 = 0.89f;
			}
			else
			{
				gestureDetector.mThresholdV1 = 0.99f;
				gestureDetector.mThresholdV2 = 0.90f;
			}

			List<lxGesture.lxBox> boxs = null;
			if (frame instanceof PixelFrame)
				boxs = gestureDetector.Detect(frame.getIntData(), width, height, frame.getType()==1);
			else if (frame instanceof ByteFrame)
				boxs = gestureDetector.Detect(frame.getByteData(), width, height);
			final long end = System.currentTimeMillis();

			// Moves to the next slot before storing. Only the class of the first box is recorded,
			// and 0 marks a frame with no gesture.
			frameCounter = (frameCounter+1)%gestureHistory.length;

			if (boxs!=null && boxs.size()>0)
			{
				long out = end-start;
				String.format(Locale.ENGLISH, "手势检测结果:%2d个  手势:%-5s  分:%8.5f  时间:%4dms  跳帧:%-3d   ",
						boxs.size(), boxs.get(0).getClasName(), boxs.get(0).score, out, jump);

				gestureHistory[frameCounter] = boxs.get(0).classname;
			}
			else
				gestureHistory[frameCounter] = 0;

			long delay = 0;

			// Example: detections of class 3 then class 3 give history {0, 3, 3}, so the photo
			// countdown starts. Class 2 seen once in either slot is enough to act.
			if (frameCounter>=gestureHistory.length-1)
			{
				if (isGestureConfirmedFor(2))
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// If recording is selected, class 2 stops it at once; otherwise
							// recording starts after the countdown.
							if (currentFragment!=null && currentFragment.isRecSel())
							{
								currentFragment.setRecordState(false);
							}
							else
							{
								// Counts down 2999 ms; the label shows the remaining seconds
								// rounded up, so 2999 ms shows 3, 1500 ms shows 2 and 0–999 ms
								// shows 1.
								countdownView.startCountdown(2999,
										0xffBBBB00,
										new lxDelayTimsView.CountdownListener()
								{
									@Override
									public void onFinish(lxDelayTimsView tmr)
									{
										if (currentFragment!=null)
											currentFragment.toggleRec();
									}

									@Override
									public String formatText(lxDelayTimsView tmr, long intimes)
									{
										int val = (int) (intimes / 1000) + 1;
										String str = String.format(Locale.ENGLISH, "%d", val);
										return str;
									}
								});
							}
						}
					});
					// A 3000 ms pause keeps new snapshots from being requested until the countdown
					// is over.
					delay = 3000;
				}
				else if (isGestureConfirmedNow(3))
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							countdownView.startCountdown(2999,
									0xff00BB00,
									new lxDelayTimsView.CountdownListener()
							{
								@Override
								public void onFinish(lxDelayTimsView tmr)
								{
									takePhoto(true);
								}

								@Override
								public String formatText(lxDelayTimsView tmr, long intimes)
								{
									int val = (int) (intimes / 1000) + 1;
									String str = String.format(Locale.ENGLISH, "%d", val);
									return str;
								}
							});
						}
					});
					delay = 3000;
				}

				resetGestureState();
			}

			if (delay > 0)
			{
				resetGestureState();
				// resetRunnable only sets snapshotPending, so the next video frame starts the next
				// detection after this pause.
				mainHandler.postDelayed(resetRunnable, delay);
			}
			else
				mainHandler.postDelayed(resetRunnable, 300);
		}
	}

	/**
	 * Unlike GestureRunable, the window is judged after every frame, and actions start without a
	 * countdown. Class 2 seen twice toggles recording and pauses for 2000 ms; class 3 seen twice
	 * takes a photo and pauses for 1000 ms.
	 */
	private class SimpleGestureRunable implements Runnable {
		private final FrameData frame;
		private final int width, height, index;
		SimpleGestureRunable(FrameData f, int w, int h, int ii)
		{
			frame = f;
			width = w;
			height = h;
			index = ii;
		}
		@Override
		public void run()
		{
			List<lxGesture.lxBox> boxs = null;
			if (frame instanceof PixelFrame)
				boxs = gestureDetector.Detect(frame.getIntData(), width, height, frame.getType()==1);
			else if (frame instanceof ByteFrame)
				boxs = gestureDetector.Detect(frame.getByteData(), width, height);

			frameCounter = (frameCounter+1)%gestureHistory.length;

			long delay = 0;
			if (boxs!=null && boxs.size()>0)
			{
				final int classname = boxs.get(0).classname;

				gestureHistory[frameCounter%gestureHistory.length] = classname;
				if (isGestureConfirmedNow( 2))
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (currentFragment!=null)
								currentFragment.toggleRec();
						}
					});
					delay = 2000;
				}
				else if (isGestureConfirmedNow(3))
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							takePhoto(true);
						}
					});

					delay = 1000;
				}
			}
			else
				gestureHistory[frameCounter%gestureHistory.length] = 0;

			if (delay > 0)
			{
				resetGestureState();
				mainHandler.postDelayed(resetRunnable, delay);
			}
			else
				mainHandler.postDelayed(resetRunnable, 300);
		}
	}
	/**
	 * In Ssd mode a mismatch resets the count, so only a run reaching the last slot counts.
	 * Example: {0, 3, 3} gives 2 and passes, while {3, 0, 3} gives 1 and fails. Other modes need
	 * two matches anywhere in the window.
	 */
	public final boolean isGestureStable(int num)
	{
		if (droneManager.isSsdMode())
		{
			int count = 0;
			for (int i=0; i<gestureHistory.length; i++)
			{
				if (gestureHistory[i] == num)
					count++;
				else
					count = 0;
			}
			return (count>=2);
		}
		else
		{
			int count = 0;
			for (int i=0; i<gestureHistory.length; i++)
			{
				if (gestureHistory[i] == num)
					count++;
			}
			droneManager.isSsdMode();
			return (count >= Math.max(2, 1));
		}
	}

	/**
	 * Needs two matches anywhere in the window, whatever the mode.
	 */
	public final boolean isGestureConfirmedNow(int num)
	{
		int count = 0;
		for (int i=0; i<gestureHistory.length; i++)
		{
			if (gestureHistory[i] == num)
				count++;
		}
		boolean bNeedSSD = droneManager.isSsdMode();
		return (count >= Math.max(2, 1));
	}

	/**
	 * Class 2 needs only one match in the window; every other class needs two.
	 */
	public final boolean isGestureConfirmedFor(int num)
	{
		int count = 0;
		for (int i=0; i<gestureHistory.length; i++)
		{
			if (gestureHistory[i] == num)
				count++;
		}
		if (num==2)
			return count >= Math.max(1, 1);
		boolean bNeedSSD = droneManager.isSsdMode();
		return (count >= Math.max(2, 1));
	}

	public int frameCounter = 0;
	public lxGesture gestureDetector = null;
	/**
	 * Posted through mainHandler after each detection or failed snapshot; setting snapshotPending
	 * lets onVideoFrame request the next snapshot.
	 */
	public Runnable resetRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			snapshotPending = true;
		}
	};

	/**
	 * Created with the activity, so it runs posted work on that thread's looper.
	 */
	public Handler mainHandler = new Handler();
	/**
	 * Starts true, so the first frame shown in gesture mode already asks for a snapshot.
	 */
	public boolean snapshotPending = true;


	/**
	 * Clears the window and counter so that an action cannot fire again from the same detections.
	 */
	public final void resetGestureState()
	{
		frameCounter = 0;
		for (int i=0; i<gestureHistory.length; i++)
			gestureHistory[i] = 0;
	}

	public final List<lxRect> toRects(List<lxGesture.lxBox> boxs)
	{
		// A null list gives null and an empty list gives an empty list; each box keeps its x, y, w
		// and h.
		if (boxs == null)
			return null;

		List<lxRect> rects = new ArrayList<>();
		for (lxGesture.lxBox box : boxs)
			rects.add(new lxRect(box.x, box.y, box.w, box.h));
		return rects;
	}

	/**
	 * Sliding window of recent detected classes; 0 means nothing was detected.
	 */
	public int gestureHistory[] = new int[3];

	@Override
	public void onSnapshotCbk(int param, int width, int height, int index, int interval, int zoom, int[] bitmap, String name)
	{
		// Outside gesture mode the flag is set again at once and no detection runs.
		if (currentFragment == null || !currentFragment.isGestureSel())
		{
			mainHandler.post(resetRunnable);
			return;
		}

		// Snapshots saved under a name carry no work for detection, and return without setting the
		// flag again.
		if (name != null)
			return;

		snapshotIndex++;
		// A non-zero param skips this frame and retries after 300 ms.
		if (param!=0)
		{
			snapshotPending = false;
			mainHandler.postDelayed(resetRunnable, 300);
			return;
		}
		FrameData frame = new PixelFrame(bitmap, 1);
		startGestureDetectTask(frame, width, height, snapshotIndex);
	}

	public final void startGestureDetectTask(final FrameData f, final int w, final int h, final int ii)
	{
		if (f == null || w<=0 || h<=0 || gestureDetector==null)
			return;

		// Jump is the index gap since the last detection; example: last 5, now 8 gives 3. It is
		// only used for the timing log line.
		int jiao = ii-lastFrameIndex;
		lastFrameIndex = ii;
		new Thread(new GestureRunable(f, w, h, jiao)).start();
	}

	public final void startSimpleGestureDetectTask(final FrameData f, final int w, final int h, final int ii)
	{
		if (f == null || w<=0 || h<=0 || gestureDetector==null)
			return;

		lastFrameIndex = ii;
		new Thread(new SimpleGestureRunable(f, w, h, ii)).start();
	}

	@Override
	public void lxEglViewTouchEvenCbk(lxEglView glView, int eType)
	{

	}

	/***********************************************************************************************************************
	 Usage: 语音识别
	 ***********************************************************************************************************************/

	public static final String                 GRAMMAR_EN = "adminEn";
	/**
	 * Search names registered in initSpeechRecognizer; restartListening must start the same name,
	 * otherwise no search is found.
	 */
	public static final String                 GRAMMAR_ZH = "admin";
	public static final int                    GESTURE_CONFIRM_COUNT = 2;
	public static final int                    GESTURE_WINDOW_HITS = 2;


	public SpeechRecognizer                    speechRecognizer = null;

	public boolean chineseMode = false;
	
	public final void initSpeechRecognizer(File assetsDir) throws IOException
	{
		// The string resource "zh" selects the Chinese acoustic model at the asset root with its
		// dictionary and grammar. Any other value selects the en-us-ptm folder and the English
		// grammar.
		String str = getString(R.string.SpeekerLanguage);
		chineseMode = (!TextUtils.isEmpty(str) && str.equals("zh"));

		String zhGram_folder = chineseMode ? "/":"/en-us-ptm/";
		String zhDict_file = chineseMode ? "/9635.dic":"/en-us-ptm/5779.dic";
		String enGramFile = "enadmin.gram";
		
		// A previous recognizer is detached, stopped and shut down before it is replaced, so two
		// recognizers never hold the microphone.
		if (speechRecognizer!=null)
		{
			speechRecognizer.removeListener(this);
			speechRecognizer.stop();
			speechRecognizer.shutdown();
		}

		speechRecognizer = SpeechRecognizerSetup.defaultSetup()
				.setAcousticModel(new File(assetsDir, zhGram_folder))
				.setDictionary(new File(assetsDir, zhDict_file))
				.setRawLogDir(assetsDir)
				.getRecognizer();

		if (chineseMode)
		{
			File gram = new File(assetsDir, "admin.gram");
			speechRecognizer.addGrammarSearch(GRAMMAR_ZH,gram);
		}
		else
		{
			File admin = new File(assetsDir, zhGram_folder+enGramFile);
			speechRecognizer.addGrammarSearch(GRAMMAR_EN,admin);
		}
	}

	@Override
	public void onDroneEvent(int type, DroneEvents.EventData data)
	{
	}

	@Override
	public void onOverlayChanged(GpsSource source)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// The fragment handles back first; only when it returns false does the activity close.
		if (currentFragment != null && currentFragment.onBackPressed())
			return;
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		lastText = TAG;
		super.onCreate(savedInstanceState);
		firstLaunch = true;

		gestureDetector = new lxGesture(this);
		// All device listeners are attached before start, so no early callback is lost.
		droneManager.attach(this, savedInstanceState);
		droneManager.statusListener = this;
		droneManager.videoListener = this;
		droneManager.streamListener = this;
		droneManager.stateListener = this;
		droneManager.offlineListener = this;
		droneManager.start();

		helper = new DeviceSession(this);
		helper.protocolListener = this;
		
		// The monitor starts before layout creates the fragment, which is why its loop checks
		// currentFragment for null.
		startMonitor();
	}

	@Override
	public void onDestroy()
	{
		// Listeners are cleared first so that device callbacks stop reaching the activity before
		// its resources are released.
		droneManager.statusListener = null;
		droneManager.videoListener = null;
		droneManager.streamListener = null;
		droneManager.stateListener = null;
		droneManager.offlineListener = null;
		helper.protocolListener = null;

		stopSpeechListening();

		if (speechRecognizer!=null)
		{
			speechRecognizer.shutdown();
			speechRecognizer = null;
		}

		// The monitor stops before the manager so that no packet is sent to a stopped device.
		stopMonitor();

		droneManager.stop();
		droneManager.detach(this);

		releasePlayer();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		droneManager.pause(this);
		// The device link is paused and closed while the screen is hidden; onResume resumes it.
		droneManager.close();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		needRefresh = true;
		shotCount = 0;

		droneManager.resume(this);
		Objects.toString(droneManager.getDeviceInfo());
		droneManager.isConnected();

		if (droneManager.isConnected())
		{
			// On the first resume after onCreate the link is new, so resync is skipped; later
			// resumes resync and restart the retry window.
			if (!firstLaunch) //第一次创建不需要断开
				droneManager.resync();
			updateFragmentState(false);
			retryCount = 10;
		}

		if (!droneManager.isConnected())
		{
			// While disconnected, the background image is shown and its size becomes previewSize,
			// so capture sizes are based on it.
			if (eglView!=null)
			{
				eglView.set(ctrlBackground);
				eglView.setRotate(0);
				eglView.requestRender();
				if (ctrlBackground!=null)
				{
					previewSize.x = ctrlBackground.getWidth();
					previewSize.y = ctrlBackground.getHeight();
				}
			}
		}

		firstLaunch = false;
	}

	public long lastPhotoTime = 0;

	public final boolean takePhoto(boolean fromLGC)
	{
		// Same checks as startRecording, in the same order: permission, phone storage, connection.
		int code = requestStoragePermission(true);
		if (code != 1)
			return false;

		int pos = AppUtils.getStorageState(this, 0);
		if (pos == 1)
		{
			AppUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
			return false;
		}

		droneManager.isConnected();
		if (droneManager.isConnected() && droneManager.isReady())
		{
		}
		else
		{
			AppUtils.showToast(this, getString(R.string.plsConnect));
			return false;
		}

		lastPhotoTime = System.currentTimeMillis();

		String filedir = FileUtils.getDirPath(this,"HolyStone PIC");
		FileUtils.mkdirs(filedir);
		Date date = new Date();
		String filename = fileNameFormat.format(date) + ".jpg";
		String fullname = new File(filedir, filename).getAbsolutePath();

		Point pt = droneManager.getCaptureSize((int)previewSize.x, (int)previewSize.y, true, true);

		// Raised to at least 720 on the short side, as in startRecording. Example: 640x480 becomes
		// 1280x720.
		if (Math.min(pt.x, pt.y)<720)
		{
			if (pt.x > pt.y)
				pt = new Point(1280, 720);
			else
				pt = new Point(720, 1280);
		}

		// A local snapshot file is always written. fromLGC adds a device-side photo when in Lgc or
		// Ssd mode with a usable card, and shotCount counts those that return a positive result.
		eglView.snapshot(pt.x, pt.y, 1, fullname);
		AppLog.debug(TAG, "takePhoto: %d  %d  %d", fromLGC ? 1 : 0, droneManager.isLgcMode() ? 1 : 0, isDroneReady() ? 1 : 0);
		if (fromLGC && (droneManager.isLgcMode() || droneManager.isSsdMode()) && isDroneReady())
		{
			if (droneManager.takePhoto(1)>0)
				shotCount++;
		}
		lxApplication.postEvent(0, 0);
		String str = getString(R.string.actctrl_snapshot);
		Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
		// Returns true once the local snapshot is requested, whatever the device-side photo
		// returns.
		return true;
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Speech initialisation starts only when the first result for the audio request is a
		// grant.
		if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSpeechInit();
		}
	}

	/**
	 * Static, with only a weak reference, so the task does not keep a destroyed activity alive.
	 * Asset sync and recognizer setup run in the background; any exception is returned so that
	 * onPostExecute can report it on the main thread.
	 */
	public static class AssetsInitTask extends AsyncTask<Void, Void, Exception>
	{
		public WeakReference<ActCtrl> contextRef = null;

		public AssetsInitTask(ActCtrl ctx)
        {
			contextRef = new WeakReference<ActCtrl>(ctx);
        }

		@Override
		public Exception doInBackground(Void... params)
		{
			try
			{
				ActCtrl ctx = contextRef.get();
				Assets assets = new Assets(ctx);
				File assetDir = assets.syncAssets();
				ctx.initSpeechRecognizer(assetDir);
				return null;
			}
			catch (Exception e)
			{
				return e;
			}
		}
		
		@Override
		public void onPostExecute(Exception result)
		{
			ActCtrl ctx = contextRef.get();

			// If the activity has gone, the result is dropped.
			if (ctx == null)
				return;

			if (result == null)
			{
				ctx.restartListening();
				if (ctx.currentFragment != null)
					ctx.currentFragment.setSpeakerState(true);
			}
			else
			{
				// On failure the recognizer is set to null, so the next requestSpeechMode tries
				// initialisation again instead of restarting a broken recognizer.
				ctx.speechRecognizer = null;
				String errMsg = ctx.getString(R.string.speekerinitError) + ":" + result.getLocalizedMessage();
				AppUtils.showToast(ctx, errMsg);
				result.getLocalizedMessage();
				result.printStackTrace();

				if (ctx.currentFragment !=null)
					ctx.currentFragment.setSpeakerState(false);
			}
		}
	}

	public final void startSpeechInit()
	{
        new AssetsInitTask(this).execute();
	}

	public final void restartListening()
	{
		if (speechRecognizer == null)
			return;

		// Stops before starting so that a restart from a callback does not overlap a running
		// search; the listener is attached again because stopSpeechListening removes it.
		speechRecognizer.stop();
		speechRecognizer.startListening(chineseMode ? GRAMMAR_ZH : GRAMMAR_EN);
		speechRecognizer.addListener(this);
	}

	public final void stopSpeechListening()
	{
		if (speechRecognizer!=null)
		{
			speechRecognizer.removeListener(this);
			speechRecognizer.stop();
		}
	}
	
	@Override
	public void onBeginningOfSpeech()
	{
	}

	@Override
	public void onEndOfSpeech()
	{
		// Listening restarts after each utterance, and also on error and timeout, so recognition
		// stays continuous until it is stopped.
		restartListening();
	}

	@Override
	public void onPartialResult(Hypothesis hypothesis)
	{
		if (hypothesis == null)
			return;
		String text = hypothesis.getHypstr();
	}

	@Override
	public void onResult(Hypothesis hypothesis)
	{
		if (hypothesis == null)
			return;

		String text = hypothesis.getHypstr();

		if (!TextUtils.isEmpty(text))
		{
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

			try
			{
				// Commands act only while the fragment is active. Chinese and English words map to
				// take-off or landing, roll -1/+1 for backward/forward, and pitch -1/+1 for
				// left/right; exceptions from these calls are caught and ignored.
				if (currentFragment!=null && currentFragment.isActive())
				{
					if (text.equals("起飞") || text.equals("fly"))
					{
						currentFragment.setTakeLandMode(true);
					}
					else if (text.equals("降落") || text.equals("land"))
					{
						currentFragment.setTakeLandMode(false);
					}
					else if (text.equals("向后") || text.equals("backward"))
					{
						currentFragment.setRollDirValue(-1);
					}
					else if (text.equals("向前") || text.equals("forward"))
					{
						currentFragment.setRollDirValue(1);
					}
					else if (text.equals("向左") || text.equals("left"))
					{
						currentFragment.setPitchDirValue(-1);
					}
					else if (text.equals("向右") || text.equals("right"))
					{
						currentFragment.setPitchDirValue(1);
					}
				}
			}
			catch (Exception e)
			{
			}
			if (Looper.getMainLooper()==Looper.myLooper())
			{

			}
			else
			{

			}
		}
	}

	public final void releasePlayer()
	{
		// Stops and releases the player, then sets it to null, so a second call does nothing.
		if (player!=null)
		{
			player.StopPlay();
			player.lgAvRelease();
			player = null;
		}
	}

	public final void startPlayback()
	{
		player = new lxAVPlayer(this);
		player.Interface = new lxAVPlayer.AVPlayerInterface()
		{
			@Override
			public void lgAVPlayerSateCallback(lxAVPlayer player, lxAVPlayer.Ste ste)
			{
			}

			@Override
			public void lgAVPlayerStreamCallback(lxAVPlayer player, long pts, byte[] data, int format, int width, int height)
			{
				// Format 0 is a compressed image decoded with BitmapFactory; formats 1 and 2 are
				// raw buffers passed with their mode.
				if (format == 0)
				{
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					eglView.set(bitmap);
				}
				else if (format == 1)
				{
					eglView.set(data, width, height, 1);
				}
				else if (format == 2)
				{
					eglView.set(data, width, height, 2);
				}

				eglView.requestRender();
			}

			@Override
			public void lgAVPlayerTailDataCbk(lxAVPlayer player, byte[] bytes)
			{
			}
		};

		File folder = this.getExternalFilesDir("Skyline REC");
		String path = (folder != null) ? folder.getPath() : null;

		// Plays a fixed file from the app's external files folder; a null folder makes the path
		// start with "null".
		player.StartPlay(false, -1, path+"/20210416213935713.mp4");
	}

	@Override
	public void onError(Exception e)
	{
		restartListening();
	}

	@Override
	public void onTimeout()
	{
		restartListening();
	}
}
