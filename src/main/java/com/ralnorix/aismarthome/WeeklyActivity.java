/*
 * Shows and edits a week's recording schedule for one of four camera channels as a grid of 7 rows
 * by 48 buttons, whose button tags hold each slot's state. Picking a channel in the spinner starts
 * a background request for the recording type, then for the schedule bytes. Those bytes go into
 * schedule_status, and RefreshUI copies them onto the buttons. Pressing buttons changes their
 * tags, and Update sends GetSch's bytes for the spinner's channel. iShownChannel keeps the spinner
 * on the channel whose schedule the grid holds whenever a load fails.
 */
package com.ralnorix.aismarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.mars.cloud.MetaClient;
import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WeeklyActivity extends Activity {

	private MetaClient.Client _Client = null;
	private P2PTunnel _Tunnel = null;
	/**
	 * Set in onCreate and onResume and cleared in onDestroy and on Back; the request callbacks use
	 * it as the Toast context.
	 */
	@SuppressLint("StaticFieldLeak")
	public static WeeklyActivity _this = null;
	/**
	 * One byte per grid button in ButtonsInit order (7 × 48 = 336); GetSch fills and returns this
	 * same array, and UpdateSch overwrites it.
	 */
	public byte[] schedule_status = new byte[336];
	private Spinner channelSpinner = null;
	private CheckBox selectAll_Chb = null;
	private ArrayList<Button> _Buttons = new ArrayList<>();
	public int iSelChannel = 0;
	/** The channel whose schedule the grid shows (the last one whose schedule arrived). */
	private int iShownChannel = 0;
	protected Button btnUpdate;
	/**
	 * Seven yyyy-MM-dd dates from getWeekDay; only entries 0 and 6 are converted below.
	 */
	public String[] NextPreWeekday;
	public String firstDayOfWeek;
	public String lastDayOfWeek;
	/**
	 * 0 紧急录像 1，预约录像
	 */
	private int txType;

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekly);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		_this = this;
		_Client = MainActivity._Client;
		_Tunnel = _Client.GetTunnel();

		ButtonsInit();

		btnUpdate = findViewById(R.id.btnUpdateSchedule);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Tools.Log_2.Print(2, "WeeklyActivity -> Send SetSchedule Req!");

					Tools.ShowWaitingDialog(WeeklyActivity.this, "", getString(R.string.loading));

					// Channel and bytes are read before the thread starts, so the request carries
					// the state at the moment of the click.
					final int iChannel = channelSpinner.getSelectedItemPosition();
					final byte schedule[] = GetSch();

					new Tools.SafeThread(WeeklyActivity.this, new Object() {
					}.getClass().getName()) {
						byte[] byResp = null;

						@Override
						public void Processor() {
							byResp = _Tunnel.SendCommandAndWaitResp(0, 2070, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraRecordScheduleReq.parseContent(iChannel, schedule), 3000);
						}

						@Override
						public void PostProcessorUI() {
							Tools.CloseWaitingDialog();

							// Any non-null reply counts as success; its content is not checked.
							if (byResp != null) {

								Toast.makeText(
										_this,
										getString(R.string.txtSetScheduleSuccess), Toast.LENGTH_LONG).show();

							} else {
								Toast.makeText(
										_this,
										getString(R.string.txtSetScheduleFail), Toast.LENGTH_LONG).show();
							}
						}
					}.start();

				}
				catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
				}
			}
		});

		NextPreWeekday = getWeekDay();
		firstDayOfWeek = CommonMethod.convertWeekDays(NextPreWeekday[0]);
		lastDayOfWeek = CommonMethod.convertWeekDays(NextPreWeekday[6]);

		selectAll_Chb = findViewById(R.id.saChk);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.view_list_item, new String[]{"1", "2", "3", "4"});
		channelSpinner = findViewById(R.id.channelSpinner);
		channelSpinner.setAdapter(adapter);
		channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Stored before the thread starts because both requests in Processor read
					// iSelChannel.
					iSelChannel = position;
					Tools.ShowWaitingDialog(WeeklyActivity.this, "", getString(R.string.loading));
					new Tools.SafeThread(WeeklyActivity.this, new Object() {
					}.getClass().getName()) {
						byte[] byResp = null;

						@Override
						public void Processor() {
							//获取录像类型
							_requestCameraType();

							//排班表
							byResp = _Tunnel.SendCommandAndWaitResp(0, 2068, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleReq.parseContent(iSelChannel), 1024, 3000);
						}

						@Override
						public void PostProcessorUI() {
							// Closed first, whether or not the schedule arrived.
							Tools.CloseWaitingDialog();
							if (byResp != null) {
								// Built only for its effect: the parsed bytes are then read from
								// the static status field, so this must run before UpdateSch.
								new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleResp(byResp);

								Tools.Log_2.Print(2, "WeeklyActivity -> Get record schedule length : " + CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleResp.status.length);

								UpdateSch(CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleResp.status);
								RefreshUI();
								// Recorded only after the grid really shows this channel, so the
								// failure branch below can return to it.
								iShownChannel = position;
							} else if (channelSpinner.getSelectedItemPosition() != iShownChannel) {
								// No schedule came for this channel: the spinner goes back to the
								// channel that the grid still shows, so Update does not write that
								// schedule to this one.
								channelSpinner.setSelection(iShownChannel);
							}
						}
					}.start();

				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		channelSpinner.setSelection(0);
	}

	/**
	 * Asks for the channel's recording type and stores byte 1 of a reply in txType.
	 */
	private void _requestCameraType() {
		Log.i("data", "come in :");
		int count = 0;
		byte[] byResp =
				_Tunnel.SendCommandAndWaitResp(0, 1104,
						CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleReq.parseContent(iSelChannel), 4,
						3000);
		// Resends until any reply comes: one send above plus up to six here, stopping when count
		// reaches 6.
		while (byResp == null) {
			byResp =
					_Tunnel.SendCommandAndWaitResp(0, 1104,
							CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleReq.parseContent(iSelChannel), 4, 3000);
			Log.i("data", "fail:" + (++count));
			if(count>5)break;
		}
		if (byResp != null) {
			count = 0;
			// A reply from the first loop is not read; up to six new sends follow, and only one
			// whose byte 0 matches the channel sets txType.
			do {
				byResp =
						_Tunnel.SendCommandAndWaitResp(0, 1104,
								CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraRecordScheduleReq.parseContent(iSelChannel), 4,
								3000);
				if (byResp != null && byResp[0] == iSelChannel) {
					txType = byResp[1] ;
					Log.i("data", "success:" + count);
					for (byte b : byResp) {
						Log.i("data", "" + (int) b);
					}
					return;
				}
				count++;
			} while (count <= 5);
			Log.i("data", "fail:" + count);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			_this = this;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			_this = null;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Back is consumed here; every other key goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent event) {
		if (iKeyCode == KeyEvent.KEYCODE_BACK) {
			try {
				_this = null;
				finish();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
		return iKeyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(iKeyCode, event);
	}

	private void ButtonsInit() {

		// Buttons are added row by row, so the index is i * 48 + (j - 1); for example, button2_5
		// lands at 2 * 48 + 4 = 100.
		for (int i = 0; i < 7; i++) {
			for (int j = 1; j < 49; j++) {
				try {
					String strBtnId = "button" + String.format("%d", i) + "_" + String.format("%d", j);

					Button btn = findViewById(getResources().getIdentifier(strBtnId, "id", getPackageName()));
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ScheduleButtonsPress(v);
						}

					});

					_Buttons.add(btn);
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
					// A missing id ends the whole loop, leaving _Buttons shorter than 336.
					return;
				}
			}
		}
	}

	private void ScheduleButtonsPress(View v) {
		try {
			int _status = -1;
			Object oTag = v.getTag();
			if (oTag == null)
				_status = -1;
			else
				_status = (((Integer) oTag).intValue() + 2) % 2 + 1;

			// With select-all checked, the status worked out from the pressed button is applied to
			// every button.
			if (selectAll_Chb.isChecked() == true) {
				for (int i = 0; i < _Buttons.size(); i++) {
					_Buttons.get(i).setTag(_status);
					refreshButton(_Buttons.get(i));
				}

			} else {
				Tools.Log_2.Print(2, "_status : " + _status);
				v.setTag(_status);
				refreshButton((Button) v);
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	public byte[] GetSch() {
		try {
			for (int i = 0; i < _Buttons.size(); i++) {

				Object oTag = _Buttons.get(i).getTag();
				int _status = -1;
				// An untouched button is stored as -1.
				if (oTag == null)
					_status = -1;
				else
					_status = ((Integer) oTag).intValue();

				schedule_status[i] = (byte) _status;
			}

			return schedule_status;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
			return null;
		}
	}

	public void UpdateSch(byte[] sch) {
		try {
			// A reply longer than 336 bytes throws and is only logged; a shorter one leaves the
			// tail of the array unchanged.
			System.arraycopy(sch, 0, schedule_status, 0, sch.length);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	public void RefreshUI() {
		try {
			for (int i = 0; i < schedule_status.length; i++) {
				// Fails at the first index past the end of _Buttons if ButtonsInit stopped early;
				// the exception is caught, so later buttons keep their old tags.
				_Buttons.get(i).setTag(Integer.valueOf(schedule_status[i]));
				refreshButton(_Buttons.get(i));
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void refreshButton(Button btn) {
		// No tag is treated as 0 (white). Mode 1 uses the same drawable for both types. Any other
		// value, such as -1, leaves the background unchanged.
		int mode = btn.getTag() == null ? 0 : (Integer) btn.getTag();
		if (mode == 0) {
			//清除
			btn.setBackgroundColor(Color.WHITE);
			return;
		}
		//紧急
		if (txType == 0) {
			if (mode == 1) {
				btn.setBackgroundResource(R.drawable.s_016);
			} else if (mode == 2) {
				btn.setBackgroundResource(R.drawable.s_014);
			}
		}
		//预约
		else if (txType == 1) {
			if (mode == 1) {
				btn.setBackgroundResource(R.drawable.s_016);
			} else if (mode == 2) {
				btn.setBackgroundResource(R.drawable.s_015);
			}

		}

	}

	public String[] getWeekDay() {
		try {
			Calendar cd = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			int dayWeek = cd.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
			String[] weekDay = new String[7];
			// DAY_OF_WEEK counts Sunday as 1, so this steps back to Sunday; on a Wednesday (4) it
			// subtracts 3 days.
			cd.add(Calendar.DATE, -dayWeek + 1);// 根据日历的规则，给当前日期减去星期几与一个星期第一天的差值
			for (int i = 0; i < 7; i++) {
				weekDay[i] = sdf.format(cd.getTime());
				cd.add(Calendar.DATE, 1);
			}
			return weekDay;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
			return null;
		}
	}
}
