/*
 * Holds the device's reminders in an in-memory list shown through SmartReminderAdapter and sends
 * adds and edits to LocationMapActivity under request code 2. A returned reminder is inserted or
 * replaced by its id string. A toggle flips the matching entry only when its state really changes,
 * and a delete removes it. After each change, the whole list is removed from the store and
 * rewritten under the same key. The broadcast carries the id parsed as an integer, plus the
 * reminder bundle for saves and toggles but not for deletes. The list height is recomputed so at
 * most seven and a half rows show.
 */
package com.valrolio.rtrivr2.activity.smart_remider;


import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.BaseActivity;
import com.valrolio.rtrivr2.adapter.widget.ZListView;
import com.valrolio.rtrivr2.adapters.SmartReminderAdapter;
import com.valrolio.rtrivr2.model.SmartReminderBean;
import com.valrolio.rtrivr2.util.ReminderStore;

import java.util.List;

/**
 * Lists the reminders stored under the device address. Each save, toggle or delete
 * rewrites the store and sends a local broadcast.
 */
public class SmartReminderActivity extends BaseActivity implements SmartReminderAdapter.ReminderActionListener {

    private Context context;
    private SmartReminderAdapter reminderAdapter;
    private List<SmartReminderBean> reminders;
    private ZListView reminderList;
    private String deviceAddress;
    private String userEmail;
    private ReminderStore reminderStore;

    /**
     * The first two ids close the screen. The other three open the map screen to create a
     * reminder.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case 2131231296:
            case 2131231297:
                finish();
                break;
            case R.id.rl_left:
            case R.id.iv_add:
            case R.id.tv_txt_right:
                Intent intent = new Intent();
                intent.putExtra("devAddress", deviceAddress);
                intent.putExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_EMAIL", userEmail);
                intent.setClass(context, LocationMapActivity.class);
                Bundle reminderBundle = new Bundle();
                // A null parcelable tells LocationMapActivity to build a new reminder with
                // defaults.
                reminderBundle.putParcelable("EXTRA_SMARTBEAN", null);
                intent.putExtra("EXTRA_SMARTBEAN", reminderBundle);
                startActivityForResult(intent,2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from the map screen returns code 2 as its result, not RESULT_OK, so nothing is
        // saved.
        if(requestCode == 2) {
            if(resultCode == RESULT_OK) {
                Bundle reminderBundle = data.getBundleExtra("EXTRA_SMARTBEAN");
                SmartReminderBean bean = reminderBundle.getParcelable("EXTRA_SMARTBEAN");
                reminderAdapter.saveReminder(bean);
                updateReminder(bean);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.valrolio.rtrivr2.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
                // Integer.valueOf throws NumberFormatException if the id string is not a valid
                // int.
                broadcastIntent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(bean.getIdTimeStamp()));
                broadcastIntent.putExtra("EXTRA_SMARTBEAN", reminderBundle);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_reminder_layout);
        context = this;
        deviceAddress = getIntent().getStringExtra("devAddress");
        userEmail = getIntent().getStringExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_EMAIL");
        userEmail ="";
        // bindViews must come first, because loadReminders attaches the adapter to the list and
        // adjustListHeight measures rows through both.
        bindViews();
        loadReminders();
        adjustListHeight();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void loadReminders() {
        // The store key is the email followed by the device address. The email is blank (onCreate),
        // so the key is the device address alone, the one under which the service sets the
        // reminders' alerts and removes them with the tag.
        reminderStore = new ReminderStore(context, userEmail + deviceAddress);
        reminders = reminderStore.loadReminders(userEmail + deviceAddress);
        for(int i =0;i<reminders.size();i++)
        {
            String message= "SmartBean: "+reminders.get(i).toString();

        }


        reminderAdapter = new SmartReminderAdapter(context, reminders);
        reminderAdapter.setListener(this);
        reminderList.setAdapter(reminderAdapter);

    }

    private void bindViews() {
        reminderList = findViewById(R.id.list_smart_reminder);

    }

    @Override
    public void onReminderToggled(String reminderId, boolean isEnabled) {

        String message = "onCheckedChanged: "+reminderId;
        // Linear search by id that stops at the first match.
        for (int i=0; i<reminders.size(); i++) {
            SmartReminderBean bean = reminders.get(i);
            if(reminderId.equals(bean.getIdTimeStamp())) {
                // Only a real change of state is saved and broadcast
                if ((bean.getIsEnable() == 0 && isEnabled) || (bean.getIsEnable() == 1 && !isEnabled)) {
                    // Example: stored state 1 with isEnabled false becomes 0, is saved and is
                    // broadcast. Stored 1 with isEnabled true changes nothing.
                    if(!isEnabled) {
                        bean.setIsEnable(0);
                    } else {
                        bean.setIsEnable(1);
                    }
                    replaceReminderAt(i, bean);
                    Intent intent = new Intent();
                    intent.setAction("com.valrolio.rtrivr2.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
                    intent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(reminderId));
                    Bundle reminderBundle = new Bundle();
                    reminderBundle.putParcelable("EXTRA_SMARTBEAN", bean);
                    intent.putExtra("EXTRA_SMARTBEAN", reminderBundle);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            }

        }
    }

    @Override
    public void onReminderSelected(String reminderId) {
        SmartReminderBean bean = reminderAdapter.findReminder(reminderId);
        Intent intent = new Intent();
        Bundle reminderBundle = new Bundle();
        reminderBundle.putParcelable("EXTRA_SMARTBEAN", bean);
        intent.putExtra("EXTRA_SMARTBEAN", reminderBundle);

        intent.putExtra("devAddress", deviceAddress);
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_EMAIL", userEmail);
        intent.setClass(context, LocationMapActivity.class);
        // Edits use the same request code as adds, so onActivityResult replaces the existing entry
        // by its id.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onReminderDeleted(String reminderId) {
        reminderAdapter.removeReminder(reminderId);
        removeReminder(reminderId);
        Intent intent = new Intent();
        intent.setAction("com.valrolio.rtrivr2.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
        // A delete broadcast carries only the id, with no reminder bundle.
        intent.putExtra("EXTRA_SMARTBEAN_ID", Integer.valueOf(reminderId));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        adjustListHeight();
    }

    private void updateReminder(SmartReminderBean bean) {
        int i=0;
        String message = "updateBeanList: "+bean.toString();
        // If no id matches, i ends equal to the list size and the reminder is appended. With three
        // stored reminders and a new id, i is 3 and the reminder is added at the end.
        for ( i=0; i<reminders.size(); i++) {
            SmartReminderBean storedBean = reminders.get(i);
            if(bean.getIdTimeStamp().equals(storedBean.getIdTimeStamp())) {
                break;
            }
        }

        if(i<reminders.size()) {
            reminders.set(i,bean);
        } else {
            reminders.add(bean);
        }
        // The stored list is cleared and rewritten in full, so the store always matches the
        // in-memory list.
        reminderStore.removeReminders(userEmail + deviceAddress);
        reminderStore.saveReminders(userEmail + deviceAddress,reminders);
        adjustListHeight();
    }

    private void replaceReminderAt(int index, SmartReminderBean bean) {
        String message = "updateBeanList: "+bean.toString();
        reminders.set(index,bean);
        reminderStore.removeReminders(userEmail + deviceAddress);
        reminderStore.saveReminders(userEmail + deviceAddress,reminders);
        adjustListHeight();
    }

    private void removeReminder(String reminderId) {

        for (SmartReminderBean bean : reminders) {
            if(reminderId.equals(bean.getIdTimeStamp())) {
                // Removing inside the for-each works only because the loop breaks right after,
                // before the iterator advances again.
                reminders.remove(bean);
                break;
            }
        }

        reminderStore.removeReminders(userEmail + deviceAddress);
        reminderStore.saveReminders(userEmail + deviceAddress,reminders);
    }

    // Sizes the list to at most seven rows plus half a row.
    public void adjustListHeight() {

        int count = reminders.size();
        int totalHeight = 0;
        View childView = null;

        // Each row is built fresh through getView and measured unconstrained. The break after
        // index 6 caps the sum at seven rows. Example: ten 100 px rows give 700, then 50 for the
        // half row, so 750. An empty list gives a height of 0.
        for (int i = 0; i < count; i++) {
            childView = reminderAdapter.getView(i,null,reminderList);
            childView.measure(0,0);
            totalHeight += childView.getMeasuredHeight();
            if(i >= 6) {
                break;
            }

        }

        if(childView != null) {
            // The extra half row uses the height of the last row measured.
            totalHeight += childView.getMeasuredHeight()/2;
        }

        ViewGroup.LayoutParams params =  reminderList.getLayoutParams();
        params.height = totalHeight;
        reminderList.setLayoutParams(params);
    }
}
