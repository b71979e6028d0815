/*
 * Shows the settings screen for the current camera. It inflates a layout of label and button pairs
 * and routes every tap through one shared listener. Each tap opens a settings activity, shows a
 * confirmation dialog or calls into MainActivity. The SD-card format and default-restore actions
 * confirm first, then send one command over MainActivity._Tunnel on a background SafeThread and
 * report the parsed result in a toast on the UI thread. The fragment relies on MainActivity's
 * static _Tunnel, _Device and _this, and keeps itself in a static field for use inside callbacks.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mars.cloud.Tools;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ModeFragment extends Fragment {
	/**
	 * Starts at -1 as "not yet known". onResume replaces any negative value with 2, and the
	 * arm-schedule listener overwrites it with the first byte the device returns.
	 */
	public int _DisplayModeStatus = -1;
	/**
	 * One listener instance serves every clickable view in the layout; ClickListener.onClick tells
	 * them apart by view id.
	 */
	private ClickListener clickListener = new ClickListener();
	/**
	 * Set in onCreateView; the format and restore callbacks use it to get the Activity for
	 * dialogs, toasts and SafeThread.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ModeFragment _this;
	protected TextView ScheduleText;
	protected TextView recordDurationText;
	protected TextView recSensitivity;
	protected ImageButton setDurationButton;
	protected ImageButton setOverwriteButton;
	protected ImageButton setREC_Sen_Button;
	protected TextView recordOverwriteText;
	protected TextView recordRECAudioText;
	protected ImageButton setRECaudioButton;
	 protected TextView passwordText;
	 /**
	  * Holds the listener that GetArmSchduleettingValues registers. The static SaveScheduleEvent
	  * takes its AdvDeviceSetting as a parameter, so it writes through whichever instance the
	  * caller passes.
	  */
	 private AdvDeviceSetting mSetting=new AdvDeviceSetting();
	 protected ImageButton basicSetting_Password;
	 protected TextView fwupdateText;
	 protected ImageButton fwupdateButton;

	 protected TextView formatSdText;
	 protected ImageButton formatSDButton;

	 protected TextView brightnessText;
	 protected ImageButton setBrightnessButtton;

	 protected TextView timeSyncText;
	 protected ImageButton setTimeSyncButtton;

	 protected TextView deviceInfoText;
	 protected ImageButton viewDeviceInfoButton;

	 protected TextView deviceDefaultText;
	 protected ImageButton setDeviceDefaultButton;


	/**
	 * Any message posted here, whatever its what or arg, leads to SendScheduleData. Exceptions are
	 * logged through Tools instead of escaping into the looper.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				SendScheduleData();

			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
		}
	};


	protected TextView alarmSoundText;
	protected ImageButton setAlarmSoundButton;

	 protected TextView TPNSIntervalText;
	 protected ImageButton setTPNSIntervaButton;

    protected TextView videoQualityText;
    protected ImageButton setVideoQualityButton;

    protected TextView environmentText;
    protected ImageButton setEnvironmentButton;

	protected TextView timezoneText;
	protected ImageButton setTimezoneButton;

    protected TextView nameText;
    protected ImageButton setNameButton;

	protected TextView deletePairText;
	protected ImageButton setDeletePairButton;

	protected TextView CameraAlarmText;
	protected ImageButton setCameraAlarmButton;

	 protected TextView CameraLightText;
	 protected ImageButton setCameraLightButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try
		{
			super.onActivityCreated(savedInstanceState);
		}
		catch(Exception ex)
		{
			// The empty anonymous class is declared inside this method, which lets the logging
			// helper tie the exception to where it was caught.
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}
	}

	@Override
	public void onResume() {
		try
		{
			super.onResume();
			// Opening this screen clears MainActivity's shared streaming flag.
			MainActivity._isStreaming = false;
			// Only a negative value gets the default 2, so a mode already read from the device is
			// kept when the fragment resumes again.
			if(_DisplayModeStatus<0)
			{
				_DisplayModeStatus = 2;
			}
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try
		{
			// Assigned before any view exists, so the static reference already points at this
			// fragment when the first click or dialog callback runs.
			_this = this;
			// attachToRoot is false because the fragment manager attaches the returned view to the
			// container itself.
			View _rootView = inflater.inflate(R.layout.fragment_mode, container, false);

            // Each setting row has a label and a button that both get the same listener. onClick
            // lists both ids under one case, so tapping either does the same thing.
            nameText = _rootView.findViewById(R.id.nameText);
            setNameButton = _rootView.findViewById(R.id.setNameButton);
            nameText.setOnClickListener(clickListener);
            setNameButton.setOnClickListener(clickListener);

			 passwordText = _rootView.findViewById(R.id.passwordText);
			 basicSetting_Password = _rootView.findViewById(R.id.basicSetting_Password);
			 passwordText.setOnClickListener(clickListener);
			 basicSetting_Password.setOnClickListener(clickListener);

			TPNSIntervalText = _rootView.findViewById(R.id.TPNSIntervalText);
			setTPNSIntervaButton = _rootView.findViewById(R.id.setTPNSIntervalButton);
			TPNSIntervalText.setOnClickListener(clickListener);
			setTPNSIntervaButton.setOnClickListener(clickListener);

            videoQualityText = _rootView.findViewById(R.id.videoQualityText);
            setVideoQualityButton = _rootView.findViewById(R.id.setVideoQualityButton);
            videoQualityText.setOnClickListener(clickListener);
            setVideoQualityButton.setOnClickListener(clickListener);

            environmentText = _rootView.findViewById(R.id.environmentText);
            setEnvironmentButton = _rootView.findViewById(R.id.setEnvironmentButton);
            environmentText.setOnClickListener(clickListener);
            setEnvironmentButton.setOnClickListener(clickListener);

			timezoneText = _rootView.findViewById(R.id.timezoneText);
			setTimezoneButton = _rootView.findViewById(R.id.setTimezoneButton);
			timezoneText.setOnClickListener(clickListener);
			setTimezoneButton.setOnClickListener(clickListener);

			alarmSoundText = _rootView.findViewById(R.id.alarmSoundText);
			setAlarmSoundButton = _rootView.findViewById(R.id.setAlarmSoundButton);
			alarmSoundText.setOnClickListener(clickListener);
			setAlarmSoundButton.setOnClickListener(clickListener);

			deletePairText = _rootView.findViewById(R.id.deletePairText);
			setDeletePairButton = _rootView.findViewById(R.id.setDeletePairButton);
			deletePairText.setOnClickListener(clickListener);
			setDeletePairButton.setOnClickListener(clickListener);

			CameraAlarmText = _rootView.findViewById(R.id.camera_alarmCLText);
			setCameraAlarmButton = _rootView.findViewById(R.id.setCameraAlarmCLButton);
			CameraAlarmText.setOnClickListener(clickListener);
			setCameraAlarmButton.setOnClickListener(clickListener);

			//Camera Light Schedule
			 CameraLightText = _rootView.findViewById(R.id.camera_lightCLText);
			 setCameraLightButton = _rootView.findViewById(R.id.setCameraLightCLButton);
			CameraLightText.setOnClickListener(clickListener);
			setCameraLightButton.setOnClickListener(clickListener);

			//Format SD Card
			formatSdText = _rootView.findViewById(R.id.formatSdText);
			formatSDButton = _rootView.findViewById(R.id.formatSDButton);
			formatSdText.setOnClickListener(clickListener);
			formatSDButton.setOnClickListener(clickListener);

			//brightness
			brightnessText = _rootView.findViewById(R.id.brightnessText);
			setBrightnessButtton = _rootView.findViewById(R.id.setBrightnessButton);
			brightnessText.setOnClickListener(clickListener);
			setBrightnessButtton.setOnClickListener(clickListener);

			//TimeSync
			timeSyncText = _rootView.findViewById(R.id.TimeSyncText);
			setTimeSyncButtton = _rootView.findViewById(R.id.setTimeSyncButton);
			timeSyncText.setOnClickListener(clickListener);
			setTimeSyncButtton.setOnClickListener(clickListener);

			//system
			deviceDefaultText = _rootView.findViewById(R.id.deviceDefaultText);
			setDeviceDefaultButton = _rootView.findViewById(R.id.viewDeviceDefaultButton);
			deviceDefaultText.setOnClickListener(clickListener);
			setDeviceDefaultButton.setOnClickListener(clickListener);

			//system
			deviceInfoText = _rootView.findViewById(R.id.deviceInfoText);
			viewDeviceInfoButton = _rootView.findViewById(R.id.viewDeviceInfoButton);
			deviceInfoText.setOnClickListener(clickListener);
			viewDeviceInfoButton.setOnClickListener(clickListener);

			//schedule button
			ScheduleText = _rootView.findViewById(R.id.ScheduleText);
			schedule_button = _rootView.findViewById(R.id.schedule_button);
			ScheduleText.setOnClickListener(clickListener);
			schedule_button.setOnClickListener(clickListener);
			//duration

			recordDurationText=_rootView.findViewById(R.id.recordDurationText);
			recordDurationText.setOnClickListener(clickListener);

			 recSensitivity = _rootView.findViewById(R.id.recordRECText);
			 recSensitivity.setOnClickListener(clickListener);

			 recordOverwriteText = _rootView.findViewById(R.id.recordOverwriteText);
			 recordOverwriteText.setOnClickListener(clickListener);

			 recordRECAudioText = _rootView.findViewById(R.id.recordRECAudioText);
			 recordRECAudioText.setOnClickListener(clickListener);

			setDurationButton = _rootView.findViewById(R.id.setDurationButton);
			 setDurationButton.setOnClickListener(clickListener);

			 setOverwriteButton = _rootView.findViewById(R.id.setOverwriteButton);
			 setOverwriteButton.setOnClickListener(clickListener);

			setREC_Sen_Button=_rootView.findViewById(R.id.setRECButton);
			setREC_Sen_Button.setOnClickListener(clickListener);

			setRECaudioButton = _rootView.findViewById(R.id.setRECaudioButton);
			setRECaudioButton.setOnClickListener(clickListener);

			//fw upgrade
			fwupdateText = _rootView.findViewById(R.id.fwupdateText);
			fwupdateButton = _rootView.findViewById(R.id.fwupdateButton);
			fwupdateText.setOnClickListener(clickListener);
			fwupdateButton.setOnClickListener(clickListener);

			return _rootView;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
			// If any lookup or inflation step throws, the fragment returns null and shows no view
			// instead of crashing the host activity.
			return null;
		}
	}
	/**
	 * Most cases only build an Intent and break, and the single startActivity after the switch
	 * launches it. The name, password, format and restore cases act directly and leave intent
	 * null, so no activity is started for them.
	 */
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent=null;
			try {
				switch (v.getId()) {
					case R.id.deletePairText:
					case R.id.setDeletePairButton:
						intent=new Intent(ModeFragment.this.getActivity(),DeletePairActivity.class);
						break;
					case R.id.camera_alarmCLText:
					case R.id.setCameraAlarmCLButton:
						intent=new Intent(ModeFragment.this.getActivity(),SetCameraAlarmScheduleActivity.class);
						break;
					case R.id.camera_lightCLText:
					case R.id.setCameraLightCLButton:
						intent=new Intent(ModeFragment.this.getActivity(),SetCameraLightScheduleActivity.class);
						break;
                    case R.id.videoQualityText:
                    case R.id.setVideoQualityButton:
                        intent=new Intent(ModeFragment.this.getActivity(),SetVideoQualityActivity.class);
                        break;
                    case R.id.environmentText:
                    case R.id.setEnvironmentButton:
                        intent=new Intent(ModeFragment.this.getActivity(),SetEnvironmentAcvitity.class);
						break;
					case R.id.timezoneText:
					case R.id.setTimezoneButton:
						intent=new Intent(ModeFragment.this.getActivity(),SetTimezoneActivity.class);
						break;
                    case R.id.nameText:
                    case R.id.setNameButton:
                        // Renaming runs on MainActivity's own instance, not through an Intent.
                        MainActivity._this.ResetNickName();
                        break;
					case R.id.TPNSIntervalText:
					case R.id.setTPNSIntervalButton:
						intent = new Intent( ModeFragment.this.getActivity(), SetTPNSAcvitity.class);
						break;
					case R.id.alarmSoundText:
					case R.id.setAlarmSoundButton:
						intent = new Intent( ModeFragment.this.getActivity(), SetAlarmSoundActivity.class);
						break;
					case R.id.ScheduleText:
					case R.id.schedule_button:
						intent=new Intent(ModeFragment.this.getActivity(),ScheduleFrontActivity.class);
						break;
					case R.id.recordDurationText:
					case R.id.setDurationButton:
						intent = new Intent( ModeFragment.this.getActivity(), CameraSettingActivity.class);
						break;
					case R.id.recordRECText:
					case R.id.setRECButton:
						intent=new Intent( ModeFragment.this.getActivity(), SetRECSensitivityActivity.class);
						break;
					case R.id.recordOverwriteText:
					case R.id.setOverwriteButton:
						intent=new Intent( ModeFragment.this.getActivity(), SetRecordOverwriteActivity.class);
						break;
					case R.id.recordRECAudioText:
					case R.id.setRECaudioButton:
						intent=new Intent(ModeFragment.this.getActivity(), SetRECaudioActivity.class);
						break;
					case R.id.fwupdateText:
					case R.id.fwupdateButton:
						intent=new Intent( ModeFragment.this.getActivity(), FwUpdateActivity.class);
						break;
					case R.id.passwordText:
					case R.id.basicSetting_Password:
						gotoPassword();
						break;
					case R.id.TimeSyncText:
					case R.id.setTimeSyncButton:
						intent = new Intent( ModeFragment.this.getActivity(), SystemTimeActivity.class);
						break;
					case R.id.brightnessText:
					case R.id.setBrightnessButton:
						intent = new Intent( ModeFragment.this.getActivity(), SetBrightnessActivity.class);
						break;
					case R.id.deviceInfoText:
					case R.id.viewDeviceInfoButton:
						intent = new Intent( ModeFragment.this.getActivity(), ViewDeviceInfoActivity.class);
						break;
					case R.id.formatSdText:
					case R.id.formatSDButton:
						ShowFormatAlertDialog();
						break;
					case R.id.deviceDefaultText:
					case R.id.viewDeviceDefaultButton:
						ShowRestoreDefaultAlertDialog();
						break;
				}
				// Ids with no case also leave intent null and are ignored. If the fragment is
				// detached, getActivity() is null, and the resulting exception is caught and
				// logged below.
				if(intent!=null)
					ModeFragment.this.getActivity().startActivity(intent);
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
			}
		}
		/**
		 * Only the positive button sends the format command; the negative button just dismisses
		 * the dialog.
		 */
		private void ShowFormatAlertDialog()
		{
			try
			{
				AlertDialog.Builder FormatRestoreMsgDlg = new AlertDialog.Builder(ModeFragment.this.getActivity());
				FormatRestoreMsgDlg.setTitle(ModeFragment.this.getResources().getString(R.string.tips_warning));
				FormatRestoreMsgDlg.setMessage(ModeFragment.this.getResources().getString(R.string.format_SD_Mesage));
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try
						{
							// The waiting dialog opens before the thread starts and is closed in
							// PostProcessorUI after the result toast.
							Tools.ShowWaitingDialog(_this.getActivity(), "", ModeFragment.this.getString(R.string.set_loading));

							// Processor sends the command off the UI thread. PostProcessorUI runs
							// even when it fails, so the failure toast shows and the waiting dialog
							// closes.
							new Tools.SafeThread(_this.getActivity(), new Object(){}.getClass().getName())
							{
								// Starts at -1, so if Processor never assigns it the check below
								// takes the failure branch. Only 1 counts as success.
								private int result = -1;

								@Override
								public void Processor()
								{
									// The payload is a single zero byte.
									byte[] bytTmp = {0};
									// Blocks this worker thread, with a wait limit of 12 * 1000,
									// for the reply to command 2076. The reply bytes are parsed
									// and only their result field is kept.
									byte[] response=MainActivity._Tunnel.SendCommandAndWaitResp(0,2076,bytTmp,12 * 1000);
									CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSDFormatResp resp=new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraSDFormatResp(response);
									result = resp.result;
								}

								@Override
								public void PostProcessorUI()
								{
									// Format success is result 1, whereas the restore response
									// below treats 0 as success.
									if(result==1)
										Toast.makeText(_this.getActivity(), ModeFragment.this.getString(R.string.format_Success), Toast.LENGTH_LONG).show();
									else
										Toast.makeText(_this.getActivity(), ModeFragment.this.getString(R.string.format_Fail), Toast.LENGTH_LONG).show();
									Tools.CloseWaitingDialog();
								}
							}.start();
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
						}
					}
				};
				DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				FormatRestoreMsgDlg.setPositiveButton(R.string.ok, OkClick);
				FormatRestoreMsgDlg.setNegativeButton(R.string.cancel, CancelClick);
				FormatRestoreMsgDlg.create().show();
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
			}
		}
		/**
		 * Same confirm-then-send shape as the format dialog, but no waiting dialog is opened
		 * before the command. The reply wait is 3 * 1000 instead of 12 * 1000.
		 */
		private void ShowRestoreDefaultAlertDialog()
		{
			try
			{
				AlertDialog.Builder FormatRestoreMsgDlg = new AlertDialog.Builder(ModeFragment.this.getActivity());
				FormatRestoreMsgDlg.setTitle(ModeFragment.this.getResources().getString(R.string.tips_warning));
				FormatRestoreMsgDlg.setMessage(ModeFragment.this.getResources().getString(R.string.resotre_mesage));
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try
						{
							// Processor sends the command off the UI thread. PostProcessorUI runs
							// even when it fails, so the failure toast shows.
							new Tools.SafeThread(_this.getActivity(), new Object(){}.getClass().getName())
							{
								// Kept at -1 if Processor never assigns it, which falls into the
								// failure branch below.
								private int result = -1;

								@Override
								public void Processor()
								{
									byte[] bytTmp = {0};
									// Sends command 2086 with a one-byte zero payload and parses
									// the reply into the default-restore response to read its
									// result.
									byte[] response=MainActivity._Tunnel.SendCommandAndWaitResp(0,2086,bytTmp,3 * 1000);
									CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraDefaultResp resp=new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraDefaultResp(response);
									result = resp.result;
								}

								@Override
								public void PostProcessorUI()
								{
									// Restore success is result 0; the initial -1 and any other
									// code show the failure toast.
									if(result==0)
									{
										//收到0：要顯示成功，並將密碼複原為"12345"後，重新登入
										MainActivity._Device.View_Password = "12345";
										// The device now carries the new password, so the camera
										// connection is reset with it and MainActivity's camera
										// list is rebuilt, all on the UI thread.
										com.ralnorix.aismarthome.MainActivity.ResetCamera(MainActivity._this, MainActivity._Device, false);
										MainActivity._this.InitCameraList(false);
										Toast.makeText(_this.getActivity(), ModeFragment.this.getString(R.string.resotre_Success),Toast.LENGTH_LONG).show();
										// dialog is the confirmation dialog passed to the
										// enclosing onClick and captured by this thread object.
										dialog.dismiss();
									}
									else{
										Toast.makeText(_this.getActivity(), ModeFragment.this.getString(R.string.resotre_Fail),Toast.LENGTH_LONG).show();
										dialog.dismiss();
									}

									// Seven seconds later, on the Timer's own background thread,
									// any waiting dialog still showing is closed. The result toast
									// is not delayed by this.
									Timer mTimer = new Timer();
									mTimer.schedule(new TimerTask()
									{
										public void run()
										{
											if (Tools.IsWaitingDialogVisible()) {
												Tools.CloseWaitingDialog();
											}
										}
									}, 7 * 1000);
								}
							}.start();
						}
						catch(Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
						}
					}
				};
				DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				FormatRestoreMsgDlg.setPositiveButton(R.string.ok, OkClick);
				FormatRestoreMsgDlg.setNegativeButton(R.string.cancel, CancelClick);
				FormatRestoreMsgDlg.create().show();
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
			}
		}
		/**
		 * Passes the password change to MainActivity with the current device and tunnel;
		 * getActivity() here is the fragment's.
		 */
		private void gotoPassword()
		{
			try {
				MainActivity.ReplacePassword(getActivity(),MainActivity._Device,MainActivity._Tunnel);
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
			}
		}
	}




	private void SendScheduleData() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Registers an arm-schedule listener on mSetting instead of returning a value. When the device
	 * later delivers data, GetValue stores the first byte as the display mode and closes the
	 * waiting dialog. Without a tunnel nothing is registered.
	 */
	public void GetArmSchduleettingValues()
	{
		try {
			if(MainActivity._Tunnel==null) return;
			mSetting._ArmSchduleListener = null;
			// mSetting.new is required because ArmSchduleListener is an inner class of
			// AdvDeviceSetting, so it is bound to this mSetting instance.
			mSetting._ArmSchduleListener = mSetting.new ArmSchduleListener(MainActivity._Tunnel,MainActivity._Device.ChannelIndex) {
				@Override
				public void GetValue(byte[] data)
				{
					// A null payload leaves both the mode and the waiting dialog untouched.
					if (data==null) return;

					// Only data[0] is used, and bytes are signed. For example, 0xFF becomes -1,
					// which the next onResume would replace with 2.
					_DisplayModeStatus = data[0];

					Tools.Log_2.Print(Log.VERBOSE, "Get Arm Event : " + Arrays.toString(data));

					Tools.CloseWaitingDialog();
				}

				@Override
				public void SetValue(byte[] data)
				{
					Tools.Log_2.Print(Log.VERBOSE, "Set Arm Event : " + Arrays.toString(data));

				}
			};

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}
	}

	/**
	 * Static, so the caller supplies both the settings object and the mode. It repeats the mode
	 * into four bytes and passes them to that object's listener, if one is registered.
	 */
	public static void SaveScheduleEvent(AdvDeviceSetting mSetting,int _DisplayModeStatus)
	{
		try {
			if(MainActivity._Tunnel==null) return;

			// Each element is narrowed to a byte, so mode 2 gives {2, 2, 2, 2} and only the low
			// eight bits of larger values survive.
			byte[] data = new byte[4];
			for(int i=0;i<data.length;i++)
				data[i] = (byte)_DisplayModeStatus;

			// With no listener on the given settings object nothing is sent, yet the log line
			// below still reports the save.
			if(mSetting._ArmSchduleListener!=null)
				mSetting._ArmSchduleListener.Set(data);

			Tools.Log_2.Print(Log.VERBOSE, "Save Arm Event : " + _DisplayModeStatus);

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}

	}
	/**
	 * Assigned in onCreateView together with ScheduleText; both open ScheduleFrontActivity.
	 */
	protected ImageButton schedule_button;
	}
