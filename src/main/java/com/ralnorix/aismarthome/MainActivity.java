/*
 * Main screen of the app: it keeps the selected device, its client and its tunnel in static fields
 * that fragments and helper classes read directly, so most methods need onCreate to have stored
 * this instance in _this first. Startup loads the stored device list, creates the connection for
 * the selected device and builds four fragment tabs. A switch of device clears the shared state,
 * connects on a worker thread, then rebuilds the camera mapping and schedules status checks, while
 * a self-reposting checker refreshes the title and connection flag every 3 s. In landscape a
 * full-screen view with overlay buttons replaces the bars and tabs, and the buttons hide again
 * after 5 s. The class also adds, updates and removes devices, runs the password dialogs, caches
 * sensor and scene JSON, and on exit stops the stream, closes connections, saves the list and
 * kills the process.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTabHost;

import com.google.firebase.FirebaseApp;
import com.mars.cloud.MetaClient;
import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DatabaseManagerV1;
import com.mars.partial.DeviceInfo;
import com.mars.partial.JPushMessageService;
import com.mars.partial.SensorTools;

import java.io.File;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LivePlayBack {

	private static final int REQUEST_ADD_DEVICE = 0;

	/**
	 * Set in onCreate before SetupView; static methods here dereference it without checks in many
	 * places, so calling them before onCreate or after the process restarts without an activity
	 * throws and only logs.
	 */
	public static MainActivity _this = null;
	public static final int _AppDebugVersion = 1;
	/**
	 * Upper bound of cameras: the add button is hidden once LiveFragment reports this many
	 * enabled, and ReconnectAfterPlayback waits for this many connections.
	 */
	public static final int CAMERA_MAX_LIMITS = 4;
	public static final int SET_VIDEO_QUELITY_REQUEST = 110;


	/**
	 * The selected device triple. SetCurrentDevice nulls all three before switching and then sets
	 * the client and device only when a tunnel is found for the client.
	 */
	public static MetaClient.Client _Client = null;
	public static P2PTunnel _Tunnel = null;
	public static DeviceInfo _Device = null;

	/**
	 * _CurDeviceStatusCheckHandler carries the 3 s self-reposting loop of _CurDeviceStatusChecker;
	 * _ClientStatusCheckHandler is given _ClientStatusChecker 1 s after a device switch succeeds.
	 */
	public static Handler _ClientStatusCheckHandler = new Handler();
	public static Handler _CurDeviceStatusCheckHandler = new Handler();
	public static FragmentTabHost _TabHost = null;
	/**
	 * Holds the first menu passed to onCreateOptionsMenu; later menus are inflated but not stored.
	 */
	private static Menu _MainMenu = null;
	/**
	 * While non-null, ResetPassword shows no second dialog; ResetNickName and ResetPassword both
	 * refuse to open while _RemoveDeviceDlg is non-null.
	 */
	private static AlertDialog _PasswordModifyDlg = null;
	private static AlertDialog _RemoveDeviceDlg = null;
	private static boolean _IsHomeSensorEnable = false;		/* 首页中嵌套传感器活动时需要开启 */
	/**
	 * Re-entry guard for SetCurrentDevice; set before the connection starts and cleared by the UI
	 * step or on early failure.
	 */
	private static boolean _IsSettingDevice = false;
	private static long _PrevRefreshDeviceStatusTime = 0;

	/**
	 * _RoomInfo is rebuilt as one room with id 0; _SensorInfo holds sensor objects, each stamped
	 * with that room id; _SceneInfo keeps its previous contents when a scene query returns an
	 * empty array.
	 */
	public static JSONObject _RoomInfo = null;
	public static JSONObject _CurrentScene = null;
	public static JSONArray _SensorInfo = new JSONArray();
	public static JSONArray _SceneInfo = new JSONArray();

	//全屏后下方的按钮
	public static ImageButton btnEvent = null;
	public static ImageButton btnManualRecord = null;
	public static ImageButton btnPIR = null;
	public static ImageButton btnExtMore = null;
	public static ImageButton btnCLight = null;
	public static ImageButton btnCAlarm = null;
	public static ImageButton btnAudio = null;
	public static ImageButton btnTalk = null;

	/**
	 * Cleared after the answer to permission request code 2 arrives.
	 */
	public static boolean TalkIsInLandscape = false;
	//全屏激活时
	public static ImageView _renderFullScreen = null;
	public static ImageView _renderClue=null;

	// 配对过的摄像机的列表
	public static String _DeviceInfoFile = "DevInfo.dat";
	/**
	 * Directory for saved images under the public DCIM folder; FastInitial creates it with mkdirs.
	 */
	public static String _SaveImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/AiSmartHome";
	/**
	 * Recomputed inside the UI runnable of RefreshDeviceStatus, so a reader can see a value from
	 * before the latest refresh has run.
	 */
	public static boolean _IsDeviceConnected = false;

	/**
	 * Read by DeviceStatusHandler, which expects the string keys Sdcard_status and
	 * SdcardNeedManualFormat to hold integers.
	 */
	public static JSONObject _CurrSDcardStatus = null;
	/**
	 * Created in onCreate; every message it receives runs the same checks whatever its what or
	 * payload.
	 */
	public static Handler DeviceStatusHandler = null;
	public static boolean bShowmsg = true ;
	public static boolean _isStreaming = false;
	/* 0 is onStop, 1 is onResume*/
	public static int n_mainActivity_Status = 0;
	/**
	 * -1 means not yet read; GetTimeZoneStatus queries the camera while the value is 0 or below,
	 * so an index of 0 is read again on each call.
	 */
	private static int _TimeZoneIndex = -1;
	/* Mark : 接收到推送消息，直接进入LiveView */
	public static int _PushMsg_Login = 0;
	/**
	 * Used by onResume while _PushMsg_Login is 1: the UID selects the device and the channel,
	 * counted from 1, becomes LiveFragment.Select_Channel minus one.
	 */
	public static String _PushMsg_UID = "";
	public static int _PushMsg_Channel = 0;

	public static final boolean _IsDeviceInfoEnable = true;
	public static final boolean _IsRecordSetupEnable = true;
	public static final boolean _IsWifiSetupEnable = false;
	public static final boolean _IsCameraSetupEnable = true;
	public static final boolean _IsDeviceSetupEnable = false;
	public static final boolean _IsEventSetupEnable = true;
	public static final boolean _IsVideoQulitySetupEnable = true;
	public static final boolean _IsVideoEnvEnable = true;
	public static final boolean _IsVideoFlipSetupEnable = true;
	public static final boolean _IsRecordingSetupEnable = true;
	public static final boolean _IsTimeZoneSetupEnable = true;
	public static final boolean _IsTPSNSetupEnable = true;

	/**
	 * Stores the latest frame for a channel in _Device.Snapshots: a bitmap given by the caller is
	 * used, otherwise the client is asked for one. No client or a negative channel returns at
	 * once, a missing or zero-width bitmap is ignored, and a channel beyond the array length
	 * throws and is only logged.
	 */
	public void UpdateSnapshot(int channel, Bitmap cltbmp)
	{
		try
		{
			if(_Client == null)
				return;
			if(channel < 0)
			{
				return;
			}

			Bitmap bmp = (cltbmp == null)?_Client.GetSnapshot(channel):cltbmp;
			if(bmp != null && bmp.getWidth() > 0)
			{
				Tools.Log_2.Print(2, "UpdateSnapshot : " + _Device.UID + "/" + channel + " --> " + bmp.getWidth() + "x" + bmp.getHeight());
				// A mutable copy is stored, so the caller's bitmap stays separate from the stored
				// one.
				_Device.Snapshots[channel] = bmp.copy(bmp.getConfig(), true);
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
	}

	/**
	 * Walks every client in CameraSet by index and stops its tunnel before closing the client; the
	 * count is read once before the loop.
	 */
	public void DestroyAllConnection()
	{
		try
		{
			int count = CameraSet.GetClientSize();
			for(int i=0; i < count; i++)
			{
				MetaClient.Client client = CameraSet.GetMetaClient(i);
				P2PTunnel tunnel = (client != null)?client.GetTunnel():null;
				if(tunnel != null)
					tunnel.Stop();
				if(client != null)
					client.Close();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Tears down the connection of one UID in the same order as DestroyAllConnection, tunnel first
	 * and then client; an unknown UID does nothing.
	 */
	public void DestroyConnection(String uid)
	{
		try
		{
			MetaClient.Client client = CameraSet.GetMetaClient(uid);
			if(client != null)
			{
				P2PTunnel tunnel = client.GetTunnel();
				tunnel.Stop();
				client.Close();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}


	public void ExitThisPage()
	{
		try
		{
			// The lock only covers showing the waiting dialog and starting the worker, not the
			// teardown itself.
			synchronized(this)
			{
				Tools.Log_2.Print(3, "Try to exit APP");
				Tools.ShowWaitingDialog(this, "", getString(R.string.close));
				new Tools.SafeThread(this, new Object(){}.getClass().getName())
				{
					@Override
					public void Processor()
					{
						// The teardown and the save of the paired-camera list run only with a
						// network and a connected device; otherwise the app exits straight away.
						if(IsNetworkEnable() && _IsDeviceConnected)
						{
							if(LiveFragment._this != null && LiveFragment._this._PlayingCH >= 0)
							{
								// The snapshot is taken before the stream stops so the last frame
								// of the playing channel is still available to copy.
								UpdateSnapshot(LiveFragment._this._PlayingCH, null);
								_Client.StopStream(LiveFragment._this._PlayingCH);
							}

							DestroyAllConnection();

							// 保存配对摄像机
							DatabaseManager.SaveData(_DeviceInfoFile);

							Tools.Log_2.Print(3, "Release all devices");
						}

						Tools.Log_2.Print(3, "Exit APP");
						finish();
						// Killing the process ends every thread, so each step above must already
						// be done on this worker; onDestroy reaches this method too.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}.start();
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Only logs the trigger; no state changes.
	 */
	public void onDeviceTrigger(String UID, String cmd)
	{
		try
		{
			Tools.Log_2.Print(2, "DeviceTrigger : " + UID + " --> " + cmd);
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Looks the device up on channel 0 and turns underscores in the sensor name into spaces, e.g.
	 * "door_sensor" becomes "door sensor". It forwards to SensorFragment only when the tab at
	 * index 1 is showing and the device is the current one; an unknown UID returns quietly.
	 */
	public void onDeviceTrigger(String UID, String sensor_name, String trigger_name)
	{
		try
		{
			DeviceInfo device = DatabaseManager.Get(UID, 0);
			if(device == null)
				return;
			String sensor = sensor_name.replace('_', ' ');
			Tools.Log_2.Print(2, "Main DeviceTrigger : " + device.NickName + " --> " + sensor + " | " + trigger_name);
			if(_TabHost.getCurrentTab() == 1 && device.UID.equals(_Device.UID)) {
				SensorFragment.onDeviceTrigger(device, sensor, trigger_name);
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
			// Orientation is taken from the display size rather than from newConfig: width above
			// height counts as landscape, e.g. 1920x1080 is landscape and 1080x1920 is portrait.
			DisplayMetrics dm = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.widthPixels < 0 || dm.heightPixels < 0) {
				return;
			}
			final boolean isLandscape = (dm.widthPixels > dm.heightPixels) ;
			//预览渲染值重置
			if (_TabHost==null||!LiveFragment.ResetRenderSize(isLandscape)) {
				return;
			}
			// Portrait cancels the pending auto-hide and brings back the action bar, tabs and
			// toolbar while hiding the full-screen views.
			if(!isLandscape)
			{
				removeAutoHideFullIconsCallback();
				getSupportActionBar().show();
				_TabHost.setVisibility(View.VISIBLE);
				_Toolbar.setVisibility(View.VISIBLE);
				_renderFullScreen.setVisibility(View.GONE);
				rl_FullScreen.setVisibility(View.GONE);
			}
			else
			{
				// Landscape hides the bars and tabs, sizes the full-screen container to the
				// display in pixels and blanks the render view to black until new frames arrive.
				getSupportActionBar().hide();
				_TabHost.setVisibility(View.GONE);
				_Toolbar.setVisibility(View.GONE);
				rl_FullScreen.setVisibility(View.VISIBLE);
				rl_FullScreen.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels));
				_renderFullScreen.setVisibility(View.VISIBLE);
				// 清除渲染图片数据
				_renderFullScreen.setImageBitmap(null);
				_renderFullScreen.setBackgroundColor(Color.BLACK);
				rl_FullScreen.requestLayout();
			}
			Tools.Log_2.Print(2, "ResetLayout : " + dm.widthPixels + "x" + dm.heightPixels);
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Prefixes the app's private files directory to _DeviceInfoFile; the contains check keeps
	 * repeat calls from prefixing twice, e.g. "DevInfo.dat" becomes "<filesDir>/DevInfo.dat" and
	 * stays that way on a second call.
	 */
	public static void InitDeviceIfoFileName(Context context)
	{
		try
		{
			ContextWrapper cw = new ContextWrapper(context);
			String filesDir = cw.getFilesDir().getAbsolutePath();
			if(! _DeviceInfoFile.contains(filesDir))
			{
				_DeviceInfoFile = filesDir + "/" + _DeviceInfoFile;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	// 初始化房间信息
	public static void InitRoomInfo()
	{
		// Needs a current device whose tunnel is connected on the device's channel; otherwise the
		// previous room object stays. The room is then replaced by a fresh one with id 0 and
		// filled by BindSensorAndRoom.
		try
		{
			if(_Device == null)
				return;
			if(_Tunnel == null)
				return;
			if(! _Tunnel.IsConnected(_Device.ChannelIndex))
				return;

			_RoomInfo = new JSONObject();
			_RoomInfo.put("id", 0);
			_RoomInfo.put("name", "Room");
			_RoomInfo.put("sensors", new JSONArray());

			if(_RoomInfo != null)
			{
				BindSensorAndRoom();
			}
			else if(_this != null)
			{
				Toast.makeText(_this, "Get room information FAIL !", Toast.LENGTH_LONG).show();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	// 给房间中的传感器绑定房间ID
	private static void BindSensorAndRoom()
	{
		// Rebuilds the room's sensors array from _SensorInfo in its order and writes the room id
		// into each sensor object in place; a room without an id stamps -1.
		try
		{
			if(_SensorInfo == null || _RoomInfo == null)
				return;
			JSONArray sensors = new JSONArray();
			for(int i=0; i < _SensorInfo.length(); i++)
			{
				JSONObject sensor = _SensorInfo.getJSONObject(i);
				int id = SensorTools.SensorInfo.ID(sensor);
				sensor.put("room_id", _RoomInfo.optInt("id", -1));
				sensors.put(id);
			}
			_RoomInfo.put("sensors", sensors);
			Tools.Log_2.Print(2, "BindSensorAndRoom : " + sensors.toString());
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	// 初始化所有的传感器信息
	public static void InitSensorInfo()
	{
		// Same connection precondition as InitRoomInfo. A null reply leaves the cache as it is,
		// and a reply without a sensors key loads the cache from file instead.
		try
		{
			if(_Device == null)
				return;
			if(_Tunnel == null)
				return;
			if(! _Tunnel.IsConnected(_Device.ChannelIndex))
				return;

			JSONObject req = new JSONObject();
			req.put("cmd", "list_sensors");
			req.put("detail", true);
			// The request goes through SensorFragment with a 6000 ms wait, so callers block for up
			// to that long.
			byte[] data = SensorFragment.SendSensorCMD(req, 6000);

			JSONObject resp = null;
			if(data == null)
				return;
			String result = new String(data);
			result = result.trim();

			Tools.Log_2.Print(3, "InitSensorInfo : " + result);
			// An empty reply after trimming is treated as "{}", and the empty array it yields
			// still replaces the cache below.
			resp = new JSONObject((result.length() <= 0) ? "{}" : result);
			JSONArray sensors = (result.length() <= 0)?new JSONArray():resp.optJSONArray("sensors");
			if(sensors != null)
			{
				if(sensors.length() <= 0)
				{
					Tools.Log_2.Print(3, "InitSensorInfo has no data, using previous data");
				}

				// Sensors with an empty name get "Sensor" plus their id, e.g. id "3" becomes
				// "Sensor3".
				for(int i=0; i < sensors.length(); i++)
				{
					JSONObject sensor = sensors.optJSONObject(i);
					String id = sensor.optString("id", "");
					if(sensor != null && sensor.optString("name", "").length() <= 0)
						sensor.put("name", "Sensor" + id);
				}
				// The new list is bound to the room before being written to file, so the saved
				// copy carries room_id.
				_SensorInfo = sensors;
				Tools.Log_2.Print(2, "InitSensorInfo : " + _SensorInfo.toString());
				BindSensorAndRoom();
				SaveSensorInfoToFile();
			}
			else
			{
				LoadSensorInfoFromFile();
			}

		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	// 从文件中加载传感器信息
	public static void LoadSensorInfoFromFile()
	{
		try
		{
			// Reads the file written by SaveSensorInfoToFile and parses it as a UTF-8 JSON array;
			// a missing file or bad JSON falls through to an empty array.
			byte[] data = Tools.File2Bytes("sensors_info.dat");
			if(data != null)
			{
				_SensorInfo = new JSONArray(new String(data, "UTF-8"));
				return;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		_SensorInfo = new JSONArray();
	}

	// 保存传感器信息到文件
	public static void SaveSensorInfoToFile()
	{
		try
		{
			// Writes the whole cache as UTF-8 JSON under the same name LoadSensorInfoFromFile
			// reads.
			Tools.Bytes2File("sensors_info.dat", _SensorInfo.toString().getBytes("UTF-8"));
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	// 查找传感器信息
	public static JSONObject FindSensor(String sensor_name)
	{
		// Linear search by exact, case-sensitive name; the first match wins and no match returns
		// null.
		try
		{
			if(_SensorInfo == null)
				return null;
			for(int i=0; i < _SensorInfo.length(); i++)
			{
				JSONObject sensor = _SensorInfo.getJSONObject(i);
				if(sensor == null || !sensor.optString("name", "").equals(sensor_name))
				{
					continue;
				}

				return sensor;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return null;
	}

	// 初始化场景信息
	public static void InitSceneInfo()
	{
		// Same connection precondition as InitRoomInfo; the scene query waits up to 3000 ms.
		try
		{
			if(_Device == null)
				return;
			if(_Tunnel == null)
				return;
			if(! _Tunnel.IsConnected(_Device.ChannelIndex))
				return;

			JSONArray result = _Tunnel.GetSceneInfo(_Device.ChannelIndex, 3000);
			if(result != null)
			{
				if(result.length() <= 0)
				{
					Tools.Log_2.Print(3, "InitSceneInfo has no data, using previous data");
				}
				// A non-empty result replaces the cache; an empty one is kept only if there was no
				// cache at all.
				if(result.length() > 0 || _SceneInfo == null)
					_SceneInfo = result;
				Tools.Log_2.Print(2, "InitSceneInfo : " + _SceneInfo.toString());
			}
			else if(_this != null)
			{
				Toast.makeText(_this, "Get scene information FAIL !", Toast.LENGTH_LONG).show();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	//隐藏全屏后下方的控制按钮
	private void hideFullIcons(){

		// Tag "1" marks the overlay icons as hidden, which onLight and onAlarm check before
		// changing visibility.
		rl_FullScreen.setTag("1");
		btnManualRecord.setVisibility(View.INVISIBLE);
		btnPIR.setVisibility(View.INVISIBLE);
		btnAudio.setVisibility(View.INVISIBLE);
		btnTalk.setVisibility(View.INVISIBLE);
		// Alarm and light buttons are touched only when the current view holder says the camera
		// supports them.
		if(viewHolder.isSupportAlarm) {
			btnCAlarm.setVisibility(View.INVISIBLE);
		}
		if(viewHolder.isSupportLight) {
			btnCLight.setVisibility(View.INVISIBLE);
		}

	}

	private void SetupView()
	{
		try
		{
			// Runs only while the static tab host is unset, so a later call after setup returns at
			// once.
			if(_TabHost != null)
				return;
			_renderFullScreen = findViewById(R.id.renderFullScreen);
			_renderClue = findViewById(R.id.renderFullScreen_clue);
			_renderFullScreen.setVisibility(View.GONE);
			rl_FullScreen = findViewById(R.id.rl_FullScreen);
			// Tapping the full-screen view toggles the overlay: tag "0" (shown) hides at once and
			// cancels the timer; any other tag, including no tag yet, shows the icons and restarts
			// the 5 s auto-hide.
			rl_FullScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String tag = (String) view.getTag();
					if("0".equals(tag)){
						removeAutoHideFullIconsCallback();
						hideFullIcons();
					}else{
						autoHideFullIcons();
						view.setTag("0");
						btnManualRecord.setVisibility(View.VISIBLE);
						btnPIR.setVisibility(View.VISIBLE);
						btnAudio.setVisibility(View.VISIBLE);
						btnTalk.setVisibility(View.VISIBLE);
						if(viewHolder.isSupportAlarm) {
							btnCAlarm.setVisibility(View.VISIBLE);
						}
						if (viewHolder.isSupportLight) {
							btnCLight.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			rl_FullScreen.setVisibility(View.GONE);
			//底部的按钮的点击事件
			btnBack = findViewById(R.id.btn_back);
			btnManualRecord = findViewById(R.id.ib_ManualRecord);
			btnPIR = findViewById(R.id.ib_PIRSwitch);
			btnExtMore = findViewById(R.id.ib_ExtMenu);
			extMenuLayout = findViewById(R.id.extMenu_Layout);
			btnCLight = findViewById(R.id.ib_CLight);
			btnCAlarm = findViewById(R.id.ib_CAlarm);
			btnAudio = findViewById(R.id.aduio_button1);
			btnTalk = findViewById(R.id.ib_TalkBack);
			// Toggles the extra menu row and swaps the button icon to match its state.
			btnExtMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (extMenuLayout.getVisibility() == View.GONE) {
						// 展开菜单
						extMenuLayout.setVisibility(View.VISIBLE);
						btnExtMore.setImageResource(R.drawable.ic_menu_more_enable);
					} else {
						// 隐藏
						btnExtMore.setImageResource(R.drawable.ic_menu_more_disable);
						extMenuLayout.setVisibility(View.GONE);
					}
				}
			});

			// The back button drops the view holder so the overlay no longer follows the fragment,
			// then leaves full screen.
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					fragmentLive  = null;
					if(fragmentLive!=null) {
						fragmentLive.viewHolder_PlayBack=null;
						fragmentLive = null;
					}
					viewHolder = null;

					// Portrait is requested first so the screen rotates back, and NOSENSOR then
					// stops the orientation from following the sensor.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}
			});

			_Toolbar = findViewById(R.id.mainToolbar);
			_Toolbar.setNavigationIcon(R.drawable.ic_launcher);
			// One status pass runs here, before the toolbar becomes the action bar and before the
			// tabs exist.
			_ClientStatusChecker.run();
			setSupportActionBar(_Toolbar);
			InitFragmentTab();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	public void onBackPressed()
	{
		// No tab host means back is ignored; super is not called anywhere in this method, so back
		// alone never closes the activity.
		try
		{
			if(_TabHost == null)
				return;
			int pos = _TabHost.getCurrentTab();
			boolean disable = true;

			// Tab 0 allows the exit prompt, tab 1 lets SensorFragment handle back first (true
			// means it handled it), and tabs 2 and 3 return to tab 0.
			switch(pos)
			{
				case 0:
					disable = false;
					break;
				case 1:
					disable = !SensorFragment.onBackPressed();
					break;
				case 2:
					break;
				case 3:
					break;
			}
			if(disable)
			{
				SetCurrentTab(0);
			}
			else if(_TabHost.getCurrentTab() == 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(_this);
				builder.setMessage(_this.getText(R.string.dialog_Exit));
				builder.setPositiveButton(_this.getText(R.string.btnExit), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						ExitThisPage();
					}
				});

				builder.setNegativeButton(_this.getText(R.string.btnCancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				AlertDialog exitdlg = builder.create();
				exitdlg.show();

				// For these locales the button text is shrunk to 10; the neutral lookup finds no
				// button in this dialog and is skipped by the null check.
				String lang = Tools.GetLocaleLanguage();
				if(	lang.equals("de-DE") ||
						lang.equals("es-ES") ||
						lang.equals("fr-FR") ||
						lang.equals("it-IT") ||
						lang.equals("ja-JP")
				)
				{
					Button btn = exitdlg.getButton(DialogInterface.BUTTON_NEGATIVE);
					if(btn != null)
					{
						btn.setTextSize(10);
					}
					btn = exitdlg.getButton(DialogInterface.BUTTON_NEUTRAL);
					if(btn != null)
					{
						btn.setTextSize(10);
					}
				}
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * A non-null result from Tools.IsNetworkAvailable counts as available; any exception yields
	 * false.
	 */
	public boolean IsNetworkEnable()
	{
		try
		{
			return (Tools.IsNetworkAvailable(_this.getApplicationContext()) != null)?true:false;
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
	private static boolean IsAllDeviceDisconnected()
	{
		try
		{
			// True only when no tunnel in CameraSet is connected on channel 0, which includes an
			// empty set; an exception yields false.
			for(int i=0; i < CameraSet.GetClientSize(); i++)
			{
				P2PTunnel tunnel = CameraSet.GetTunnel(i);
				if(tunnel != null && tunnel.IsConnected(0))
					return false;
			}

			return true;
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}

	public void InitCameraList(boolean refresh)
	{
		try
		{
			// Under the lock the method goes on only with a network and when no tunnel is being
			// created; a tunnel still being created makes it return.
			synchronized(_this)
			{
				Tools.Log_2.Print(2, "Enter InitCameraList");
				if(IsNetworkEnable() == false)
					return;
				else if(_Tunnel == null || _Tunnel.IsCreating() == false)
				{
				}
				else
				{
					return;
				}
			}
			Tools.Log_2.Print(2, "Start InitCameraList");
			Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting));
			RefreshOptionsItems();
			// The previously selected UID is tried first and the first stored device is the
			// fallback.
			if(DatabaseManager.DataCount() > 0)
			{
				if(DatabaseManager._SystemInfo._PrevSelectedDevice.length() > 0)
					_Device = DatabaseManager.Get(DatabaseManager._SystemInfo._PrevSelectedDevice, 0);
				if(_Device == null)
					_Device = DatabaseManager.Get(0);
				RefreshDeviceStatus();
				Tools.Log_2.Print(2, "Init camera : " + _Device.UID + "/" + _Device.View_Account);
				LiveFragment.ClearCameraList();

				// The tab returns to 0 only when a refresh is requested and another tab is
				// showing.
				if(_TabHost.getCurrentTab() != 0 && refresh == true)
					SetCurrentTab(0);
				new Tools.SafeThread(_this, new Object().getClass().getName())
				{
					@Override
					public void Processor()
					{
						// CreateCamera is called for every stored device, but with more than one
						// device it only creates the selected one.
						for(int i = 0; i < DatabaseManager.DataCount(); i++)
						{
							DeviceInfo dev = DatabaseManager.Get(i);
							CreateCamera(dev);
						}
					}

					@Override
					public void PostProcessor()
					{
						// After the worker, the switch runs only if CameraSet has at least one
						// client.
						if(_Device != null)
						{
							Tools.Log_2.Print(2, "Refresh camera : " + _Device.UID);
							Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting), false);
							if(CameraSet.GetClientSize() > 0)
								SetCurrentDevice(_Device);
						}
					}
				}.start();
			}
			else
			{
				// With no stored devices the waiting dialog shown above is closed again.
				Tools.CloseWaitingDialog();
				Tools.Log_2.Print(2, "InitCameraList : No Device");
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public void InitFragmentTab()
	{
		try
		{
			// Tabs are tagged "1" to "4" from TabInfo; the first TabInfo use here also reads _this
			// for the titles.
			String[] tabIndex = TabInfo.getTabsIndex();
			_TabHost = findViewById(android.R.id.tabhost);
			_TabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

			// With no devices the add-camera prompt appears at once, and again on every tab change
			// except to the first tab.
			if(DatabaseManager.DataCount()==0)
				ShowAddCameraAlertDialog();
			_TabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					try
					{
						EventFragment._ChannelIndex = -1;
						// Tag "1" is the first tab, so switching back to it with no devices skips
						// the prompt.
						if(DatabaseManager.DataCount()==0&&!tabId.contentEquals("1"))
						{
							ShowAddCameraAlertDialog();
						}
						else {
							UpdateTab();
						}
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			});

			for(int i = 0; i < tabIndex.length; i++)
			{
				TabHost.TabSpec tabSpec = _TabHost.newTabSpec(tabIndex[i]).setIndicator(GetTabView(i));
				_TabHost.addTab(tabSpec, TabInfo.getTabsFragments()[i], null);
			}
			// Child 1 is the sensor tab, hidden unless _IsHomeSensorEnable is set.
			_TabHost.getTabWidget().getChildAt(1).setVisibility(_IsHomeSensorEnable?View.VISIBLE:View.GONE);
			_TabHost.setEnabled(true);
			UpdateTab();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	private ImageButton btnBack;
	private LiveFragment fragmentLive;

	public boolean RefreshDeviceStatus()
	{
		try
		{
			// The returned flag is read before the posted runnable runs, so it can reflect the
			// previous refresh.
			_PrevRefreshDeviceStatusTime = System.currentTimeMillis();

            Tools.runOnUiThreadSafe(_this, new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // No network forces the flag false; otherwise the tunnel's answer for
                        // channel -1 becomes the flag.
                        _IsDeviceConnected = IsNetworkEnable() == false ? false : _IsDeviceConnected;
                        _IsDeviceConnected = (_Tunnel != null || _IsDeviceConnected) ? _Tunnel.IsConnected(-1) : false;
                        ActionBar actionbar = _this.getSupportActionBar();
                        // With devices stored but none selected, the first one becomes current.
                        if (DatabaseManager.DataCount() > 0 && _Device == null) {
                            _Device = DatabaseManager.Get(0);
                        }

                        if (_Device != null) {
                            _Device.Status = getString(R.string.disconnect);
                            if (_Tunnel != null)
                                _Device.Status = GetConnectStatus(_Tunnel, _Device.ChannelIndex);
                            // A wrong-password status opens ResetPassword, which shows only one
                            // dialog at a time.
                            if (_Device.Status.equals(_this.getText(R.string.connstus_wrong_password).toString())) {
                                ResetPassword();
                            }

                            // The extra status query runs once per instance, when the device is
                            // connected and no RX version is known yet.
                            if (_Device.Status.equals(_this.getText(R.string.connstus_connected)) && rxVersion.length() <= 0) {
                                byte[] lpInBufs = new byte[36];
                                byte[] buffer = _Tunnel.SendCommandAndWaitResp(0, 2092, lpInBufs, 3000);
                                new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp(buffer);
                                // The version is the text after the last '-' in RX_Info, trimmed,
                                // e.g. "A-B-2.0" gives "2.0".
                                rxVersion = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.RX_Info.substring(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.RX_Info.lastIndexOf("-") + 1, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraNetStatusResp.RX_Info.length()).trim();

                                Tools.Log_2.Print(0, _Device.UID + " RefreshDeviceStatus : " + _Device.Status + "/" + rxVersion);
                            }

                            if (actionbar != null) {
                                // The title is red unless connected, then black; nicknames over 12
                                // characters are cut, e.g. "FrontDoorCamera1" shows as "
                                // FrontDoorCam.../" followed by the status.
                                String style = "<font color='#FF0000'>{title}</font>";
                                if (_Device.Status.equals(getString(R.string.connstus_connected)))
                                    style = "<font color='#000000'>{title}</font>";
                                actionbar.setTitle(Html.fromHtml(_Device.NickName.length() > 12 ? (style.replace("{title}", "   " + _Device.NickName.substring(0, 12) + ".../" + _Device.Status)) : (style.replace("{title}", "   " + _Device.NickName + "/" + _Device.Status))));
                                if (LiveFragment._this != null) {
                                    View ll = LiveFragment._this.getActivity().findViewById(R.id.controlButtonLayout);
                                    Button btnReconnect = LiveFragment._this.getActivity().findViewById(R.id.btnReconnect);
                                    Button btnAdd = LiveFragment._this.getActivity().findViewById(R.id.btnAdd);
                                    if (ll != null) {
                                        // The add button hides once the enabled camera count
                                        // reaches CAMERA_MAX_LIMITS, when disconnected, or with no
                                        // devices; the whole control row hides with no devices.
                                        boolean disableAdd = (LiveFragment._EnableCameraCount >= CAMERA_MAX_LIMITS) | !_IsDeviceConnected | (DatabaseManager.DataCount() <= 0);
                                        btnAdd.setVisibility(disableAdd ? View.GONE : View.VISIBLE);
                                        ll.setVisibility(DatabaseManager.DataCount() <= 0 ? View.GONE : View.VISIBLE);
                                    }
                                }
                            }
                        } else if (actionbar != null) {
                            actionbar.setTitle("  " + getString(R.string.no_device));
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });

			return _IsDeviceConnected;
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}

	/**
	 * Uses the delayed path: a 100 ms pause on the caller's thread, then the update on a new
	 * thread.
	 */
	public static boolean UpdateDevice(DeviceInfo info)
	{
		try
		{
			return UpdateDevice(info, false);
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}

	public static boolean UpdateDevice(DeviceInfo _info, boolean immediately)
	{
		try
		{
			final DeviceInfo info = _info;
			String errmsg = "";

			// Each failing check overwrites the message, so the last failure wins: an empty UID
			// also fails the 20-character check and shows that message, and an empty password
			// overrides both.
			if(info.UID.length() == 0)
				errmsg = _this.getText(R.string.tips_dev_uid).toString();

			if(info.UID.length() != 20)
				errmsg = _this.getText(R.string.tips_dev_uid_character).toString();

			if(info.NickName.length() == 0)
				errmsg = _this.getText(R.string.tips_camera_name).toString();

			if(info.View_Password.length() == 0)
				errmsg = _this.getText(R.string.tips_dev_security_code).toString();

			// Any error shows an alert and returns false before anything is saved.
			if(errmsg.length() > 0)
			{
				ShowAlert(_this.getText(R.string.tips_warning), errmsg, _this.getText(R.string.ok));
				return false;
			}

			Runnable changer = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The stored entry is updated and saved in the background.
						if(DatabaseManager.Update(info) == true)
						{
							Tools.Log_2.Print(2, "UpdateDevice : " + info.UID);
						}
						DatabaseManager.SaveDataAsync(_DeviceInfoFile);
						P2PTunnel tunnel = CameraSet.GetTunnel(info.UID);
						// A tunnel that isn't fully connected is reset with the new credentials;
						// otherwise CreateCamera runs, and it returns early for a live client.
						if(tunnel != null && tunnel.IsAllChannelConnected() == false)
						{
							tunnel.Reset(info.UID, info.View_Account, info.View_Password);
						}
						else
						{
							CreateCamera(info);
						}
					} catch(Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			};

			// true means the update ran or was scheduled, not that it succeeded; failures inside
			// the runnable are only logged.
			if(immediately)
			{
				changer.run();
			}
			else
			{
				java.lang.Thread.sleep(100);
				new java.lang.Thread(changer).start();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			return false;
		}
		return true;
	}

	/**
	 * Modal alert on _this whose button only closes it.
	 */
	public static void ShowAlert(CharSequence title, CharSequence content, CharSequence btnText)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(title);
			builder.setMessage(content);
			builder.setPositiveButton(btnText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 2:
				for (int i = 0; i < permissions.length; i++) {
					// 0 is PackageManager.PERMISSION_GRANTED; each permission gets its own toast.
					if (grantResults[i] == 0) {
						Toast.makeText(this, "权限" + permissions[i] + "申请成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "权限" + permissions[i] + "申请失败", Toast.LENGTH_SHORT).show();
					}
				}
				if (TalkIsInLandscape) {
					TalkIsInLandscape = false;
				}
				break;
		}
	}

	public static String AddDevice(DeviceInfo info)
	{
		try
		{
			String errmsg = "";

			if(info.UID.length() == 0)
				errmsg = _this.getText(R.string.tips_dev_uid).toString();

			if(info.UID.length() != 20)
				errmsg = _this.getText(R.string.tips_dev_uid_character).toString();

			if(info.NickName.length() == 0)
				errmsg = _this.getText(R.string.tips_camera_name).toString();

			if(info.View_Password.length() == 0)
				errmsg = _this.getText(R.string.tips_dev_security_code).toString();

			// A duplicate check comes last, so an existing tunnel for the UID overrides every
			// other message.
			if(CameraSet.GetTunnel(info.UID) != null)
				errmsg = _this.getText(R.string.tips_add_camera_duplicated).toString();

			// Returns the error text to the caller; the strings "true" and "false" are the other
			// results.
			if(errmsg.length() > 0)
				return errmsg;

			// "false" here means the database refused the entry.
			if(DatabaseManager.Add(info) == true)
			{
				DatabaseManager.SaveDataAsync(_DeviceInfoFile);
				Toast.makeText(_this, _this.getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
				Tools.Log_2.Print(3, "AddDevice/Update : " + info.UID);
				// Failure to create the connection is logged but the add still reports "true".
				try
				{
					CreateCamera(info);
				} catch(Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}

				return "true";
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return "false";
	}

	public static boolean RemoveDevice(DeviceInfo info)
	{
		try
		{
			Tools.Log_2.Print(3, "Try to RemoveDevice : " + info.UID);
			// Removes the UID with channel -1 and returns what was removed, or null.
			DeviceInfo removed = DatabaseManager.Remove(info.UID, -1);
			// After the removal, the current device, client and tunnel are pointed at the first
			// entry still stored, which becomes the selection. With no tunnel left, the connection
			// flag is cleared.
			if(_Device != null && _Device.UID.equals(info.UID))
			{
				Tools.Log_2.Print(3, "Try to Remove Current Device : " + info.UID);
				_Device = DatabaseManager.Get(0);
				DatabaseManager._SystemInfo._PrevSelectedDevice = (_Device != null)?_Device.UID:"";
				_Client = (_Device != null)?CameraSet.GetMetaClient(_Device.UID):null;
				_Tunnel = (_Client != null)?_Client.GetTunnel():null;
				_IsDeviceConnected = _IsDeviceConnected && _Tunnel != null;
			}

			// Push registration, saved file, connection and live list are only cleaned up when
			// something was removed.
			if(removed != null)
			{
				GCMReceiver.UnregistryDevice(info.UID);
				GCMService.RemoveDevice(info.UID);
				DatabaseManager.SaveDataAsync(_DeviceInfoFile);
				_this.DestroyConnection(info.UID);
				_this.RefreshOptionsItems();
				LiveFragment.ClearCameraList();
				LiveFragment.RefreshUI();
				Toast.makeText(_this, _this.getText(R.string.tips_remove_camera_ok).toString(), Toast.LENGTH_SHORT).show();
				Tools.Log_2.Print(3, "RemoveDevice Success : " + info.UID);
			}
		} catch(Exception ex) {
			try
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			} catch(Exception ex2) {
				Tools.ExceptionMsgPrintOut(ex2, new Object(){}.getClass());
				return false;
			}
		}
		// Returns true even when nothing matched; false comes only if logging the first exception
		// throws.
		return true;
	}

	public static boolean CreateCamera(DeviceInfo info)
	{
		if(info == null)
			return false;

		try
		{
			// With more than one stored device only the UID recorded as selected is created;
			// others return false, so the selection has to be recorded before this call.
			if(DatabaseManager.DataCount() > 1 && !DatabaseManager._SystemInfo._PrevSelectedDevice.equals(info.UID))
				return false;

			int timeout = 180;

			// TpnsInterval maps 0→0, 1→60, 2→180, 3→300, 4→600, 5→1800 and 6→-1; any other value
			// keeps the default 180. For example, 3 gives 300.
			switch(info.TpnsInterval)
			{
				case 0:
					timeout = 0;
					break;
				case 1:
					timeout = 60;
					break;
				case 2:
					timeout = 180;
					break;
				case 3:
					timeout = 300;
					break;
				case 4:
					timeout = 600;
					break;
				case 5:
					timeout = 1800;
					break;
				case 6:
					timeout = -1;
					break;
			}

			// Push registration with this timeout and reparenting only happen for a client that
			// already exists.
			MetaClient.Client client = CameraSet.GetMetaClient(info.UID);
			if(client != null)
				GCMReceiver.RegistryDevice(_this, info.UID, timeout);

			if(client != null) {
				client.SetParent(_this);
			}

			// A live client counts as success with nothing new created.
			if(client != null && client.IsAlive())
			{
				return true;
			}

			// Otherwise a new camera is created on channel 0 with the stored account and password.
			return CameraSet.CreateCamera(_this, info.UID, 0, info.View_Account, info.View_Password);
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return false;
	}

	public void RefreshOptionsItems()
	{
		try
		{
			Tools.runOnUiThreadSafe(_this, new Runnable()
			{
				@Override
				public void run()
				{

					// Nothing happens until onCreateOptionsMenu has stored the menu.
					if(_MainMenu != null)
					{
						_MainMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_menu));
					}
				}
			});
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public static boolean ResetCamera(Activity parent, DeviceInfo info, boolean reload)
	{
		try
		{
			Tools.Log_2.Print(3, "ResetCamera : " + info.UID);

			// Only hands off to the delayed UpdateDevice path; the result is false in every case.
			UpdateDevice(info);
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return false;
	}

	public static TabHost GetTabHost()
	{
		return _TabHost;
	}

	/**
	 * Each tab gets its own inflated view with empty text; UpdateTab sets the icons later.
	 */
	private View GetTabView(int position)
	{
		try
		{
			LayoutInflater factory = LayoutInflater.from(this);
			View v = factory.inflate(R.layout.activity_tabs, null);
			if(v != null)
			{
				TextView tv = v.findViewById(R.id.tvTab);
				tv.setText("");
				return v;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return null;
	}

	public void SetCurrentTab(final int _index)
	{
		try
		{
			// Falls back to the layout lookup when the static field is not set yet.
			if(_TabHost == null)
			{
				_TabHost = _this.findViewById(android.R.id.tabhost);
			}
			if(_TabHost == null)
			{
				return;
			}
			// Posted to the UI thread so workers can call this.
			Tools.runOnUiThreadSafe(_this, new Runnable()
			{
				@Override
				public void run()
				{
					_TabHost.setCurrentTab(_index);
				}
			});
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	private void UpdateTab()
	{
		try
		{
			// Needs a tab host with a current tab view; a visible waiting dialog is closed first.
			if(_TabHost == null || _TabHost.getCurrentTabView() == null)
				return;
			try
			{
				if(Tools.IsWaitingDialogVisible())
					Tools.CloseWaitingDialog();
			} catch(Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			Tools.Log_2.Print(2, "UpdateTab : " + _TabHost.getCurrentTab());
			// The content frame is forced visible and set to match its parent on every tab change.
			FrameLayout frame = _this.findViewById(R.id.realtabcontent);
			frame.setVisibility(View.VISIBLE);
			frame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			frame.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

			Tools.runOnUiThreadSafe(_this, new Runnable()
			{
				@Override
				public void run()
				{
					TabWidget tw = _TabHost.getTabWidget();
					for(int i = 0; i < tw.getChildCount(); i++)
					{
						View v = tw.getChildAt(i);
						TextView tv = v.findViewById(R.id.tvTab);
						ImageView iv = v.findViewById(R.id.ivImg);
						// The current tab gets the highlighted icon and the menu icon is reset;
						// the others get the grey text and the plain icon.
						if(i == _TabHost.getCurrentTab())
						{
							if(_MainMenu != null)
								_MainMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_menu));
							iv.setImageResource(TabInfo.getTabsImgLight()[i]);
						}
						else
						{
							Tools.Log_2.Print(0, "i != _TabHost.getCurrentTab()");
							tv.setTextColor(Color.GRAY);
							iv.setImageResource(TabInfo.getTabsImg()[i]);
						}
					}
					// Any tab other than index 1 resets EventFragment.selDayIndex, and index 1
					// refreshes the sensor view.
					if(_TabHost.getCurrentTab() != 1)
						EventFragment.selDayIndex = -1;

					if(_TabHost.getCurrentTab() == 1)
						SensorFragment.RefreshUI();
				}
			});
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Only the first menu is kept, so RefreshOptionsItems always works on that instance.
        if(_MainMenu == null)
        {
            _MainMenu = menu;//获取主菜单
            RefreshOptionsItems();//刷新菜单图标
        }
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			int itemId = item.getItemId();
			if(itemId == R.id.menu_item_list_device)
			{
				_this.SetCurrentTab(0);
				// DeviceListActivity is checked now and again when the 100 ms delay ends, so two
				// quick taps open it once.
				if(DeviceListActivity._this == null)
				{
					Handler handler = new Handler();
					// TimerTask is used here only as a Runnable for the Handler.
					handler.postDelayed(new TimerTask()
					{
						@Override
						public void run()
						{
							if(DeviceListActivity._this == null)
							{
								Intent intent = new Intent(_this, DeviceListActivity.class);
								startActivityForResult(intent, 0);
							}
						}
					}, 100);
				}
			}
			else if(itemId == android.R.id.home)
			{
				try
				{
					// The app menu's home item opens the About dialog with the package version
					// name.
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					AboutDialog dlg = new AboutDialog(_this, getText(R.string.dialog_AboutMe).toString(), version);
					dlg.setCanceledOnTouchOutside(true);
					dlg.show();
				} catch(Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}
			}
			// Returns true for every item unless an exception occurs.
			return true;
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return super.onOptionsItemSelected(item);
	}

	public static Runnable _ClientStatusChecker = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Does nothing until onCreate has stored _this.
				if(_this == null)
					return;

				boolean available = (Tools.IsNetworkAvailable(_this.getApplicationContext()) != null) ? true : _this.IsNetworkEnable();
				if(available == false && _Tunnel != null)
				{
					if(available == false)
						Tools.CloseWaitingDialog();

					if(available == true)
					{
						if(_TabHost == null)
							_this.SetupView();

						_this.InitCameraList(true);
					}
				}

				// The status refresh is skipped while a tunnel is being created.
				if(_Tunnel == null || !_Tunnel.IsCreating())
				{
					_this.RefreshDeviceStatus();
				}

			} catch(Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
	};

	public static Runnable _CurDeviceStatusChecker = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if(_this == null)
					return;
				// Each run, posted or called directly, refreshes the status and posts one more run
				// 3000 ms later.
				synchronized(_CurDeviceStatusChecker)
				{
					_this.RefreshDeviceStatus();
					_CurDeviceStatusCheckHandler.postDelayed(_CurDeviceStatusChecker, 3000);
				}
			} catch(Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
	};

	/**
	 * Results from DeviceListActivity, started with request 0, are not handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	public static void ResetSystemResources()
	{
		try
		{
			// Only with an activity does it log thread counts, hint a GC and stop Tools' threads
			// with a 500 ms wait.
			if(_this == null)
			{
			}
			else
			{
				Tools.Log_2.Print(2, "Active threads :  " + Thread.activeCount());
				Tools.Log_2.Print(2, "Closing all resources and threads ~");
				System.gc();
				Tools.StopAllThreads(true, 500);
				Tools.Log_2.Print(2, "Still threads :  " + Thread.activeCount());
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public static byte[] GetPairCamera(int timeout)
	{
		// Builds a 64-byte table of 4 slots of 16 bytes, with each slot's first byte preset to
		// 0xFF; the same table is returned when there is no tunnel or no reply.
		byte[] list = new byte[16 * 4];
		for(int i = 0; i < 4; i++)
			list[i * 16] = (byte)0xFF;

		try
		{
			if(_Tunnel != null)
			{
				int ret = 0;
				// At most 2 attempts, ending as soon as any slot's first byte is above zero; the
				// count carries across attempts.
				for(int retry = 0; retry < 2 && ret <= 0; retry++)
				{
					byte[] resp = _Tunnel.SendCommandAndWaitResp(0, 2050, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraStatusReq.parseContent(0), 512, timeout);
					if(resp != null)
					{
						for(int i = 0; i < 4; i++)
						{
							Tools.Log_2.Print(2, "try to GetPairCamera : " + i + " -> " + resp[i * 4 + 0] + "/" + resp[i * 4 + 1] + "/" + resp[i * 4 + 2]);

							// Three bytes per slot are copied from the reply at stride 4 into the
							// table at stride 16, e.g. slot 2 takes resp[8..10] into list[32..34].
							list[i * 16 + 0] = resp[i * 4 + 0];
							list[i * 16 + 1] = resp[i * 4 + 1];
							list[i * 16 + 2] = resp[i * 4 + 2];

							// The count uses signed bytes, so first bytes 1, 0, 0, 2 give 2 and
							// end the retries, while values 128 to 255 read as negative and don't
							// count.
							if(resp[i * 4 + 0] > 0)
								ret++;
						}
					}
				}
				if(ret < 0)
					return null;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return list;
	}

	/**
	 * Switches the active device, connects it in the background and clears _IsSettingDevice when
	 * the UI step finishes, or at once when the device has no client or tunnel or the switch
	 * fails before the background step starts. While a switch is in progress, further calls
	 * return true and do nothing.
	 */
	public static boolean SetCurrentDevice(final DeviceInfo info)
	{
		if(info == null)
		{
			return false;
		}

		try
		{
			if(_this == null)
				return false;

			if(_IsSettingDevice)
				return true;

			// If the same device is already fully connected and this isn't a push login, only the
			// status checks run.
			if(_PushMsg_Login != 1 && _Device != null && _Device.UID.equals(info.UID) && _Tunnel != null && _Tunnel.IsAllChannelConnected())
			{
				_ClientStatusChecker.run();
				_CurDeviceStatusChecker.run();
				return true;
			}

			Tools.Log_2.Print(2, "try to SetCurrentDevice : " + info.UID);

			// The shared state is cleared before the switch so other code sees no device while it
			// runs.
			LiveFragment.ClearCameraList();
			EventFragment.ResetTimeZoneStatus();
			_IsSettingDevice = true;
			_Client = null;
			_Tunnel = null;
			_Device = null;

			// The stored entry, not the argument, becomes _Device below.
			DeviceInfo deviceinfo= DatabaseManager.Get(info.UID, 0);
			MetaClient.Client client = CameraSet.GetMetaClient(info.UID);
			// A pending change of selection is saved in the background before the new UID is
			// recorded.
			if(!DatabaseManager._SystemInfo._PrevSelectedDevice.isEmpty() && !DatabaseManager._SystemInfo._PrevSelectedDevice.equals(info.UID))
			{
				DatabaseManager.SaveDataAsync(_DeviceInfoFile);
			}
			// The selection is recorded before CreateCamera below, which refuses any UID other
			// than the selected one when several devices are stored.
			if(deviceinfo!=null) {
				DatabaseManager._SystemInfo._PrevSelectedDevice = info.UID;
				DatabaseManager.SaveData(_DeviceInfoFile);
			}
			if(client == null)
			{

				CreateCamera(info);
				client = CameraSet.GetMetaClient(info.UID);
			}

			if(client != null)
			{
				// The client and device are published only when the client has a tunnel.
				_Tunnel = CameraSet.GetTunnel(client);
				if(_Tunnel != null)
				{
					_Client = client;
					_Device = deviceinfo;

					_ClientStatusChecker.run();
					_CurDeviceStatusChecker.run();
					Tools.Log_2.Print(2, "SetCurrentDevice SUCESS : " + _Device.UID);
				}
			}

			// Tab 0 is shown and the waiting dialog stays up while the worker connects.
			if(_Tunnel != null)
			{
				_this.SetCurrentTab(0);

				_Tunnel.setAI_smartHomePro(true);

				Tools.ShowWaitingDialog(_this, "", _this.getString(R.string.connstus_connecting), false);
				new Tools.SafeThread(_this, new Object().getClass().getName())
				{
					// The slot query's answer, asked here once channel 0 is up, for the UI step.
					private byte[] _PairCamera = null;

					@Override
					public void Processor()
					{
						// A tunnel that isn't fully connected is started, then polled every 500
						// ms, running both status checks and showing the dialog again each pass.
						if(_Tunnel.IsAllChannelConnected() == false)
						{
							_Tunnel.Start();
							String progr = _this.getString(R.string.connstus_connecting);
							long start_time = System.currentTimeMillis();
							while(_Tunnel.IsAllChannelConnected() == false)
							{
								Sleep(500);
								_ClientStatusChecker.run();
								_CurDeviceStatusChecker.run();
								// The wait ends after 30 000 ms (about 60 polls), when the tunnel
								// is neither creating nor alive, or when the waiting dialog has
								// been closed elsewhere.
								if(System.currentTimeMillis() -  start_time >= 30 * 1000)
								{
									break;
								}
								if(_Tunnel.IsCreating() == false && _Tunnel.IsAlive() == false)
								{
									break;
								}
								if(Tools.IsWaitingDialogVisible() == false)
								{
									break;
								}
								Tools.ShowWaitingDialog(_this, "", progr, false);
							}
						}
						// The slot table is queried on this worker only if channel 0 connected, so
						// the UI step can use it without a blocking call.
						if(_Tunnel.IsConnected(0))
							_PairCamera = GetPairCamera(3000);
					}

					// Success and failure both clear the switch flag and close the dialog at the
					// end of this step.
					@Override
					public void PostProcessorUI()
					{
						if(_Tunnel.IsConnected(0))
						{
							_this.RefreshOptionsItems();
							// A firmware update flag above zero shows a prompt that can't be
							// cancelled by touching outside; its settings button opens
							// FwUpdateActivity.
							if(_this!=null&&_Tunnel!=null&&_Tunnel.GetRXFW_Update()>0){
								Tools.Log_2.Print(2, "LiveView check FW Update, FW has new version.");
								androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(_this);
								builder.setTitle(_this.getResources().getString(R.string.tips_warning));
								builder.setMessage(_this.getResources().getString(R.string.txtFWhasUpdateVer_Msg));
								builder.setCancelable(false);
								builder.setPositiveButton(R.string.setting,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try{
											Intent intent = new Intent(_this,FwUpdateActivity.class);
											_this.startActivity(intent);
										}catch (Exception ex){
											Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
										}
									}
								});
								builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							}
							// The camera mapping is rebuilt from a fresh slot query, made on the
							// worker once channel 0 is connected. The status checker is then
							// rescheduled for 1 s later, with any earlier post removed first.
							LiveFragment.ResetCameraMappingTable(_PairCamera);

							if(_this != null && _ClientStatusCheckHandler != null && _ClientStatusChecker != null)
							{
								_ClientStatusCheckHandler.removeCallbacks(_ClientStatusChecker);
								_ClientStatusCheckHandler.postDelayed(_ClientStatusChecker, 1000);
							}
						}
						else
						{
							// On failure Tools' threads are stopped and a toast reports it.
							ResetSystemResources();
							Toast.makeText(_this, _this.getString(R.string.connstus_connection_failed), Toast.LENGTH_SHORT).show();
							Tools.Log_2.Print(2, "SetCurrentDevice Error : " + info.UID);

						}
						_IsSettingDevice = false;
						Tools.CloseWaitingDialog();
					}
				}.start();
			}
			// With no client or tunnel for the device no connection step runs, so the switch
			// ends here.
			else _IsSettingDevice = false;
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			_IsSettingDevice = false;
			return false;
		}

		return true;
	}

	/**
	 * Maps the tunnel's status code for a channel to text: 0 disconnected, 1 connecting, 2 and 4
	 * connected only while the tunnel is alive, 3 refreshing, -3 timeout, -4 wrong password, -5
	 * offline, -6 failed, -8 too many sessions.
	 */
	public static String GetConnectStatus(P2PTunnel tunnel, int channel)
	{
		try
		{
			if(tunnel == null)
				return _this.getText(R.string.connstus_disconnect).toString();

			switch(tunnel.GetConnectStatus(channel))
			{
				case 0:
					return _this.getText(R.string.connstus_disconnect).toString();
				case 1:
				{
					return _this.getText(R.string.connstus_connecting).toString();
				}
				case 2:
				case 4:
				{
					if(tunnel.IsAlive() == false)
						return _this.getText(R.string.connstus_disconnect).toString();
					else
						return _this.getText(tunnel.IsAlive()?R.string.connstus_connected:R.string.connstus_disconnect).toString();
				}
				case 3:
					return _this.getText(R.string.refreshing).toString();
				case -3:
					return _this.getText(R.string.tips_wifi_remote_device_timeout).toString();
				case -4:
					return _this.getText(R.string.connstus_wrong_password).toString();
				case -5:
					return _this.getText(R.string.txtCameraOffline).toString();
				case -6:
					return _this.getText(R.string.connstus_connection_failed).toString();
				case -8:
					return _this.getText(R.string.connection_maxsession).toString();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		// Any other code, e.g. -1 or 5, shows the unknown-device text; a null tunnel shows
		// disconnected.
		return _this.getText(R.string.connstus_unknown_device).toString();
	}

	public static boolean ReconnectAfterPlayback(DeviceInfo info)
	{
		try
		{
			if(_this == null)
				return false;
			if(info == null)
			{
				return false;
			}
			Tools.Log_2.Print(2, "try to SetCurrentDevice : " + info.UID);
			// The selection is recorded and saved only when the UID is stored.
			_Device = DatabaseManager.Get(info.UID, 0);
			if(_Device != null)
			{
				DatabaseManager._SystemInfo._PrevSelectedDevice = info.UID;
				DatabaseManager.SaveDataAsync(_DeviceInfoFile);
			}
			// A missing client is created, and then looked up again if creation succeeds.
			_Client = (info != null)?CameraSet.GetMetaClient(info.UID):null;

			if(_Client == null && CreateCamera(info))
			{
				_Client = CameraSet.GetMetaClient(info.UID);
			}

			if(_Client != null)
			{
				Tools.Log_2.Print(2, "SetCurrentDevice _Tunnel:inside ");
				// The first non-null tunnel in CameraSet order becomes _Tunnel, whichever client
				// owns it.
				for(int i = 0; i < CameraSet.GetClientSize(); i++)
				{
					P2PTunnel tunnel = CameraSet.GetTunnel(i);
					if(tunnel != null)
					{
						_Tunnel = tunnel;
						Tools.Log_2.Print(2, "SetCurrentDevice _Tunnel:SUCESS ");
						break;
					}
				}
			}

			if(_Tunnel != null)
			{
				// When every tunnel is down and none is being created, the P2P library is
				// reinitialised and the caller's thread sleeps 500 ms more.
				if(IsAllDeviceDisconnected() && _Tunnel.IsCreating() == false)
				{
					P2PTunnel.DeInit();
					P2PTunnel.WaitForP2PLibReady(0);
					Thread.sleep(500);
				}

				new Tools.SafeThread(_this, new Object().getClass().getName())
				{
					@Override
					public void Processor()
					{
						_Tunnel.Start();
						_this.getString(R.string.connstus_connecting);
						long start_time = System.currentTimeMillis();
						// Polls every 200 ms until the connection count reaches CAMERA_MAX_LIMITS,
						// 30 s pass, or the tunnel is neither creating nor alive.
						while(_Tunnel.GetConnectionCount() < CAMERA_MAX_LIMITS)
						{

							Sleep(200);
							_this.getMainLooper().getThread().run();
							if(System.currentTimeMillis() - start_time >= 30 * 1000)
								break;
							if(_Tunnel.IsCreating() == false && _Tunnel.IsAlive() == false)
								break;

						}
					}
				}.start();
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			return false;
		}

		return true;
	}

	public static void ReplacePassword(final Activity _parent, final DeviceInfo _DeviceInfo, final P2PTunnel _tunnel)
	{
		// No tunnel means no dialog.
		if(_tunnel == null)
			return;
		try
		{
			_this.SetCurrentTab(0);

			final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_parent, R.style.HoloAlertDialog)).create();
			dlg.setTitle(R.string.dialog_ModifySecurityCode);
			dlg.setIcon(android.R.drawable.ic_menu_more);
			LayoutInflater factory = dlg.getLayoutInflater();

			View textEntry = factory.inflate(R.layout.modify_security_code, null);
			dlg.setView(textEntry);
			final EditText OldPassword = textEntry.findViewById(R.id.edtOldPassword);
			final EditText NewPassword = textEntry.findViewById(R.id.edtNewPassword);
			final EditText ConfirmNewPassword = textEntry.findViewById(R.id.edtConfirmPassword);

			TextView txtViewOldPassword = textEntry.findViewById(R.id.txtViewOldPassword);
			TextView txtViewNewPassword = textEntry.findViewById(R.id.txtViewNewPassword);
			TextView txtViewConfirmPassword = textEntry.findViewById(R.id.txtViewConfirmPassword);
			String lang = Tools.GetLocaleLanguage();
			// German, Spanish and Italian labels are set to size 10, French and Japanese to 7.
			if(lang.equals("de-DE") || lang.equals("es-ES") || lang.equals("it-IT"))
			{
				txtViewOldPassword.setTextSize(10.f);
				txtViewNewPassword.setTextSize(10.f);
				txtViewConfirmPassword.setTextSize(10.f);
			}
			else if(lang.equals("fr-FR") || lang.equals("ja-JP"))
			{
				txtViewOldPassword.setTextSize(7.f);
				txtViewNewPassword.setTextSize(7.f);
				txtViewConfirmPassword.setTextSize(7.f);
			}
			else if(lang.equals("ja-JP"))
			{
				txtViewOldPassword.setTextSize(8.f);
				txtViewNewPassword.setTextSize(8.f);
				txtViewConfirmPassword.setTextSize(8.f);
			}
			Button btnOK = textEntry.findViewById(R.id.btnOK);
			Button btnCancel = textEntry.findViewById(R.id.btnCancel);

			btnOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					String oldpwd = OldPassword.getText().toString();
					String newpwd = NewPassword.getText().toString();
					String cpswd = ConfirmNewPassword.getText().toString();

					// The checks in CheckPasswordValid run first, so a failed check keeps the
					// dialog open.
					if(!CheckPasswordValid(_DeviceInfo, oldpwd, newpwd, cpswd))
						return;

					if(_tunnel != null)
					{
						_DeviceInfo.View_Password = newpwd;

						// The dismiss listener is dropped first so closing the dialog doesn't
						// close the waiting dialog the reconnect shows.
						dlg.setOnDismissListener(null);
						dlg.dismiss();
						// The new password is sent on the UI thread with a 2000 ms wait, then the
						// tunnel is stopped.
						_tunnel.SetPassword(0, oldpwd, newpwd, 2000);
						_tunnel.Stop();

						// The entry is saved with the new password, and SetCurrentDevice
						// reconnects with it.
						UpdateDevice(_DeviceInfo);
						SetCurrentDevice(_DeviceInfo);

						Toast.makeText(_this, _this.getText(R.string.tips_setting_success).toString(), Toast.LENGTH_LONG).show();
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});

			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					Tools.CloseWaitingDialog();
				}
			});

			dlg.show();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public void ResetNickName()
	{
		try
		{
			// Needs a current device and tunnel, and is refused while _RemoveDeviceDlg is set.
			if(_Device == null || _Tunnel == null)
				return;

			if(_RemoveDeviceDlg != null)
				return;

			final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog)).create();
			dlg.setTitle(R.string.txtDevicesName);
			dlg.setIcon(android.R.drawable.ic_menu_more);

			LayoutInflater factory = dlg.getLayoutInflater();
			View textEntry = factory.inflate(R.layout.modify_security_reset_code, null);
			dlg.setView(textEntry);

			TextView txtViewName = textEntry.findViewById(R.id.txtResetPassword);
			final EditText NewName = textEntry.findViewById(R.id.ResetPassword);
			Button btnOK = textEntry.findViewById(R.id.btnOK);
			Button btnCancel = textEntry.findViewById(R.id.btnCancel);
			txtViewName.setText(getString(R.string.device_name));
			NewName.setText(_Device.NickName);
			NewName.setInputType(InputType.TYPE_CLASS_TEXT);

			btnOK.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						String name = NewName.getText().toString();

						// The nickname changes in memory before UpdateDevice validates it, so a
						// rejected empty name still stays on _Device.
						_Device.NickName = name;
						UpdateDevice(_Device);

					} catch(Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}

					dlg.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});

			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dlg.dismiss();
				}
			});
			dlg.show();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

	}

	public void ResetPassword()
	{
		try
		{
			// Opened from RefreshDeviceStatus on a wrong-password status; _PasswordModifyDlg keeps
			// it to one dialog at a time.
			if(_Tunnel == null)
				return;

			if(_PasswordModifyDlg != null || _RemoveDeviceDlg != null)
				return;

			_PasswordModifyDlg = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog)).create();
			_PasswordModifyDlg.setTitle(R.string.connstus_wrong_password);
			_PasswordModifyDlg.setIcon(android.R.drawable.ic_menu_more);

			LayoutInflater factory = _PasswordModifyDlg.getLayoutInflater();
			View textEntry = factory.inflate(R.layout.modify_security_reset_code, null);
			_PasswordModifyDlg.setView(textEntry);

			Button btnOK = textEntry.findViewById(R.id.btnOK);
			Button btnCancel = textEntry.findViewById(R.id.btnCancel);

			btnOK.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						EditText NewPassword = _PasswordModifyDlg.findViewById(R.id.ResetPassword);

						Tools.HideSoftKeyboard(NewPassword);
						// The typed password goes straight onto the current device and is saved in
						// the background.
						_Device.View_Password = NewPassword.getText().toString();
						DatabaseManager.SaveDataAsync(_DeviceInfoFile);

						// The camera is reset through the delayed update path, then the camera
						// list is rebuilt without forcing tab 0.
						ResetCamera(_this, _Device, false);

						InitCameraList(false);

					} catch(Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}

					// Only the OK path clears the field; after Cancel it stays set and blocks new
					// prompts until onResume clears it.
					_PasswordModifyDlg.dismiss();
					_PasswordModifyDlg = null;
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_PasswordModifyDlg.dismiss();
				}
			});

			_PasswordModifyDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{

				}
			});

			_PasswordModifyDlg.show();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public static boolean CheckDefaultPassword(final Activity _parent, final DeviceInfo info)
	{
		try
		{
			// The tunnel is looked up by UID, so it may be a different one from the current
			// selection.
			P2PTunnel tunnel = CameraSet.GetTunnel(info.UID);

			// Returns false without a prompt in debugger mode or when the tunnel exists but isn't
			// connected on the device's channel; a missing tunnel doesn't block the check.
			if((tunnel != null && tunnel.IsConnected(info.ChannelIndex) == false) | DatabaseManager._SystemInfo._IsDebuggerMode)
				return false;

			// Only the exact password "000000" triggers the prompt; the method returns true when
			// the prompt is shown.
			if(info.View_Password.equals("000000"))
			{
				final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_parent, R.style.HoloAlertDialog)).create();
				dlg.setTitle(R.string.dialog_ModifySecurityCode);
				dlg.setIcon(android.R.drawable.ic_menu_more);
				LayoutInflater factory = dlg.getLayoutInflater();
				View textEntry = factory.inflate(R.layout.modify_unsafe_password, null);
				Button btnOK = textEntry.findViewById(R.id.btnOK);
				textEntry.setTag(info);
				dlg.setView(textEntry);
				// The device rides on the button's tag, and its tunnel is looked up again at click
				// time.
				btnOK.setTag(info);
				btnOK.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							dlg.dismiss();
							DeviceInfo info = (DeviceInfo)v.getTag();
							P2PTunnel tunnel = CameraSet.GetTunnel(info.UID);
							ResetupPassword(_parent, info, tunnel);
						} catch(Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
				});
				dlg.show();
				return true;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}

	// 重新输入访问密码
	public static void ResetupPassword(final Activity _activity, final DeviceInfo _device, final P2PTunnel _tunnel)
	{
		if(_tunnel == null)
			return;
		// Same dialog and checks as ReplacePassword, but the change runs on a worker and the
		// tunnel is reset rather than stopped.
		try
		{
			final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(_activity, R.style.HoloAlertDialog)).create();
			dlg.setTitle(R.string.dialog_ModifySecurityCode);
			dlg.setIcon(android.R.drawable.ic_menu_more);

			LayoutInflater factory = dlg.getLayoutInflater();

			View textEntry = factory.inflate(R.layout.modify_security_code, null);
			dlg.setView(textEntry);
			final EditText OldPassword = textEntry.findViewById(R.id.edtOldPassword);
			final EditText NewPassword = textEntry.findViewById(R.id.edtNewPassword);
			final EditText ConfirmNewPassword = textEntry.findViewById(R.id.edtConfirmPassword);

			TextView txtViewOldPassword = textEntry.findViewById(R.id.txtViewOldPassword);
			TextView txtViewNewPassword = textEntry.findViewById(R.id.txtViewNewPassword);
			TextView txtViewConfirmPassword = textEntry.findViewById(R.id.txtViewConfirmPassword);
			String lang = Tools.GetLocaleLanguage();
			if(lang.equals("de-DE") || lang.equals("es-ES") || lang.equals("it-IT"))
			{
				txtViewOldPassword.setTextSize(10.f);
				txtViewNewPassword.setTextSize(10.f);
				txtViewConfirmPassword.setTextSize(10.f);
			}
			else if(lang.equals("fr-FR") || lang.equals("ja-JP"))
			{
				txtViewOldPassword.setTextSize(7.f);
				txtViewNewPassword.setTextSize(7.f);
				txtViewConfirmPassword.setTextSize(7.f);
			}
			else if(lang.equals("ja-JP"))
			{
				txtViewOldPassword.setTextSize(8.f);
				txtViewNewPassword.setTextSize(8.f);
				txtViewConfirmPassword.setTextSize(8.f);
			}

			Button btnOK = textEntry.findViewById(R.id.btnOK);
			Button btnCancel = textEntry.findViewById(R.id.btnCancel);

			btnOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					final String oldpwd = OldPassword.getText().toString();
					final String newpwd = NewPassword.getText().toString();
					String cpswd = ConfirmNewPassword.getText().toString();

					if(!CheckPasswordValid(_device, oldpwd, newpwd, cpswd))
						return;

					if(_tunnel != null)
					{
						// The button and fields are disabled first, so a second tap can't send the
						// change twice.
						v.setEnabled(false);
						OldPassword.setEnabled(false);
						NewPassword.setEnabled(false);
						ConfirmNewPassword.setEnabled(false);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// The device sends the new password with a 2000 ms wait, then
									// the stored copy and connection are updated.
									_tunnel.SetPassword(0, oldpwd, newpwd, 2000);
									_device.View_Password = newpwd;
									ResetCamera(_activity, _device, false);
									// The dismiss listener is removed so closing from the worker
									// doesn't close the waiting dialog.
									dlg.setOnDismissListener(null);
									dlg.dismiss();
									Tools.runOnUiThreadSafe(_this, new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(_this, _this.getText(R.string.tips_setting_success).toString(), Toast.LENGTH_LONG).show();
										}
									});
								} catch(Exception ex) {
									Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
								}
							}
						}).start();
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});

			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					Tools.CloseWaitingDialog();
				}
			});

			dlg.show();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public static boolean CheckPasswordValid(DeviceInfo device, String oldpwd, String newpwd, String cpswd)
	{
		try
		{
			// Checks run in order and the first failure toasts and returns false: empty field, old
			// password mismatch, confirmation mismatch, space, over 15 characters, then "000000".
			if(oldpwd.length() == 0 || newpwd.length() == 0 || cpswd.length() == 0)
			{
				Toast.makeText(_this, _this.getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_LONG).show();
				return false;
			}

			// Both comparisons ignore case, so "Abc1" matches a stored "abc1".
			if(oldpwd.equalsIgnoreCase(device.View_Password) == false)
			{
				Tools.Log_2.Print(4, " Old Password Wrong");
				Toast.makeText(_this, _this.getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_LONG).show();
				return false;
			}

			if(newpwd.equalsIgnoreCase(cpswd) == false)
			{
				Tools.Log_2.Print(4, "Confirm Password Not Match");
				Toast.makeText(_this, _this.getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_LONG).show();
				return false;
			}

			if(newpwd.indexOf(" ") != -1)
			{
				Tools.Log_2.Print(4, "New password strings can not contain spaces");
				Toast.makeText(_this, _this.getText(R.string.tips_passwords_can_space).toString(), Toast.LENGTH_LONG).show();
				return false;
			}

			// For example, "abc def" fails on the space, and a 16-character password fails here.
			if(newpwd.length() > 15)
			{
				Tools.Log_2.Print(4, "Passworsd is greater 15");
				Toast.makeText(_this, _this.getText(R.string.tips_passwords_can_greater).toString(), Toast.LENGTH_LONG).show();
				return false;
			}

			if(newpwd.equalsIgnoreCase("000000"))
			{
				Tools.Log_2.Print(4, "Password FAIL");
				Toast.makeText(_this, _this.getString(R.string.tips_passwords_can_not_general_rule), Toast.LENGTH_LONG).show();
				return false;
			}
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		// An exception during the checks also falls through to true.
		Tools.Log_2.Print(3, "CheckPasswordValid SUCCESS");
		return true;
	}

	public static class TabInfo
	{
		/**
		 * Parallel arrays indexed by tab position 0 to 3 (live, sensor, event, mode); the getters
		 * return the arrays themselves, so edits change the tables.
		 */
		private static String[] _TabIndex = { "1", "2", "3", "4" };

		private static int[] _TabIMGs = { R.drawable.video2x_dis, R.drawable.status_panic_off, R.drawable.event_main2x_dis, R.drawable.settings2x_dis };

		private static int[] _TabSensorIMGs = { R.drawable.status_panic, R.drawable.status_panic_off, R.drawable.status_panic_off, R.drawable.status_panic_off };

		private static int[] _TabLightIMGs = { R.drawable.video2x, R.drawable.status_panic, R.drawable.event_main2x, R.drawable.settings2x };

		/**
		 * Index 0 is shown for no card, failure or format needed, 1 for normal and 2 for full.
		 */
		private static int[] _TabSDcardIMGs = { R.drawable.event_main2x_dis, R.drawable.event_main2x_dis, R.drawable.event_main2x, R.drawable.sdcard_fulll2x };

		private static Class[] _TabClasses = { LiveFragment.class, SensorFragment.class, EventFragment.class, ModeFragment.class };

		/**
		 * Reads _this when the class is first used, so TabInfo must not be touched before onCreate
		 * has set it.
		 */
		private static String[] _TabTitles = { _this.getString(R.string.camera_message), _this.getString(R.string.sensor_message), _this.getString(R.string.video_file_message), _this.getString(R.string.setting_message) };

		public static int[] getTabsImg()
		{
			return _TabIMGs;
		}

		public static int[] getTabsImgSensor()
		{
			return _TabSensorIMGs;
		}

		public static int[] getTabsImgLight()
		{
			return _TabLightIMGs;
		}

		public static int[] getTabsImgSDcard()
		{
			return _TabSDcardIMGs;
		}

		public static Class[] getTabsFragments()
		{
			return _TabClasses;
		}

		public static String[] getTabsTitle()
		{
			return _TabTitles;
		}

		public static String[] getTabsIndex()
		{
			return _TabIndex;
		}
	}

	public static int GetFromPushLogin()
	{
		return _PushMsg_Login;
	}

	/**
	 * Clears the push request so onResume stops redirecting and SetCurrentDevice's shortcut can
	 * apply again.
	 */
	public static void ResetFromPushLogin()
	{
		_PushMsg_Login = 0;
		_PushMsg_UID = "";
		_PushMsg_Channel = 0;
	}

	public static void ResetTimeZoneStatus()
	{
		try
		{
			_TimeZoneIndex = -1;
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public static void GetTimeZoneStatus()
	{
		try
		{
			// A value of -1 or 0 means not known yet, so the query runs whenever the tunnel
			// exists.
			if(_Tunnel != null && _TimeZoneIndex <= 0)
			{
				byte[] lpInBuf = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneReq.parseContent(0);
				byte[] resp = _Tunnel.SendCommandAndWaitResp(0, 2112, lpInBuf, 3000);
				// Constructing the response fills static fields of the response class; the object
				// itself is thrown away and the index is read from the class.
				new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp(resp);
				_TimeZoneIndex = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp.index;
			}
			Tools.Log_2.Print(2, "MainActivity -> GetTimeZoneStatus : " + _TimeZoneIndex);
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public static int GetTimeZoneIndex()
	{
		return _TimeZoneIndex;
	}

	/**
	 * OK opens AddDeviceActivity; Cancel only closes.
	 */
	private void ShowAddCameraAlertDialog()
	{
		try
		{
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(_this);
			builder.setTitle(getString(R.string.info));
			builder.setCancelable(true);
			builder.setMessage(getString(R.string.txtAddDeviceHint));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.dismiss();
						Intent intent = new Intent(_this, AddDeviceActivity.class);
						startActivity(intent);
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			});
			builder.create().show();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public LinearLayout extMenuLayout = null;

	/**
	 * Carries the auto-hide runnable; removeAutoHideFullIconsCallback cancels it before each
	 * repost.
	 */
	private Handler handler = new Handler();

	public Toolbar _Toolbar = null;

	/**
	 * Empty until the first connected status fills it; this class only sets it while it is empty.
	 */
	public String rxVersion = "";

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			hideFullIcons();
		}
	};

	/**
	 * Can run before any activity: creates the image folder, starts Firebase and the push service,
	 * and makes the device file path absolute before loading it.
	 */
	public static void FastInitial(Context context, String uid)
	{
		try
		{
			new File(_SaveImageDir).mkdirs();
			FirebaseApp.initializeApp(context);
			JPushMessageService.Init(context);
			InitDeviceIfoFileName(context);
			// 加载失败时从旧数据库导入
			if(!DatabaseManager.LoadData(_DeviceInfoFile))
			{
				DatabaseManager.LoadData(new DatabaseManagerV1(context), false);
				DatabaseManager.SaveDataAsync(_DeviceInfoFile);
			}
			if(DatabaseManager.DataCount() > 0)
			{
				// An empty uid uses the previous selection. A given uid is used and recorded as
				// the new selection. If neither finds a device, the first stored entry is used
				// and recorded as the selection.
				if(uid.isEmpty())
				{
					if(DatabaseManager._SystemInfo._PrevSelectedDevice.length() > 0)
						_Device = DatabaseManager.Get(DatabaseManager._SystemInfo._PrevSelectedDevice, 0);
				}
				else
				{
					_Device = DatabaseManager.Get(uid, 0);
					if(_Device != null)
						DatabaseManager._SystemInfo._PrevSelectedDevice = _Device.UID;
				}
				if(_Device == null)
					_Device = DatabaseManager.Get(0);
				DatabaseManager._SystemInfo._PrevSelectedDevice = _Device.UID;
				// Connection creation starts for the chosen device here, with the selection
				// already recorded.
				CreateCamera(_Device);
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main2);
			n_mainActivity_Status = 1;
			FirebaseApp.initializeApp(MainActivity.this.getApplicationContext());
			JPushMessageService.Init(MainActivity.this);
			Tools.EnableUncaughtExceptionHandler(this);
			Tools.Log_2.Print(3, "MainActivity onCreate");
			// Full screen and keep-screen-on are set before the orientation is locked to portrait.
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// _this must be set before SetupView, because the tab setup reads it through TabInfo.
			_this = this;

			SetupView();


			// 7 rows of 8 bytes, all starting at zero.
			weeklyarray = new byte[7][8];
			for(int iDayNo = 0 ; iDayNo< 7 ;iDayNo++){
				for(int iHourNo = 0 ; iHourNo < 8 ;iHourNo++)
				{
					weeklyarray[iDayNo][iHourNo] = 0;
				}
			}

			// Sensor and room setup runs only with _IsHomeSensorEnable; the SD card check runs
			// whenever a status object is present.
			DeviceStatusHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						// 初始化传感器信息
						if(_IsHomeSensorEnable)
						{
							InitSensorInfo();
							InitRoomInfo();
						}

						// SD卡状态
						if(_CurrSDcardStatus != null)
						{
							// The SD state is shown on tab 1's icon; a missing or non-numeric
							// status string throws and skips the rest of the message.
							ImageView ivImg = _TabHost.getTabWidget().getChildAt(1).findViewById(R.id.ivImg);
							AlertDialog.Builder sdcard_alert = null;

							// 0 warns of no card, 1 shows no alert, 2 warns of failure, 3 warns of
							// a full card; other values leave the icon and alert as they are.
							switch (Integer.parseInt(_CurrSDcardStatus.optString("Sdcard_status", "")))
							{
								case 0:
									sdcard_alert = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog));
									sdcard_alert.setMessage(R.string.sdcard_no);
									ivImg.setImageResource(TabInfo.getTabsImgSDcard()[0]);
									break;
								case 1:
									ivImg.setImageResource(TabInfo.getTabsImgSDcard()[1]);
									break;
								case 2:
									sdcard_alert = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog));
									sdcard_alert.setMessage(R.string.sdcard_fail);
									ivImg.setImageResource(TabInfo.getTabsImgSDcard()[0]);
									break;
								case 3:
									sdcard_alert = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog));
									sdcard_alert.setMessage(R.string.sdcard_full);
									ivImg.setImageResource(TabInfo.getTabsImgSDcard()[2]);
									break;
							}
							// SD卡需要手动格式化
							if(Integer.parseInt(_CurrSDcardStatus.optString("SdcardNeedManualFormat", "")) == 1)
							{
								// The format-needed flag replaces any alert chosen above, so at
								// most one alert is shown per message.
								sdcard_alert = new AlertDialog.Builder(new ContextThemeWrapper(_this, R.style.HoloAlertDialog));
								sdcard_alert.setMessage(R.string.sdcard_needformat);
								ivImg.setImageResource(TabInfo.getTabsImgSDcard()[0]);
							}

							if(sdcard_alert != null)
							{
								sdcard_alert.setTitle(R.string.tips_warning);
								sdcard_alert.setCancelable(true);
								sdcard_alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
									}
								});
								sdcard_alert.create().show();

							}
						}
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			};
			// The 3 s status loop starts 1 s after creation.
			_CurDeviceStatusCheckHandler.postDelayed(_CurDeviceStatusChecker, 1000);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			n_mainActivity_Status = 1;
			// Any password dialog left open is dismissed and cleared, which lets a wrong-password
			// prompt appear again.
			if(_PasswordModifyDlg != null)
				_PasswordModifyDlg.dismiss();

			_PasswordModifyDlg = null;
			if(IsNetworkEnable())
			{
				Tools.Log_2.Print(2, "Enable Camera Count : " + LiveFragment._EnableCameraCount);
				// With a network, the camera list is rebuilt 100 ms later when there is no tunnel
				// or no enabled camera.
				if(_Tunnel == null || LiveFragment._EnableCameraCount <= 0)
				{
					// A fully connected tunnel returns here, which also skips the push handling
					// below.
					if(_Tunnel != null && _Tunnel.IsAllChannelConnected())
						return;

					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							InitCameraList(true);
						}
					}, 100);
				}
			}

			// A push request selects the pushed device and switches to it through
			// SetCurrentDevice.
			if(_PushMsg_Login == 1)
			{
				if(_Device != null)
					_Device = null;
				_Device = DatabaseManager.Get(_PushMsg_UID, 0);
				if(_Device != null)
				{
					DatabaseManager._SystemInfo._PrevSelectedDevice = _Device.UID;
					SetCurrentDevice(_Device);
				}
				// The push channel counts from 1, e.g. channel 2 selects LiveFragment channel 1.
				LiveFragment.Select_Channel = _PushMsg_Channel - 1;
				// _Device is then replaced by the entry for the pushed channel.
				_Device = DatabaseManager.Get(_PushMsg_UID, _PushMsg_Channel);
				Tools.Log_2.Print(2, "MainActivity setPush -> Push UID : " + _PushMsg_UID + "; Push Channel : " + _PushMsg_Channel);
			}

		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
		} catch(Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();
			n_mainActivity_Status = 0;
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();
			n_mainActivity_Status = 0;
			// Runs the exit path, which ends by killing the process.
			ExitThisPage();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	/**
	 * Set by setViewHolder and cleared by the back button; the overlay reads its support and state
	 * flags.
	 */
	public LiveFragment.ViewHolder viewHolder;

	/**
	 * The LivePlayBack callbacks copy the fragment's state onto the overlay buttons.
	 */
	@Override
	public void onPir(boolean pir) {
		setPir(pir);
	}

	@Override
	public void onAudio(boolean audio) {
		setAudio(audio);

	}

	@Override
	public void onTalk(boolean talk) {
		setMicroPhone(talk);

	}

	@Override
	public void onLight(boolean isLight) {
		// 如果全屏了就不再显示
		if("1".equals(rl_FullScreen.getTag())){
			return;
		};
		setBtnClight(isLight);
	}

	private void setBtnClight(boolean isLight){
		if(isLight){
			btnCLight.setVisibility(View.VISIBLE);
		}else{
			btnCLight.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onAlarm(boolean isAlarm) {
		// 如果全屏了就不再显示
		if("1".equals(rl_FullScreen.getTag())){
			return;
		};
		setBtnAlarm(isAlarm);
	}

	private void setBtnAlarm(boolean isAlarm){
		if(isAlarm){
			btnCAlarm.setVisibility(View.VISIBLE);
		}else{
			btnCAlarm.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onRecord(boolean record) {
		setManualRecordImage(record);
	}


	private void setManualRecordImage(boolean record){
		btnManualRecord.setBackgroundResource(record?R.drawable.fullscreen_008:R.drawable.fullscreen_007);
	}

	private void setPir(boolean pir) {
		btnPIR.setBackgroundResource(pir? R.drawable.fullscreen_012: R.drawable.fullscreen_011);
	}

	private void setAudio(boolean audio) {

		btnAudio.setBackgroundResource(audio?R.drawable.fullscreen_006:R.drawable.fullscreen_005);
	}

	@Override
	public void onLightStatus(boolean isLight) {
		btnCLight.setBackgroundResource(isLight?R.drawable.fullscreen_002:R.drawable.fullscreen_001);
	}


	@Override
	public void onAlarmStatus(boolean isAlarm) {
		btnCAlarm.setBackgroundResource(isAlarm?R.drawable.fullscreen_004:R.drawable.fullscreen_003);
	}
	/**
	 * Restarts the 5 s auto-hide countdown rather than only removing it.
	 */
	@Override
	public void onClearAutoHideIconsCallback() {
		autoHideFullIcons();
	}



	private void removeAutoHideFullIconsCallback() {
		// 移除之前的 Runnable
		handler.removeCallbacks(runnable);
	}
	private void autoHideFullIcons() {
		// 延迟隐藏全屏后的控件
		int hideDelay = 5000; // 延迟时间，单位为毫秒

		// 先移除之前的 Runnable，避免重复触发
		removeAutoHideFullIconsCallback();
		handler.postDelayed(runnable, hideDelay);
	}
	/**
	 * Marks the icons shown, restarts auto-hide and copies every button's state from the
	 * fragment's holder; alarm and light show only when supported.
	 */
	public void setViewHolder(LiveFragment.ViewHolder viewHolder, LiveFragment fragmentLive) {
		autoHideFullIcons();
		rl_FullScreen.setTag("0");
		this.fragmentLive = fragmentLive;
		this.viewHolder = viewHolder;
		btnAudio.setVisibility(View.VISIBLE);
		btnTalk.setVisibility(View.VISIBLE);
		btnPIR.setVisibility(View.VISIBLE);
		btnManualRecord.setVisibility(View.VISIBLE);
		setBtnAlarm(viewHolder.isSupportAlarm);
		setBtnClight(viewHolder.isSupportLight);
		setManualRecordImage(viewHolder.isRecording);
		setPir(viewHolder.isPIR);
		setAudio(viewHolder.isAudio);
		setMicroPhone(viewHolder.isMicroPhone);
		onLightStatus(viewHolder.isCLight);
		onAlarmStatus(viewHolder.isCAlarm);
	}
	private void setMicroPhone(boolean talk) {
		btnTalk.setBackgroundResource(talk? R.drawable.fullscreen_010:R.drawable.fullscreen_009);
	}
	/**
	 * Tag "0" means the overlay icons are shown, "1" hidden, and no tag means not yet set.
	 */
	private RelativeLayout rl_FullScreen;
	public static byte[][] weeklyarray = null;

	public void setRequestOrientation(boolean isLandscape)
	{
	}

}
