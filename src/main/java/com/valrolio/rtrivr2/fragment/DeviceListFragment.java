/*
 * Shows the bound devices in a list with an empty-state layout, and keeps that list in step with
 * events posted on the EventBus. onMessageEvent runs on the main thread and either replaces the
 * list from the host activity or merges one device state into it by address. Row callbacks from
 * DeviceSettingsAdapter select a device, forward it to the map host when there is one, or confirm
 * and post an unbind request. The devices field is handed to the adapter again after each change
 * so the rows redraw.
 */
package com.valrolio.rtrivr2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.DeviceListActivity;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.adapter.widget.ZListView;
import com.valrolio.rtrivr2.adapters.DeviceSettingsAdapter;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.ui.ConfirmDialog2;
import com.valrolio.rtrivr2.util.BleSession;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceListFragment extends Fragment implements
        DeviceSettingsAdapter.DeviceListAdapterListener
{
    public GoogleMapActivity mapActivity;
    private DeviceSettingsAdapter deviceAdapter;
    private ZListView deviceListView;
    private RelativeLayout emptyView;
    private LinearLayout contentLayout;
    private ImageButton addButton;
    private ImageButton aboutButton;

    /**
     * Starts as an empty list in onCreateView and is later replaced by the host's list;
     * updateDevice edits whichever list is current.
     */
    private List<BleConnStateData> devices;
    /**
     * Holds the most recent dialog, which its button listeners dismiss through this field.
     */
    ConfirmDialog2 confirmDialog;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDeleteClick(final int position, final String address) {
        // A new dialog is built on each delete click, and position and address are captured for
        // its confirm button.
        confirmDialog = new ConfirmDialog2(getActivity());
        confirmDialog.setMessage(R.string.txt_unbound_hint);
        confirmDialog.setPositiveButton(R.string.txt_confirm, new ConfirmDialog2.PositiveButtonListener(){
            @Override
            public void onClick(){
                // The row is removed locally by position before the request is handed on (the
                // service may answer at once with a new list), without waiting for a result.
                deviceAdapter.removeItem(position);
                // The command text field carries the request key; onMessageEvent matches on
                // the same field. status carries the row position.
                BleSession request = new BleSession();
                request.setCommand("request unbound device");
                request.setDeviceAddress(address);
                request.setStatus(position);
                EventBus.getDefault().post(request);
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setNegativeButton(R.string.txt_cancel, new ConfirmDialog2.NegativeButtonListener(){
            @Override
            public void onClick(){
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * The host is GoogleMapActivity (the sliding menu) or DeviceListActivity (a tab); mapActivity
     * stays null under the latter, and the calls into the map are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered until onDestroy, so events also arrive while the fragment is hidden or
        // stopped.
        EventBus.getDefault().register(this);
        if (getActivity() instanceof GoogleMapActivity) {
            mapActivity = (GoogleMapActivity) getActivity();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event){
        String command = event.getCommand();

        // Events with no command are ignored.
        if (command == null){
            return;
        }
        else if ("request update device state".equals(command)) {
            // The state is merged into devices by address, then the adapter is given the list
            // again to redraw.
            if (event.getConnState() != null) {
                BleConnStateData stateData = event.getConnState();
                updateDevice(stateData);
                deviceAdapter.setDevices(devices);
            }
        }
        else if ("request update devices list".equals(command)) {
            // Replaces devices with the list from whichever host is present; without a map host,
            // the host must be a DeviceListActivity for this cast.
            devices = mapActivity != null ? mapActivity.getDeviceList()
                    : ((DeviceListActivity) getActivity()).getDeviceList();
            deviceAdapter.setDevices(devices);

            // update the "no record view" to show on the screen
            if (devices.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                // An empty list also clears the marker on the map host.
                if (mapActivity != null) mapActivity.hideMarkerAndReset();
            }
            else {
                emptyView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
        else if ("result unbound device".equals(command)) {

        }
        else if ("result broadcast fcm info".equals(command)) {
            if (event.getConnState() != null) {
                updateDevice(event.getConnState());
                deviceAdapter.setDevices(devices);
            }
        }
        else if ("rtrivr2 result delete more device".equals(command)) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_device_list, container, false);
        emptyView = rootView.findViewById(R.id.layout_empty);
        contentLayout = rootView.findViewById(R.id.layout_content);
        deviceListView = rootView.findViewById(R.id.view_listview);
        addButton = rootView.findViewById(R.id.btnBackMenu);
        aboutButton = rootView.findViewById(R.id.btnScanMenu);
        // Gives the adapter a non-null list before any event replaces it.
        devices = new ArrayList<>();
        deviceAdapter = new DeviceSettingsAdapter(getActivity());
        deviceAdapter.setDevices(devices);
        deviceListView.setAdapter(deviceAdapter);
        // The listener is set so the row callbacks below reach this fragment.
        deviceAdapter.setListener(this);

        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Under DeviceListActivity, mapActivity is null and both buttons do nothing.
                if (mapActivity != null) mapActivity.startScan();
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (mapActivity != null) mapActivity.openAboutPage();
            }
        });

        return rootView;
    }

    @Override
    public void onRowSelected( final int position, final String address){
        // findDevice returns null when no device has this address, and that null is passed on to
        // selectDevice.
        if (mapActivity != null) mapActivity.selectDevice( findDevice(address) );
        deviceAdapter.setSelectedPosition(position);
    }

    BleConnStateData findDevice(String address){
        for (int i = 0; i < devices.size(); i++) {
            // Every stored device must have a non-null address, or this equals call throws.
            if (devices.get(i).getAddress().equals(address)) {
                return devices.get(i);
            }
        }
        return null;
    }

    @Override
    public void onItemClick( final int position, final String address){
        if (mapActivity != null) mapActivity.selectDeviceAndToggleMenu( findDevice(address) );
        deviceAdapter.setSelectedPosition(position);
    }

    @Override
    public void onSelectionChanged(final int position) {
        // A selection change clears the map selection with null, then moves the highlight to the
        // new position.
        if (mapActivity != null) mapActivity.selectDevice( null );
        deviceAdapter.setSelectedPosition( position );
    }

    public void setDevices(List<BleConnStateData> devices) {
        this.devices = devices;
        deviceAdapter.setDevices(devices);

        // Unlike the "request update devices list" branch, an empty list here leaves the map
        // marker as it is.
        if (devices.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces the first device with the same address, or appends when none matches; for example,
     * devices A and B with a new state for B gives A and the new B, and a state for C gives A, B,
     * C.
     */
    void updateDevice(BleConnStateData stateData) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(stateData.getAddress())) {
                devices.set(i, stateData);
                return;
            }
        }
        devices.add(stateData);
    }
}
