/*
 * Backs a list view of reminder beans, matching rows to reminders by the id string from
 * getIdTimeStamp. getView builds or reuses a row holder, tags the title with the id, and wires
 * click and toggle listeners. Those listeners read the tag when their event fires and forward
 * select, delete or toggle events to the listener given to setListener. saveReminder,
 * removeReminder and findReminder search the same list the constructor received, and each change
 * calls notifyDataSetChanged so the list redraws.
 */
package com.valrolio.rtrivr2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.model.SmartReminderBean;

import java.util.List;
import java.util.Objects;

/**
 * Lists reminders keyed by reminder id. Each row has a select area, an on/off toggle and a delete
 * button.
 */
public class SmartReminderAdapter extends BaseAdapter {

    /**
     * Used only to get the LayoutInflater in getView.
     */
    private final Context context;
    /**
     * Holds the caller's list itself, so saveReminder and removeReminder change that list in place
     * and the caller sees the changes.
     */
    private List<SmartReminderBean> reminders;
    /**
     * Null until setListener is called; every callback checks it before forwarding.
     */
    private ReminderActionListener listener;


    public SmartReminderAdapter(Context context, List<SmartReminderBean> list) {
        this.context = context;
        reminders = list;
    }

    /**
     * Returns -2 for a null list or id, and -1 when the id is absent. A stored reminder with a null
     * reminder id matches nothing.
     */
    private int indexOfId(String reminderId) {
        if (reminders == null || reminderId == null) {
            return -2;
        }
        for (int i = 0; i < reminders.size(); i++) {
            if (reminderId.equals(reminders.get(i).getIdTimeStamp())) {
                return i;
            }
        }
        return -1;
    }

    public void removeReminder(String reminderId) {
        // Both -1 and -2 leave the list and the view unchanged.
        int index = indexOfId(reminderId);
        if (index >= 0) {
            reminders.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // The list given to the constructor must not be null here, unlike in indexOfId, which
        // guards against it.
        return reminders.size();
    }

    @Override
    public Object getItem(int i) {
        return reminders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift down by one for every row after a removed reminder.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ReminderViewHolder holder = null;
        SmartReminderBean bean = null;
        // A new row inflates the layout and builds a holder; a recycled row keeps its holder only
        // while the id on its title tag still equals the id at this position.
        if (convertView == null) {
            bean = reminders.get(position);
            convertView = inflater.inflate(R.layout.adapter_reminder, parent, false);
            holder = new ReminderViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.text_reminder_name);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_reminder);
            holder.switchButton = (ToggleButton) convertView.findViewById(R.id.switch_mode);
            holder.deleteButton = (TextView) convertView.findViewById(R.id.btnDelMenu);

            // The reminder id on the title tag identifies the row, and all three listeners read it
            // when their event fires.
            holder.titleView.setTag(bean.getIdTimeStamp());
            holder.itemLayout.setOnClickListener(new ItemClickListener(convertView, holder));
            holder.titleView.setOnClickListener(new ItemClickListener(convertView, holder));
            holder.switchButton.setOnCheckedChangeListener(new CheckChangeListener(holder));
            holder.deleteButton.setOnClickListener(new ItemClickListener(convertView, holder));
            convertView.setTag(holder);
        } else {
            holder = (ReminderViewHolder) convertView.getTag();
            String taggedId = (String) holder.titleView.getTag();
            // When the tag still matches, this finds the first reminder with that id, which is the
            // one at this position unless ids repeat.
            bean = findReminder(taggedId);
            // Objects.equals treats two null ids as equal, so such a row counts as unchanged; for
            // example, tag "A" with "B" now at this position rebuilds the holder.
            boolean itemChanged = !Objects.equals(taggedId, reminders.get(position).getIdTimeStamp());

            if (itemChanged) {
                // New listeners replace the old ones on the same views and capture the new holder,
                // whose title tag carries the new id.
                holder = new ReminderViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.text_reminder_name);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_reminder);
                holder.switchButton = (ToggleButton) convertView.findViewById(R.id.switch_mode);
                holder.deleteButton = (TextView) convertView.findViewById(R.id.btnDelMenu);
                bean = reminders.get(position);
                holder.titleView.setTag(bean.getIdTimeStamp());
                holder.itemLayout.setOnClickListener(new ItemClickListener(convertView, holder));
                holder.titleView.setOnClickListener(new ItemClickListener(convertView, holder));
                holder.switchButton.setOnCheckedChangeListener(new CheckChangeListener(holder));
                holder.deleteButton.setOnClickListener(new ItemClickListener(convertView, holder));
                convertView.setTag(holder);
            }
        }

        // Text and checked state are refreshed on every call, for new and reused rows alike.
        holder.titleView.setText(bean.getLocationName());
        holder.switchButton.setClickable(false);
        // IsEnable 1 means checked; any other value means unchecked.
        holder.switchButton.setChecked( bean.getIsEnable() == 1 );
        holder.switchButton.setClickable(true);

        return convertView;
    }

    /**
     * Overwrites the reminder that has the same reminder id. Any negative index appends instead,
     * including -2 for a null bean or id.
     */
    public void saveReminder(SmartReminderBean reminderBean) {
        // Matches by reminder id, like indexOfId, but takes the whole bean.
        int index = indexOfReminder(reminderBean);
        if (index >= 0) {
            reminders.set(index, reminderBean);
            notifyDataSetChanged();
        }
        else {
            reminders.add(reminderBean);
            notifyDataSetChanged();
        }
    }

    private int indexOfReminder(SmartReminderBean reminderBean) {
        // A null list, bean or bean id all give -2, which saveReminder treats as "append".
        if (reminders == null || reminderBean == null || reminderBean.getIdTimeStamp() == null) {
            return -2;
        }
        for (int i = 0; i < reminders.size(); i++) {
            if (reminderBean.getIdTimeStamp().equals(reminders.get(i).getIdTimeStamp())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when no reminder has that id; a null reminderId finds a reminder whose id is null.
     */
    public SmartReminderBean findReminder(String reminderId) {
        // Walks the list in order, so with duplicate ids the first match wins.
        for (int i = 0; i < reminders.size(); i++) {
            if (Objects.equals(reminderId, reminders.get(i).getIdTimeStamp())) {
                return reminders.get(i);
            }
        }
        return null;
    }

    public void setListener(ReminderActionListener listener) {
        // May be set after rows exist, because the row listeners read this field when an event
        // fires, not when they are built.
        this.listener = listener;
    }

    private class ReminderViewHolder {
        private TextView titleView;
        private RelativeLayout itemLayout;
        private ToggleButton switchButton;
        private TextView deleteButton;
    }

    /**
     * Reports the new checked state together with the row's reminder id. Nothing is sent while no
     * listener is set.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * The holder is captured so the reminder id is read from its title tag at event time.
         */
        private ReminderViewHolder holder;
        public CheckChangeListener(ReminderViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
            // Only the toggle from the row layout reports; any other compound button passed in is
            // ignored.
            if (compoundButton.getId() == R.id.switch_mode) {
                if (listener != null) {
                    String reminderId = (String) holder.titleView.getTag();
                    listener.onReminderToggled(reminderId, enabled);
                }
            }
        }
    }

    /**
     * One class serves the row body, the title and the delete button; onClick picks the action
     * from the clicked view's id, and any other id does nothing.
     */
    private class ItemClickListener implements View.OnClickListener {

        private View itemView;
        private ReminderViewHolder holder;
        public ItemClickListener(View itemView, ReminderViewHolder holder) {
            this.itemView = itemView;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The row root inflated from adapter_reminder must be a SwipeMenuLayout, or these
            // casts throw. Its swipe menu is closed before the listener runs.
            switch ( view.getId() ) {
                case R.id.item_reminder:
                case R.id.text_reminder_name:
                    // The swipe menu closes before selection is reported, so the row is shown
                    // closed.
                    SwipeMenuLayout swipeLayout = (SwipeMenuLayout) itemView;
                    swipeLayout.quickClose();

                    if (listener != null) {
                        String reminderId = (String) holder.titleView.getTag();
                        listener.onReminderSelected(reminderId);
                    }
                    break;
                // Deletion is only reported to the listener; the row stays until the caller calls
                // removeReminder.
                case R.id.btnDelMenu:
                    swipeLayout = (SwipeMenuLayout) itemView;
                    swipeLayout.quickClose();

                    if (listener != null) {
                        String reminderId = (String) holder.titleView.getTag();
                        listener.onReminderDeleted(reminderId);
                    }
                    break;
            }
        }
    }

    /**
     * Each callback receives the reminder id, taken from the row's title tag.
     */
    public interface ReminderActionListener {
        void onReminderToggled(String reminderId, boolean enabled);
        void onReminderSelected(String reminderId);
        void onReminderDeleted(String reminderId);
    }
}
