package com.valrolio.rtrivr2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;

import java.util.List;

/**
 * Shows network names with a settings button on each row. How a row looks depends on one status
 * shared by the whole adapter, not on the state of each device.
 */
public class DeviceListAdapter extends BaseAdapter {

    private static int STATUS_OFFLINE = 0;
    private static int STATUS_CONNECTING = 1;
    private static int STATUS_ONLINE = 2;
    private final Context context;
    private Integer status;
    private List<String> items;
    private DeviceSettingsListener listener;

    /**
     * The context must implement DeviceSettingsListener. If it does not, the constructor rethrows
     * ClassCastException with its own message.
     */
    public DeviceListAdapter(Context context) {
        this.context = context;
        status = STATUS_OFFLINE;
        try {
            listener = (DeviceSettingsListener) context;
        }
        catch (ClassCastException exc) {
            throw new ClassCastException(context.toString() + "must implement onDeviceSettings");
        }
    }

    /**
     * Returns -2 when the list or the item is null, and -1 when the item is absent. Callers
     * must check ">= 0" before using the result as an index.
     */
    private int indexOfItem(String item) {
        if (items == null || item == null) {
            return -2;
        }
        for (int i = 0; i < items.size(); i++) {
            if (item.equals(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(String item) {
        int index = indexOfItem(item);
        if (index >= 0) {
            removeItem(index);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return (items == null) ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_device, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.image_connected);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            holder.settingsButton = (ImageView) convertView.findViewById(R.id.button_settings);
            // The item is stored as the settings button tag, and the click listener reads it
            // back at click time.
            String item = items.get(position);
            holder.settingsButton.setTag(item);
            holder.nameView.setText(item);
            holder.settingsButton.setOnClickListener(new SettingsClickListener(holder));

            convertView.setTag(holder);
        } else {
            // A recycled row keeps its holder only when its tagged item matches the item now at
            // this position. Otherwise the holder is rebuilt and relabelled.
            holder = (ViewHolder) convertView.getTag();
            String taggedItem = (String) holder.settingsButton.getTag();
            String item = items.get(position);
            boolean itemChanged = !item.equals(taggedItem);

            if (itemChanged) {
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.image_connected);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
                holder.settingsButton = (ImageView) convertView.findViewById(R.id.button_settings);
                holder.settingsButton.setTag(item);
                holder.nameView.setText(item);
                holder.settingsButton.setOnClickListener(new SettingsClickListener(holder));
                convertView.setTag(holder);
            }
        }
        // status must not be null, because these comparisons unbox it. Offline and connecting look
        // the same. Any other value leaves the recycled row's previous backgrounds and enabled
        // state in place.
        if (status == STATUS_OFFLINE) {
            holder.settingsButton.setEnabled(false);
            holder.settingsButton.setBackgroundResource(R.drawable.gray_settings_button);
            holder.iconView.setBackgroundResource(R.drawable.gray_item_icon);
        }
        else if (status == STATUS_CONNECTING) {
            holder.settingsButton.setEnabled(false);
            holder.settingsButton.setBackgroundResource(R.drawable.gray_settings_button);
            holder.iconView.setBackgroundResource(R.drawable.gray_item_icon);
        }
        else if (status == STATUS_ONLINE) {
            holder.settingsButton.setEnabled(true);
            holder.settingsButton.setBackgroundResource(R.drawable.active_settings_button);
            holder.iconView.setBackgroundResource(R.drawable.green_item_icon);
        }

        return convertView;
    }

    public void setItems(List<String> items) {
        // The previously held list is cleared in place before it is replaced, so any other code
        // holding that list sees it emptied; the same list given again keeps its entries.
        if (this.items != null && this.items != items) {
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void setStatus(Integer status){
        this.status = status;
        notifyDataSetChanged();
    }

    /**
     * Appends an unknown item and overwrites a known one. It does nothing when the item or
     * the list is null (index -2).
     */
    public void addOrUpdateItem(String item) {
        int index = indexOfItem(item);
        if (index == -1) {
            items.add(item);
            notifyDataSetChanged();
        }
        else if (index >= 0){
            items.set(index, item);
            notifyDataSetChanged();
        }
    }

    /**
     * index must be in range for the held list, and the list must not be null.
     */
    public void removeItem(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    public interface DeviceSettingsListener {
        void onSettingsClick(String item);
    }

    // This ViewHolder design pattern prevents using findViewById()
    // repeatedly in the getView() method of the adapter.
    private class ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private ImageView settingsButton;
    }

    private class SettingsClickListener implements View.OnClickListener {

        private ViewHolder holder;
        public SettingsClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.button_settings) {
                String item = (String) holder.settingsButton.getTag();
                listener.onSettingsClick(item);
            }
        }
    }
}
