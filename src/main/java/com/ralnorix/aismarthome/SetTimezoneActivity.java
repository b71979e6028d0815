/*
 * Lets the user choose a device time zone from the timezone string array and toggle daylight
 * saving, talking to the device through MainActivity._Tunnel on worker threads. On resume,
 * RefreshTimeZoneStatus reads the device's zone index and DST flag, which set the highlighted row
 * and the checkbox. Tapping a row opens a confirm dialog; OK parses the offset from that entry,
 * sends sign, hours, minutes, row index and DST flag, and finishes after the reply. Leaving by the
 * toolbar home button resends the current zone only when the checkbox differs from the DST value
 * last read.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

import java.util.ArrayList;

public class SetTimezoneActivity extends AppCompatActivity {

	private CheckBox DST_CKB = null;

	/**
	 * Tracks the checkbox; on the home button it is compared with _isDST_Temp to detect an unsent
	 * DST change.
	 */
	private boolean _isDST = false;
	/**
	 * DST flag as last read from the device; only RefreshTimeZoneStatus writes it.
	 */
	private boolean _isDST_Temp = false;

	private static ListView _ListView = null;
	/**
	 * Static, so it is shared by every instance of this activity; it holds the device's zone index
	 * and is used as a row position for the highlight and for the home-button resend.
	 */
	private static int _CurrentTZ = 0;
	private static ActionBar actionBar = null;
	/**
	 * Only 0 counts as success; it is reset to -1 before each send.
	 */
	private int _SetRespValue = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_set_timezone);

			Toolbar toolbar = this.findViewById(R.id.timezoneToolbar);
			setSupportActionBar(toolbar);
			actionBar = getSupportActionBar();
			actionBar.setTitle(getString(R.string.basicSetting_timezone));
			actionBar.setDisplayHomeAsUpEnabled(true);

			DST_CKB = findViewById(R.id.dst_CheckBox);
			DST_CKB.setOnCheckedChangeListener(chkListener);

			//call TimeZone Strings.
			String[] TZList = getResources().getStringArray(R.array.timezone);

			//Convert to ArrayList for ListView use.
			ArrayList<String> list = new ArrayList<String>();
			for (String _String : TZList) {
				list.add(_String);
			}

			ValueAdapter adapter = new ValueAdapter(this, R.layout.view_list_item, list);
			_ListView = this.findViewById(R.id.timezoneListView);
			_ListView.setAdapter(adapter);
			_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						//call TimeZone Strings.
						String[] TZList = getResources().getStringArray(R.array.timezone);
						// Taps are ignored when there is no tunnel or the position lies past the
						// array.
						if (MainActivity._Tunnel != null && position < TZList.length) {
							String _timezone = TZList[position];
							ShowTimezoneAlertDialog(position, _timezone);
						}
					} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
				}
			});
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}

	/**
	 * Drops the first four characters, then reads signed hours and minutes around the ':' and
	 * returns total minutes. Any parse or index failure throws to the caller's catch.
	 */
	private int getTotalMinute(String _timezone)
	{
		//parse timezone of :,+,- symbol from string.
		String _timezone_2 = _timezone.substring(4);

		//Check symbol of plus or minus. (+|-)
		if (_timezone_2.indexOf("+") != -1) { //Plus(+)

			// Example: if the text after the first four characters is "+05:30", beginIndex is 1,
			// endIndex is 3, hours are 5, minutes 30, giving 330.
			int beginIndex=_timezone_2.indexOf("+") + 1;
			int endIndex=_timezone_2.indexOf(":");
			int _h_int = Integer.parseInt(_timezone_2.substring(beginIndex, endIndex));
			int _m_int = Integer.parseInt(_timezone_2.substring(endIndex + 1));
			return ((_h_int * 60) + (_m_int));
		}
		else { //minus(-)

			// Any text without '+' is taken as negative; "-03:30" gives -(3*60+30) = -210.
			int beginIndex=_timezone_2.indexOf("-") + 1;
			int endIndex=_timezone_2.indexOf(":");
			int _h_int = Integer.parseInt(_timezone_2.substring(beginIndex, endIndex));
			int _m_int = Integer.parseInt(_timezone_2.substring(endIndex + 1));
			return -((_h_int * 60) + (_m_int));
		}
	}

	private void ShowTimezoneAlertDialog(final int _position, final String _timezone) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetTimezoneActivity.this);

			alertDialog.setTitle(getResources().getString(R.string.basicSetting_timezone));
			alertDialog.setMessage(getResources().getString(R.string.timeZone_Setting) + " : " + _timezone);
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Cleared before sending, so a reply that never sets it reads as
								// failure.
								_SetRespValue = -1;

								//parsing the timezone
								//index of the offset part in the timezone string
								final int PLUS_OR_MINUS = 1;

								// The offset is the second comma-separated field of the entry; an
								// entry without a comma throws here and nothing is sent.
								String _timezone_2 = _timezone.split(",")[PLUS_OR_MINUS];
								//Get TotalMinuteOfTimezone
								int TotalMinuteOfTimeZone = getTotalMinute(_timezone_2);
								//plus or minus.
								int timeSymbol = TotalMinuteOfTimeZone >= 0 ? 0 : 1;
								// The checkbox is read at confirm time, so a toggle made before
								// tapping a row goes out with the new zone.
								int isDSTOn = DST_CKB.isChecked() ? 1 : 0;

								//SendIOCTRL
								if (timeSymbol > 0) { //O:plus, 1:minus.
									// The sign travels separately, so the minutes become a
									// magnitude: -210 turns into 210 with timeSymbol 1.
									TotalMinuteOfTimeZone = -TotalMinuteOfTimeZone;
								}
								// Hours and minutes are split from the magnitude, e.g. 210 gives 3
								// and 30; the tapped row position goes as the zone index.
								final byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetTimeZoneReq.parseContent(timeSymbol, TotalMinuteOfTimeZone / 60, TotalMinuteOfTimeZone % 60, _position, isDSTOn);
								new Tools.SafeThread(SetTimezoneActivity.this, new Object() {}.getClass().getName()) {

									@Override
									public void Processor() {
										// Blocks this worker thread until the device answers the
										// set request.
										byte[] buf = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2114, data, 3000);

										//CommonDefine define the SMsgAVIoctrlSetTimeZoneResp and via parsing the buf of return data.
										new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetTimeZoneResp(buf);
										// The response constructor fills static fields, so the
										// result is read from the class, not the instance.
										_SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetTimeZoneResp.result;
									}

									@Override
									public void PostProcessorUI() {
										try {
											if (_SetRespValue == 0) {
												// On success the zone status held by EventFragment
												// is cleared and then set to the new row.
												EventFragment.ResetTimeZoneStatus();
												EventFragment.SetTimeZoneStatus(_position);
												Toast.makeText(SetTimezoneActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
											} else
												Toast.makeText(SetTimezoneActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();

											Thread.sleep(1);
											// The activity closes after either outcome, so a
											// failed set is not retried here.
											finish();
										} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
									}
								}.start();

							} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
						}
					}
			);

			alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Closes any waiting dialog still open, since no request is sent on cancel.
					Tools.CloseWaitingDialog();
					dialog.dismiss();
				}
			});

			alertDialog.create().show();
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}

	private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			try {
				// Only records the state; nothing is sent until a row is confirmed or the home
				// button is pressed.
				_isDST = DST_CKB.isChecked();

			} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}

		}
	};

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Re-reads the device on every resume, so the highlight and checkbox follow changes
			// made elsewhere.
			RefreshTimeZoneStatus();
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}

	public void RefreshTimeZoneStatus() {

		try {
			// Without a tunnel nothing is read and the previous values stay in place.
			if (MainActivity._Tunnel != null) {
				Tools.ShowWaitingDialog(SetTimezoneActivity.this, "", getString(R.string.loading));
				new Tools.SafeThread(SetTimezoneActivity.this, new Object().getClass().getName()) {

					@Override
					public void Processor() {

						try {
							byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneReq.parseContent(0);
							byte[] buf = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2112, data, 3000);

							//CommonDefine define the SMsgAVIoctrlGetTimeZoneResp and via parsing the buf of return data.
							new CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp(buf);
							// Both flags get the same value, so the home button sees no change
							// until the user toggles the checkbox.
							_isDST = _isDST_Temp = (CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp.dst > 0) ? true : false;
							_CurrentTZ = CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetTimeZoneResp.index;
						} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
					}

					@Override
					public void PostProcessorUI() {

						try {
							// setChecked fires chkListener, which writes the same value back into
							// _isDST.
							DST_CKB.setChecked(_isDST);
							if (_ListView != null) {
								ValueAdapter adapter = ((ValueAdapter) _ListView.getAdapter());
								// Scrolls to the device's zone; notifyDataSetChanged then rebinds
								// rows so getView moves the highlight.
								_ListView.setSelection(_CurrentTZ);
								if (adapter != null) adapter.notifyDataSetChanged();
							}
							Tools.CloseWaitingDialog();
						} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
					}
				}.start();
			}
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}

	//For Toolbar  -----------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			switch (item.getItemId()) {
				case android.R.id.home: {
					// A DST change resends the zone last read (_CurrentTZ) with the new flag; with
					// no change the activity just closes.
					if (_isDST != _isDST_Temp) { //Reset timezone
						_SetRespValue = -1;

						//call TimeZone Strings.
						String[] TZList = getResources().getStringArray(R.array.timezone);

						// _CurrentTZ is used directly as an index; before any successful read it
						// is 0, the first entry.
						String _timezone = TZList[_CurrentTZ];
						//parsing the timezone
						//index of the offset part in the timezone string
						final int PLUS_OR_MINUS = 1;

						String _timezone_2 = _timezone.split(",")[PLUS_OR_MINUS];
						//Get TotalMinuteOfTimezone
						int TotalMinuteOfTimeZone = getTotalMinute(_timezone_2);
						//plus or minus.
						int timeSymbol = TotalMinuteOfTimeZone >= 0 ? 0 : 1;
						int isDSTOn = DST_CKB.isChecked() ? 1 : 0;

						//Send IOCTRL
						if (timeSymbol > 0) { //O:plus, 1:minus.
							TotalMinuteOfTimeZone = -TotalMinuteOfTimeZone;
						}
						// Same encoding as the dialog's OK path, but with the stored index instead
						// of a tapped row.
						final byte[] data = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetTimeZoneReq.parseContent(timeSymbol, TotalMinuteOfTimeZone / 60, TotalMinuteOfTimeZone % 60, _CurrentTZ, isDSTOn);
						new Tools.SafeThread(SetTimezoneActivity.this, new Object() {}.getClass().getName()) {

							@Override
							public void Processor() {
								byte[] buf = MainActivity._Tunnel.SendCommandAndWaitResp(0, 2114, data, 3000);

								//CommonDefine define the SMsgAVIoctrlSetTimeZoneResp and via parsing the buf of return data.
								new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetTimeZoneResp(buf);
								_SetRespValue = CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetTimeZoneResp.result;
							}

							@Override
							public void PostProcessorUI() {
								if (_SetRespValue == 0)
									Toast.makeText(SetTimezoneActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(SetTimezoneActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();

								// Unlike the dialog path, EventFragment's zone status is not
								// touched here.
								finish();
							}
						}.start();
					} else
						finish();
				}
			}
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}

		return super.onOptionsItemSelected(item);
	}
	//For Toolbar  -----------------------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{ //Force to kill the activity when press the back key.
		try {
			// The back key closes the activity without sending a pending DST change.
			finish();
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}

	/**
	 * Draws each time-zone row, marking the row whose position equals _CurrentTZ.
	 */
	private class ValueAdapter extends ArrayAdapter<String> {

		public ValueAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				String item = getItem(position);

				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				// A fresh row is inflated on every call; convertView is not reused.
				View view = inflater.inflate(R.layout.view_list_item, parent, false);

				TextView textView = view.findViewById(R.id.text1);
				textView.setTextSize(16);
				textView.setText(item);
				textView.setTextColor(Color.DKGRAY);
				textView.setBackgroundColor(Color.WHITE);
				// The device's current zone gets black text on light gray; all other rows stay
				// dark gray on white.
				if (_CurrentTZ == position) {
					textView.setTextColor(Color.BLACK);
					textView.setBackgroundColor(Color.LTGRAY);
				}
				return view;
			} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
			// Reached only after an exception, in which case the row has no view.
			return null;
		}
	}
}
