/*
 * Shows one row per BleConnStateData device, with a name and an icon that reflect connection state
 * and selection. Taps on the row, name, icon or delete button go to a DeviceListAdapterListener.
 * The selected row is kept as a position in selectedPosition, which starts at -1 for none;
 * setSelectedPosition, clearSelectionAt and removeItem move it and call notifyDataSetChanged. Rows
 * whose alarm flag is positive run a shared blinking animation on their icon. setDevices must run
 * before the list is shown, since getCount reads devices without a null check, and setListener
 * must run before any click or clearSelectionAt on the selected row.
 */
package com.valrolio.rtrivr2.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.domain.BleConnStateData;

import java.util.List;

public class DeviceSettingsAdapter extends BaseAdapter {
    /**
     * Guards only the assignment in setDevices; the other members read devices without taking it.
     */
    private final Object lock = new Object();
    private final Activity activity;

    private List<BleConnStateData> devices;
    /**
     * One Animation instance is shared by every alarmed row's icon.
     */
    private Animation blinkAnimation;
    private DeviceListAdapterListener listener;
    private int selectedPosition;

    public DeviceSettingsAdapter(Activity activity) {
        this.activity = activity;
        // Fades from opaque to transparent in 500 ms and then reverses, repeating forever, so one
        // full blink takes 1000 ms.
        this.blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.blinkAnimation.setDuration(500);
        this.blinkAnimation.setInterpolator(new LinearInterpolator());
        this.blinkAnimation.setRepeatCount(Animation.INFINITE);
        this.blinkAnimation.setRepeatMode(Animation.REVERSE);

        // -1 matches no position, so at first no row is drawn as selected.
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewHolder holder;

        BleConnStateData currentData = devices.get(position);

        // A new row inflates the layout and caches its four views; a recycled row takes its holder
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_main_screen_device_list_row, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_device_icon);

            holder.deleteButton = (TextView) convertView.findViewById(R.id.delete_button);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.name.setTag(currentData.getAddress());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are replaced on every bind, new or recycled, so each click reports the
        // position this call is drawing.
        holder.name.setOnClickListener(new ItemClickListener(convertView, holder, position));
        holder.icon.setOnClickListener(new ItemClickListener(convertView, holder, position));
        holder.deleteButton.setOnClickListener(new ItemClickListener(convertView, holder, position));
        holder.container.setOnClickListener(new ItemClickListener(convertView, holder, position));

        holder.name.setText(currentData.getName());

        // Starting or clearing the animation on every bind stops a recycled icon from blinking for
        // a row without an alarm.
        if (currentData.getAlarmFlag() > 0) {
            holder.icon.startAnimation(blinkAnimation);
        } else {
            holder.icon.clearAnimation();
        }

        // The selected row gets the selected icon and an orange name (RGB 254, 95, 1); every other
        // row gets the normal icon and white text.
        if (position == selectedPosition) { // selected
            holder.icon.setImageResource(selectedIcon(currentData));
            holder.name.setTextColor(Color.rgb(254,95,1));
        } else { // idle
            holder.icon.setImageResource(normalIcon(currentData));
            holder.name.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    /**
     * Takes a raw List and stores it unchecked as the device list; the list object itself is kept,
     * so later changes to it appear after the next notify.
     */
    public void setDevices(List devices) {
        synchronized (lock) {
            this.devices = devices;
        }

        // The notify happens after the lock is released, so observer callbacks never run while it
        // is held.
        notifyDataSetChanged();
    }

    /**
     * No range check: an index past the end simply matches no row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Returns true only when position is the selected one. The selection then moves to 0, and the
     * listener gets onRowSelected(0, address of row 0) if devices remain, or
     * onSelectionChanged(-1) if none. With an empty list, selectedPosition is still left at 0,
     * which matches no row.
     */
    public boolean clearSelectionAt(int position) {
        if (selectedPosition == position) {
            this.selectedPosition = 0;

            if (devices.size() > 0) {
                listener.onRowSelected(0, devices.get(0).getAddress());
            } else {
                listener.onSelectionChanged(-1);
            }
            notifyDataSetChanged();

            return true;
        }
        return false;
    }

    /**
     * Removes the row at position. A selection on that row moves as clearSelectionAt says, and a
     * selection below it moves up with its row.
     */
    public void removeItem(int position) {
        // Removing first matters, because clearSelectionAt checks the shortened list. With rows A,
        // B, C and C selected at 2, removing row 0 leaves B, C with the selection at 1, still on
        // C. Removing row 2 instead moves the selection to 0 (A) and reports onRowSelected.
        devices.remove(position);
        if (!clearSelectionAt(position) && selectedPosition > position) {
            selectedPosition--;
        }
        // This also redraws when the selection only shifted up, a case where clearSelectionAt did
        // not notify.
        notifyDataSetChanged();
    }

    /**
     * Both icon helpers map only getConnState() == 4 to a connected drawable; every other value
     * shares the disconnected one.
     */
    private int selectedIcon(BleConnStateData data) {
        if (data.getConnState() == 4) { // connected
            return R.drawable.device_list_connected_selected;
        } else {// connecting or disconnected
            return R.drawable.device_list_disconneted_selected;
        }
    }

    private int normalIcon(BleConnStateData data) {
        if (data.getConnState() == 4) { // connected
            return R.drawable.device_list_connected;
        } else { // connecting or disconnected
            return R.drawable.device_list_disconnect_normal;
        }
    }

    public void setListener(DeviceListAdapterListener listener) {
        this.listener = listener;
    }

    private class ViewHolder {
        private RelativeLayout container;
        private ImageView icon;
        private TextView name;
        private TextView deleteButton;
    }

    /**
     * Captures the row and the position it was bound for, so the new listener on a recycled row
     * reports the new position.
     */
    private class ItemClickListener implements View.OnClickListener {
        private int position;
        private View row;

        public ItemClickListener(View row, ViewHolder holder, int position) {
            this.row = row;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Each handled click closes the row's swipe menu before notifying the listener, so the
            // row's root view must be a SwipeMenuLayout for the cast to work.
            switch (v.getId()) {
                case R.id.container:
                case R.id.tv_device_name:
                case R.id.iv_device_icon:
                    ((SwipeMenuLayout)this.row).quickClose();
                    // The device is looked up again at click time, so the address is whatever
                    // devices holds at this position now.
                    listener.onItemClick(position, devices.get(position).getAddress());
                    break;
                case R.id.delete_button:
                    ((SwipeMenuLayout)this.row).quickClose();
                    listener.onDeleteClick(position, devices.get(position).getAddress());
                    break;
            }
        }
    }

    /**
     * onItemClick and onDeleteClick come from taps; onRowSelected and onSelectionChanged come only
     * from clearSelectionAt.
     */
    public interface DeviceListAdapterListener {
        public void onSelectionChanged(int position);
        public void onItemClick(int position, String address);
        public void onDeleteClick(int position, String address);
        public void onRowSelected(int position, String address);
    }
}
