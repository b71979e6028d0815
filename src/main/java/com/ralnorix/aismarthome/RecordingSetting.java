/*
 * Edits one camera's recording schedule by letting the user pick cameras, weekdays and an hour
 * range, then turning those picks into per-camera, per-day and per-hour flag arrays before
 * closing. Two dialogs, one for cameras and one for weekdays, each rebuild a checkbox list whose
 * checked state lives in a static map on its adapter class. Their OK buttons save the choice into
 * saveCamera or saveWeek. The Add and Delete handlers check these strings and the two time
 * spinners, then decode them into arrays. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordingSetting extends Activity {
	
	/**
	 * Row data for the two dialogs: each map holds a "textName" label and a "checkBoxCam" flag,
	 * and is rebuilt every time its dialog opens.
	 */
	private List<HashMap<String, Object>> list = null;
    private List<HashMap<String, Object>> listWeek = null;
    /**
     * Names of the rows checked so far, added and removed in click order; the camera and week
     * dialogs each reset their list when they open.
     */
    private ArrayList<String> listStr = null;
    private ArrayList<String> listStrWeek = null;
    
	/**
	 * Row labels for the camera dialog; a row's index plus one is the camera number written into
	 * saveCamera.
	 */
	private String[] name = {"Camear 1", "Camear 2", "Camear 3", "Camear 4"};
    /**
     * Sunday comes first so that a row index equals the day digit that the week dialog stores and
     * that Add and Delete decode.
     */
    private String[] nWeek = {"Every Sunday", "Every Monday", "Every Tuesday", "Every Wednesday", "Every Thursday", "Every Friday", "Every Saturday"};
    
    private TextView txtSelectCamera, txtSelectWeek;
    
    private ToggleButton btnMotion;
    private Spinner spinFromTime, spinToTime;
    private Button selectCamera, selectWeek, btnAdd, btnDelete, btnCancel;
    
    private ResultStateReceiver resultStateReceiver;
    private IntentFilter filter;
    
    private DeviceInfo mDevice;
    
    /**
     * saveCamera holds the displayed label such as "1, 3", while saveWeek holds bare day digits
     * such as "15"; an empty string means nothing was chosen yet, and Add and Delete stop with a
     * toast in that case.
     */
    private String saveCamera = "", saveWeek = "";
    
    private SelectCamearAdapter adapter = null;
    private SelectWeekAdapter weekAdapter = null;
    
    /**
     * Opens a dialog listing the cameras with checkboxes; OK turns the checked rows into a label,
     * and Cancel unchecks every row before closing.
     */
    private OnClickListener selectCameraClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			LayoutInflater inflater;
			
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(RecordingSetting.this, R.style.HoloAlertDialog)).create();
			dialog.setTitle(RecordingSetting.this.getText(R.string.dialog_Camera));
			dialog.setIcon(android.R.drawable.ic_menu_more);			
			
			inflater = dialog.getLayoutInflater(); 
			View dialog_view = inflater.inflate(R.layout.select_camera, null);
						
			dialog.setView(dialog_view);
			
			final ListView listSelect = dialog_view.findViewById(R.id.lstSelectCam);
			Button btnOK2 = dialog_view.findViewById(R.id.btnSelectCamOk);
			Button btnCancel2 = dialog_view.findViewById(R.id.btnSelectCamCancel);
			
			// Every row starts unchecked, so reopening the dialog does not show the earlier choice
			// even though saveCamera still holds it.
			list = new ArrayList<HashMap<String, Object>>();			
	        for (int j = 0; j < name.length; j++) {
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            map.put("textName", name[j]);
	            map.put("checkBoxCam", false);
	            list.add(map);
	        }
	        // The constructor calls init(), which replaces the shared static isSelected map with
	        // all-false entries, so this line also clears any earlier selection.
	        adapter = new SelectCamearAdapter(RecordingSetting.this, list,
	                new String[] { "textName", "checkBoxCam" }, new int[] {
	                        R.id.cameraName, R.id.checkBoxCam });
	        listSelect.setAdapter(adapter);
	        listStr = new ArrayList<String>();
	        listSelect.setOnItemClickListener(new OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // The tag is set by the adapter's getView, so a tapped row always carries the
	                // holder made for it.
	                ViewHolder vHollder = (ViewHolder) view.getTag();
	                vHollder.cb.toggle();
	                // The OK handler reads this static map, not the checkbox views, so it must be
	                // updated on every tap.
	                SelectCamearAdapter.isSelected.put(position, vHollder.cb.isChecked());
	                if(vHollder.cb.isChecked()) {
	                	listStr.add(name[position]);
	                } else {
	                	listStr.remove(name[position]);
	                }
	            }
	        });
			
			btnOK2.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					String str = "";
					String number, digits="";
					
					// This builds a string of 1-based camera numbers in row order. For example,
					// with the first and third rows checked, digits = "13" and str = "1, 3". Each
					// number is one character, so this holds only while there are at most nine
					// cameras.
					for(int i=0; i<SelectCamearAdapter.isSelected.size(); i++) {
		        		if(SelectCamearAdapter.isSelected.get(i)) {
		        			number = (i+1) + "";
		        			digits = digits + number;
		        		}
		        	}
					
		        	// Joins the digits with ", " and omits the separator after the last one, e.g.
		        	// "13" becomes "1, 3" and a single "2" stays "2".
		        	for(int i=0; i<digits.length(); i++) {
		        		if(i == digits.length()-1) {
		        			str += digits.substring(i, i+1);
		        		} else {
		        			str += digits.substring(i, i+1) + ", ";
		        		}
		        	}
					
		        	txtSelectCamera.setText(str);
		        	// The label itself is saved; Add and Delete later strip the commas and spaces
		        	// to get the digits back.
		        	saveCamera = str;
					dialog.dismiss();
				}
			});
			
			btnCancel2.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Unchecks every checked row in the shared map and drops its name from
					// listStr, then redraws the list.
					for(int i=0; i<list.size(); i++) {
						if(SelectCamearAdapter.isSelected.get(i)) {
							SelectCamearAdapter.isSelected.put(i, false);
							listStr.remove(name[i]);
						}
					}
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});			
			
			dialog.show();
		}
	};
	
	/**
	 * Same flow as the camera dialog, reusing its layout and row ids, but with seven weekday rows
	 * and a week adapter with its own static map.
	 */
	private OnClickListener selectWeekClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			LayoutInflater inflater;
			
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(RecordingSetting.this, R.style.HoloAlertDialog)).create();
			dialog.setTitle(RecordingSetting.this.getText(R.string.txtRepeat));
			dialog.setIcon(android.R.drawable.ic_menu_more);			
			
			inflater = dialog.getLayoutInflater(); 
			View dialog_view = inflater.inflate(R.layout.select_camera, null);
						
			dialog.setView(dialog_view);
			
			final ListView listSelect = dialog_view.findViewById(R.id.lstSelectCam);
			Button btnOK2 = dialog_view.findViewById(R.id.btnSelectCamOk);
			Button btnCancel2 = dialog_view.findViewById(R.id.btnSelectCamCancel);
			
			listWeek = new ArrayList<HashMap<String, Object>>();			
	        for (int j = 0; j < nWeek.length; j++) {
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            map.put("textName", nWeek[j]);
	            map.put("checkBoxCam", false);
	            listWeek.add(map);
	        }
	        weekAdapter = new SelectWeekAdapter(RecordingSetting.this, listWeek,
	                new String[] { "textName", "checkBoxCam" }, new int[] {
	                        R.id.cameraName, R.id.checkBoxCam });
	        listSelect.setAdapter(weekAdapter);
	        listStrWeek = new ArrayList<String>();	        
	        listSelect.setOnItemClickListener(new OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                ViewHolder vHollder = (ViewHolder) view.getTag();
	                vHollder.cb.toggle();
	                SelectWeekAdapter.isSelected.put(position, vHollder.cb.isChecked());
	                if(vHollder.cb.isChecked()) {
	                	listStrWeek.add(nWeek[position]);
	                } else {
	                	listStrWeek.remove(nWeek[position]);
	                }
	            }
	        });
	        
			btnOK2.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					String str = "";	            
		        	String number, digits="";
		        	// Unlike the camera dialog, the indices here are 0-based, with Sunday = 0,
		        	// matching the order of nWeek and aDayOfWeek. For example, checking Monday and
		        	// Friday gives digits = "15" and the label "Mon, Fri".
		        	for(int i=0; i<SelectWeekAdapter.isSelected.size(); i++) {
		        		if(SelectWeekAdapter.isSelected.get(i)) {
		        			// The digit is i itself, so Sunday is stored as 0 and Saturday as 6.
		        			number = i + "";
		        			digits = digits + number;
		        		}
		        	}
		        	String aDayOfWeek[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		        	for(int i=0; i<digits.length(); i++) {
		        		if(i == digits.length()-1) {
		        			// Each digit is turned back into an index into aDayOfWeek to build the
		        			// short-name label.
		        			str+= aDayOfWeek[Integer.valueOf(digits.substring(i, i+1)).intValue()];
		        		} else {
		        			str+= aDayOfWeek[Integer.valueOf(digits.substring(i, i+1)).intValue()] + ", ";
		        		}
		        	}
		        	
		        	txtSelectWeek.setText(str);
		        	// Unlike saveCamera, the digits are stored rather than the label, so Add and
		        	// Delete can read them directly.
		        	saveWeek = digits;
					dialog.dismiss();
				}
			});
			
			btnCancel2.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					for(int i=0; i<listWeek.size(); i++) {
						if(SelectWeekAdapter.isSelected.get(i)) {
							SelectWeekAdapter.isSelected.put(i, false);
							listStrWeek.remove(nWeek[i]);
						}
					}
					weekAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});			
			
			dialog.show();
		}
	};
	
	/**
	 * Validates the choices, then builds flag arrays with a 1 for each chosen camera (4), day (7)
	 * and hour (24) before closing the screen.
	 */
	private OnClickListener btnAddOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			int cameras[] = new int[4];
			int days[] = new int[7];
			int hours[] = new int[24];
			
			// Only the spinner positions are used, not the texts of the time items.
			int selectTimeStart = spinFromTime.getSelectedItemPosition();
			int selectTimeEnd = spinToTime.getSelectedItemPosition();
			btnMotion.isChecked();

			if (saveCamera.length() == 0) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_no_select_camera), Toast.LENGTH_SHORT).show();
				return;
			}
			if (saveWeek.length() == 0) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_no_select_week), Toast.LENGTH_SHORT).show();
				return;
			}
			// A to-position one above the from-position counts as equal times, and a lower one as
			// an end before the start. For example, from 3 and to 4 shows the "same" toast, from 3
			// and to 2 shows the "earlier" toast, and from 3 and to 6 passes.
			if ((selectTimeStart+1) == selectTimeEnd) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_error_starttime_endtime_same), Toast.LENGTH_SHORT).show();
				return;
			} else if ((selectTimeStart+1) > selectTimeEnd) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_error_starttime_endtime_earlier), Toast.LENGTH_SHORT).show();
				return;
			}  else {
				// Marks hours from the start position through the end position inclusive, e.g.
				// from 3 and to 6 sets hours[3] to hours[6].
				for (int i = 0; i < hours.length; i++) {
					if (i >= selectTimeStart && i < (selectTimeEnd+1)) {
						hours[i] = 1;
					}
				}
			}
			
			if(saveCamera.length() > 0) {
				// Strips the separators, e.g. "1, 3" becomes "13"; each digit minus one is a
				// camera index, so cameras[0] and cameras[2] become 1.
				String substrNum = saveCamera.replaceAll(",", "");
				substrNum = substrNum.replaceAll("\\s", "");

				for(int i=0; i<substrNum.length(); i++) {
					for(int j=0; j<4; j++) {
						if((Integer.valueOf(substrNum.substring(i, i+1)).intValue()-1) == j) {
							cameras[j] = 1;
						}
					}
				}
			}
			
			if(saveWeek.length() > 0) {
				// Each digit of saveWeek is a day index, e.g. "15" sets days[1] and days[5].
				for(int i=0; i<saveWeek.length(); i++) {
					for(int j=0; j<7; j++) {
						if(Integer.valueOf(saveWeek.substring(i, i+1)).intValue() == j) {
							days[j] = 1;
						}
					}
				}
			}
			
			// Every path that passes the checks ends by closing the activity.
			finish();
		}
	};
	
	/**
	 * Applies the same checks and the same decoding into camera, day and hour arrays as the Add
	 * handler, then closes the screen.
	 */
	private OnClickListener btnDeleteOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			int cameras[] = new int[4];
			int days[] = new int[7];
			int hours[] = new int[24];
			
			int selectTimeStart = spinFromTime.getSelectedItemPosition();
			int selectTimeEnd = spinToTime.getSelectedItemPosition();

			if (saveCamera.length() == 0) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_no_select_camera), Toast.LENGTH_SHORT).show();
				return;
			}
			if (saveWeek.length() == 0) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_no_select_week), Toast.LENGTH_SHORT).show();
				return;
			}
			if ((selectTimeStart+1) == selectTimeEnd) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_error_starttime_endtime_same), Toast.LENGTH_SHORT).show();
				return;
			} else if ((selectTimeStart+1) > selectTimeEnd) {
				Toast.makeText(RecordingSetting.this, RecordingSetting.this.getText(R.string.tips_error_starttime_endtime_earlier), Toast.LENGTH_SHORT).show();
				return;
			}  else {
				for (int i = 0; i < hours.length; i++) {
					if (i >= selectTimeStart && i < (selectTimeEnd+1)) {
						hours[i] = 1;
					}
				}
			}
			
			if(saveCamera.length() > 0) {
				String substrNum = saveCamera.replaceAll(",", "");
				substrNum = substrNum.replaceAll("\\s", "");
				
				for(int i=0; i<substrNum.length(); i++) {
					for(int j=0; j<4; j++) {
						if((Integer.valueOf(substrNum.substring(i, i+1)).intValue()-1) == j) {
							cameras[j] = 1;
						}
					}
				}
			}
			
			if(saveWeek.length() > 0) {
				for(int i=0; i<saveWeek.length(); i++) {
					for(int j=0; j<7; j++) {
						if(Integer.valueOf(saveWeek.substring(i, i+1)).intValue() == j) {
							days[j] = 1;
						}
					}
				}
			}
			
			finish();
		}
	};
	
	private OnClickListener btnCancelOnClickListener = new OnClickListener() {
		public void onClick(View arg0) {
			finish();
		}
	};

	/**
	 * Builds the screen, binds each button to its handler and fills both time spinners. The
	 * launching intent must carry extras, because getExtras() is read here with no null check.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(RecordingSetting.this.getText(R.string.dialog_Recording_schedule_Setting));
		
		setContentView(R.layout.recording_setting);
		
		// The receiver listens for broadcasts whose action is this class's name; onDestroy
		// unregisters it, so the two calls must stay paired.
		filter = new IntentFilter();
		filter.addAction(RecordingSetting.class.getName());
		resultStateReceiver = new ResultStateReceiver();
		registerReceiver(resultStateReceiver, filter);
		
		Bundle bundle = this.getIntent().getExtras();
		String sUID = bundle.getString("dev_uid");
		int nChannel = bundle.getInt("camera_channel");
		// The device entry is found by the uid and channel passed in by the caller.
		mDevice = DatabaseManager.Get(sUID, nChannel);
		
		this.spinFromTime = findViewById(R.id.SpinFromTime);
		this.spinToTime = findViewById(R.id.SpinEndTime);
		
		this.selectCamera = findViewById(R.id.btnSelectCamera);
		this.selectCamera.setOnClickListener(selectCameraClickListener);
		
		this.selectWeek = findViewById(R.id.btnSelectWeek);
		this.selectWeek.setOnClickListener(selectWeekClickListener);
		
		this.txtSelectCamera = findViewById(R.id.txtSelectCamera);
		this.txtSelectWeek = findViewById(R.id.txtSelectWeek);
		
		this.btnAdd = findViewById(R.id.btnAdd);
		this.btnAdd.setOnClickListener(btnAddOnClickListener);
		
		this.btnDelete = findViewById(R.id.btnDelete);
		this.btnDelete.setOnClickListener(btnDeleteOnClickListener);
		
		this.btnCancel = findViewById(R.id.btnCancel);
		this.btnCancel.setOnClickListener(btnCancelOnClickListener);
		
		// Button text is shrunk to size 11 only for these exact language-country pairs; another
		// region such as "de-AT" keeps the default size.
		if(getLocaleLanguage().equals("de-DE") || getLocaleLanguage().equals("es-ES") || getLocaleLanguage().equals("fr-FR") || getLocaleLanguage().equals("it-IT") || getLocaleLanguage().equals("ja-JP")) {
			this.btnAdd.setTextSize(11);
			this.btnDelete.setTextSize(11);
			this.btnCancel.setTextSize(11);
		}
		
		this.btnMotion = findViewById(R.id.btnMotion);
		
		// Both spinners start at position 0; with from 0 and to 0, Add and Delete report an end
		// time earlier than the start until the to-spinner is moved.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.start_time, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinFromTime.setAdapter(adapter);
		this.spinFromTime.setSelection(0);
		this.spinFromTime.setEnabled(true);
		
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.to_time, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinToTime.setAdapter(adapter2);
		this.spinToTime.setSelection(0);
		this.spinToTime.setEnabled(true);
		
        // Keeps the soft keyboard hidden whenever this window is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Removes the receiver registered in onCreate.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(resultStateReceiver);
	}
	
	/**
	 * Builds a "language-COUNTRY" tag from the default locale, e.g. German in Germany gives
	 * "de-DE", for the button size check in onCreate.
	 */
	public String getLocaleLanguage() {		
		Locale locale = Locale.getDefault();
		return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
	}
	
	/**
	 * Feeds the camera dialog's list: it inflates camera_list rows and shows each row's "textName"
	 * label, and takes the checked state from the static isSelected map.
	 */
	public static class SelectCamearAdapter extends BaseAdapter {
		/**
		 * Static, so the activity's dialog handlers can read and write it without holding the
		 * adapter; each new adapter replaces it through init().
		 */
		public static HashMap<Integer, Boolean> isSelected;
		private LayoutInflater mInflater = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		private Context context = null;
		private List<HashMap<String, Object>> list = null;
		
		public SelectCamearAdapter(Context context, 
					List<HashMap<String, Object>> list, 
					String[] from, 
					int[] to) {
			this.context = context;
			this.list = list;
			keyString = new String[from.length];
			idValue = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, idValue, 0, to.length);
			mInflater = LayoutInflater.from(context);
			init();
		}
		
		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Creates a fresh holder on each call and re-finds the row's views even for a recycled
		 * row, then stores it as the tag that the item click handler reads.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {			
				convertView = mInflater.inflate(R.layout.camera_list, null);
			}
			holder.tv = convertView.findViewById(R.id.cameraName);
			holder.cb = convertView.findViewById(R.id.checkBoxCam);
			
			convertView.setTag(holder);
			
			HashMap<String, Object> map = list.get(position);
			if (map != null) {
				itemString = (String) map.get(keyString[0]);
				holder.tv.setText(itemString);
			}
			// Unboxing the map value needs an entry for every position; init() puts one for each
			// row of the list.
			holder.cb.setChecked(isSelected.get(position));
			return convertView;
		}
		
		/**
		 * Fills the map with false for each index from 0 to the list size minus one, so every row
		 * starts unchecked.
		 */
		public void init() {
			isSelected = new HashMap<Integer, Boolean>();		
			for(int i=0; i<list.size(); i++) {			
				isSelected.put(i, false);
			}
		}
	}
	
	/**
	 * Same as SelectCamearAdapter, but it keeps its own static isSelected map, so the week and
	 * camera selections do not overwrite each other.
	 */
	public static class SelectWeekAdapter extends BaseAdapter {
		public static HashMap<Integer, Boolean> isSelected;
		private LayoutInflater mInflater = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		private Context context = null;
		private List<HashMap<String, Object>> list = null;
		
		public SelectWeekAdapter(Context context, 
					List<HashMap<String, Object>> list, 
					String[] from, 
					int[] to) {
			this.context = context;
			this.list = list;
			keyString = new String[from.length];
			idValue = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, idValue, 0, to.length);
			mInflater = LayoutInflater.from(context);
			init();
		}
		
		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {			
				convertView = mInflater.inflate(R.layout.camera_list, null);
			}
			holder.tv = convertView.findViewById(R.id.cameraName);
			holder.cb = convertView.findViewById(R.id.checkBoxCam);
			
			convertView.setTag(holder);
			
			HashMap<String, Object> map = list.get(position);
			if (map != null) {
				itemString = (String) map.get(keyString[0]);
				holder.tv.setText(itemString);
			}
			// As in the camera adapter, init() must have filled an entry for this position before
			// the value is unboxed.
			holder.cb.setChecked(isSelected.get(position));
			return convertView;
		}
		
		public void init() {
			isSelected = new HashMap<Integer, Boolean>();		
			for(int i=0; i<list.size(); i++) {			
				isSelected.put(i, false);
			}
		}
	}
	
	/**
	 * Receives the broadcasts registered in onCreate; onReceive does nothing with them.
	 */
	private class ResultStateReceiver extends BroadcastReceiver {		
		public void onReceive(Context context, Intent intent) {	
			
		}
	}
}
