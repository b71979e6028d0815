/*
 * Shows the video quality choices for a device channel and sets the one the user taps, using
 * MainActivity._Tunnel on worker threads. The channel spinner is hidden, so the channel is its
 * selected position, 0 by default. On resume or a channel change, RefreshVideoQualityStatus reads
 * the channel's quality into _CurrentChVideoQuality, which VideoQualityAdapter highlights. A tap
 * sends row position plus one for that channel, shows the result and finishes the activity.
 */
package com.ralnorix.aismarthome;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mars.cloud.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class SetVideoQualityActivity extends AppCompatActivity {
	
	private ListView videoQualityListView =null;
	private Spinner channelSpinner =null;
	/**
	 * Row index of the channel's current quality; -1 means none was read.
	 */
	private int _CurrentChVideoQuality =-1;
	/**
	 * Only 0 from SetStreamCtrl counts as success.
	 */
	private int _SetRespValue =-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_set_video_quality);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			Toolbar toolbar = this.findViewById(R.id.videoQualityToolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setTitle(getString(R.string.basicSetting_videoQuality));
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			//Channel selection --- --- ---
			String [] _channelsNO={"1","2","3","4"};
			ArrayAdapter<String> _adapter = new ArrayAdapter<String >(SetVideoQualityActivity.this, R.layout.view_list_item, _channelsNO);
			channelSpinner = findViewById(R.id.channelSpinner);
			// Hidden, so the user never switches channels; the fixed list maps positions 0 to 3 to
			// channels 1 to 4.
			channelSpinner.setVisibility(View.GONE);
			channelSpinner.setAdapter(_adapter);

			channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					try {
						// The list is only enabled while the selected channel's connection is up.
						boolean DevicesAreConnected = (MainActivity._Tunnel != null) ? MainActivity._Tunnel.IsConnected(position) : false;
						if(videoQualityListView!=null) videoQualityListView.setEnabled(DevicesAreConnected);
						RefreshVideoQualityStatus(position);

					} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
				}

				public void onNothingSelected(AdapterView<?> parent) {
					if(videoQualityListView!=null) videoQualityListView.setEnabled(false);
				}
			});

			ArrayList<String> list = new ArrayList<String>();
			Collections.addAll(list, getResources().getStringArray(R.array.video_quality));
			VideoQualityAdapter adapter = new VideoQualityAdapter(this, R.layout.view_list_item, list);
			videoQualityListView = this.findViewById(R.id.videoQualityListView);
			videoQualityListView.setAdapter(adapter);
			videoQualityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					try {
						_SetRespValue = -1;
						Tools.Log_2.Print(2, Tools.GetFunctionName(new Object() {}.getClass()) + " : " + position);
						Tools.ShowWaitingDialog(SetVideoQualityActivity.this, "", getString(R.string.set_loading));
						new Tools.SafeThread(SetVideoQualityActivity.this, new Object() {}.getClass().getName()) {
							@Override
							public void Processor() {
								if (MainActivity._Tunnel != null) {
									// Rows are zero-based but the device value is one-based: row 0
									// sends 1, row 2 sends 3.
									_SetRespValue = MainActivity._Tunnel.SetStreamCtrl(channelSpinner.getSelectedItemPosition(), (byte) (position + 1), 3000);
								}
							}

							@Override
							public void PostProcessorUI() {
								Tools.CloseWaitingDialog();
								if (_SetRespValue == 0) {
									_SetRespValue = -1;
									Toast.makeText(SetVideoQualityActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(SetVideoQualityActivity.this, getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
								}
								// Closes after success or failure alike.
								finish();
							}
						}.start();

					} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
				}
			});
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}

	@Override
    public void onResume() { try { super.onResume(); 
		// getSelectedItemPosition can return -1 when nothing is selected;
		// RefreshVideoQualityStatus then skips the read.
		RefreshVideoQualityStatus((channelSpinner!=null) ? channelSpinner.getSelectedItemPosition() : 0);
    } catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}}

	private void RefreshVideoQualityStatus(final int _channelNo){
		try{
			new Tools.SafeThread(SetVideoQualityActivity.this, new Object() {}.getClass().getName()) {
				@Override
				public void Processor() {
					// Cleared first, so a skipped or missing read leaves no stale value from
					// another channel.
					_CurrentChVideoQuality =-1;
					if(_channelNo>=0){
						// Undoes the +1 used when setting. A device value of 3 maps to row 2. This call
						// runs on this worker, started from onResume or spinner selection.
						if(MainActivity._Tunnel!=null) _CurrentChVideoQuality = MainActivity._Tunnel.GetStreamCtrl(_channelNo, 3000) - 1;
					}
				}

				@Override
				public void PostProcessorUI() {
					// Rebinds the rows so getView applies the new highlight.
					if(videoQualityListView!=null) ((VideoQualityAdapter) videoQualityListView.getAdapter()).notifyDataSetChanged();
					// Closes the waiting dialog whether or not this refresh opened it.
					Tools.CloseWaitingDialog();
				}
			}.start();
		}
		catch(Exception e){ Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
	}
	
	//For Toolbar  -----------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				// The break stops the switch; super is still called afterwards.
				finish();
			break;
			}
		} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
		return super.onOptionsItemSelected(item);
	}
	//For Toolbar  -----------------------------------------------------------------------------------------
	
	private class VideoQualityAdapter extends ArrayAdapter<String> {

		public VideoQualityAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				String item = getItem(position);
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View view = inflater.inflate(R.layout.view_list_item, parent, false);

				TextView textView = view.findViewById(R.id.text1);
				// A missing read (-1) is clamped to 0, so the first row is highlighted and the
				// field itself is overwritten.
				if(_CurrentChVideoQuality <0) _CurrentChVideoQuality=0;

				textView.setText(item);
				// Only the current quality is drawn black; the others are light gray.
				textView.setTextColor((position == _CurrentChVideoQuality) ? Color.BLACK: Color.LTGRAY);
				return view;
			} catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
			return null;
		}
	}
}
