/*
 * Binds one list row per stored device, reading the count and the rows from DatabaseManager on
 * every call rather than keeping a copy. getView inflates a row and its ViewHolder once and
 * attaches the listeners once. On each bind it stores the current DeviceInfo in the buttons' tags,
 * so the listeners read the device at click time. Each bind also asks CameraSet and MainActivity
 * for the device's connection status, writes it into DeviceInfo.Status and colours the name by it.
 * Pressing another row's button makes that device current on a background thread and closes the
 * parent activity.
 */
package com.ralnorix.aismarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mars.cloud.P2PTunnel;
import com.mars.cloud.Tools;
import com.mars.partial.CameraSet;
import com.mars.partial.DatabaseManager;
import com.mars.partial.DeviceInfo;

public class DeviceListAdapter extends BaseAdapter
{

    /**
     * Host activity, used to inflate rows, read strings, start the edit page and finish on
     * selection.
     */
    private Activity _Parent = null;
    private LayoutInflater _Inflater = null;
    /**
     * True only while getView runs; the finally block resets it on every exit, whether a return or
     * an exception.
     */
    private boolean _IsUpdating = false;
    public DeviceListAdapter(Activity Parent)
    {
        super();

        try
        {
            _Parent = Parent;
            _Inflater = LayoutInflater.from(_Parent);
            _IsUpdating = false;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public int getCount()
    {
        try
        {
            // No cache is kept, so the count can change between calls, and getView guards against
            // that.
            return DatabaseManager.DataCount();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return 0;
        }
    }

    @Override
    public Object getItem(int position)
    {
        try
        {
            return DatabaseManager.Get(position);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they shift when a device is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        try
        {
            _IsUpdating = true;
            // Covers the stored list shrinking between getCount and getView: a recycled row is
            // given back as it is, else an empty row is inflated below, since the list view cannot
            // take null.
            if (position >= this.getCount() && view != null) return view;

            ViewHolder holder = null;
            // Only a fresh row gets a holder and listeners; a recycled row keeps the ones set when
            // it was first inflated.
            if (view == null)
            {
                view = _Inflater.inflate(R.layout.view_device_list_item, null);
                holder = new ViewHolder();

                holder.txtName = view.findViewById(R.id.deviceName);
                holder.txtUID = view.findViewById(R.id.deviceUid);
                holder.btnConnect = view.findViewById(R.id.connectButton);
                holder.btnInfo = view.findViewById(R.id.imageButton);
                // Saves the button's original text colours so an unselected row can restore them
                // after selected styling.
                holder.btnTextColors = holder.btnConnect.getTextColors();

                // Opens the edit page for the device bound to this row
                final View.OnClickListener DeviceClickEvent = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // For the row view the tag is the ViewHolder, and the device comes
                            // from btnInfo's tag, which is rewritten on every bind.
                            ViewHolder holder = (ViewHolder) v.getTag();
                            DeviceInfo device = (DeviceInfo) holder.btnInfo.getTag();
                            if (device != null)
                            {
                                // The edit page reads this static UID in its onCreate, so it must
                                // be set before the page is started.
                                EditDeviceActivity.UID = device.UID;
                                _Parent.startActivity(new Intent(_Parent, EditDeviceActivity.class));
                            }

                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }
                };

                // An invisible view takes no clicks, so the row click is the way into the edit
                // page.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.btnInfo.setOnClickListener(DeviceClickEvent);
                holder.btnConnect.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The tag holds the device bound at the last getView for this row.
                            final DeviceInfo device = (DeviceInfo) v.getTag();
                            if (device != null)
                            {
                                Button btnSelect = (Button) v;
                                // Gives immediate feedback, an orange multiply tint and grey text,
                                // before the selection work starts.
                                btnSelect.getBackground().setColorFilter(Color.rgb(0xFF, 0x7F, 0x2D), PorterDuff.Mode.MULTIPLY);
                                btnSelect.setTextColor(0xFFCCCCCC);
                                btnSelect.invalidate();

                                // SetCurrentDevice runs off the UI thread, and the parent is
                                // finished right away without waiting for it.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            DeviceInfo device = (DeviceInfo) v.getTag();
                                            // Resets rxVersion to empty before the device switch.
                                            MainActivity._this.rxVersion = "";
                                            MainActivity.SetCurrentDevice(device);
                                        }
                                        catch (Exception ex)
                                        {
                                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                                        }
                                    }
                                }).start();

                                _Parent.finish();
                            }
                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }
                });
                view.setOnClickListener(DeviceClickEvent);
                view.setTag(holder);

            }
            // Re-read by position on each bind; a recycled view's old device is replaced through
            // the tags set below.
            DeviceInfo device = DatabaseManager.Get(position);
            holder = (ViewHolder) view.getTag();

            if (device != null && holder != null)
            {

                // Selection compares UIDs, so the current device need not be the same object as
                // this row's.
                boolean isSelectedDevice = (MainActivity._Device != null && device.UID.equals(MainActivity._Device.UID));
                P2PTunnel tunnel = CameraSet.GetTunnel(device.UID);
                // The status comes from the device's tunnel and channel and is written back into
                // device.Status. A row then reads, for example, "Porch / " followed by that status
                // text.
                String status = MainActivity.GetConnectStatus(tunnel, device.ChannelIndex);
                device.Status = status;
                holder.txtName.setText(device.NickName+" / "+ status);

                // Only an exact match with the connected string gives black text; every other
                // status shows red.
                if (device.Status.equals(MainActivity._this.getString(R.string.connstus_connected)))
                {
                    holder.txtName.setTextColor(Color.BLACK);
                }
                else
                {
                    holder.txtName.setTextColor(Color.RED);
                }
                holder.txtUID.setText(device.UID);

                holder.btnConnect.setText(isSelectedDevice ? _Parent.getString(R.string.txtSelected) : _Parent.getString(R.string.txtSelect));
                if(isSelectedDevice)
                {
                    holder.btnConnect.getBackground().setColorFilter(Color.rgb(0x20, 0x99, 0x49), PorterDuff.Mode.MULTIPLY);
                    holder.btnConnect.setTextColor(0xFFFFFFFF);
                }
                else
                {
                    // A recycled row may carry the selected look; it goes back to the button's own.
                    holder.btnConnect.getBackground().clearColorFilter();
                    holder.btnConnect.setTextColor(holder.btnTextColors);
                }
                // The selected row's button is disabled, so its click handler never runs for the
                // current device.
                holder.btnConnect.setEnabled(!isSelectedDevice);
                // Tags are rewritten on every bind so that a recycled row's listeners act on this
                // position's device.
                holder.btnConnect.setTag(device);
                holder.btnInfo.setTag(device);
                return view;
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return view;
        }
        finally
        {
            _IsUpdating = false;
        }
        // Reached when either the device or the holder is null: the row as it is, since the list
        // view cannot take null.
        return view;
    }

    @Override
    public void notifyDataSetChanged()
    {
        try
        {
            // Wrapped so that an exception raised while notifying observers is logged rather than
            // thrown to the caller.
            super.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Per-row view cache kept in the row view's tag; btnTextColors holds the connect button's
     * default colours.
     */
    public final class ViewHolder
    {
        public TextView txtName = null;
        public TextView txtUID = null;
        public Button btnConnect = null;
        public ImageButton btnInfo = null;
        public ColorStateList btnTextColors = null;
        public boolean Selected = false;

    }
}
