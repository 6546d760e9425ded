/*
 * Edits a per-device list of WiFi SSIDs and an on/off state for a safe zone. Both are stored under
 * keys made from the intent's device MAC address plus "SafeZoneWifi" or "SafeZoneState". The
 * toggle saves its state and repaints the add row and the adapter status. The + button adds the
 * connected SSID, and the adapter's settings callback removes an entry. Each change sets
 * pendingUpdate, so onPause posts one "update wifi zone" event with the device index read from
 * BleProfileService. The service is bound in onResume and unbound in onPause.
 */
package com.valrolio.rtrivr2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.adapters.DeviceListAdapter;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.ListViewForScrollView;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.PrefsHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The adapter calls back through DeviceSettingsListener.onSettingsClick with the text of the item
 * to remove.
 */
public class NetSafeZoneSettingsActivity extends BaseActivity implements DeviceListAdapter.DeviceSettingsListener {
	private Context context;
	private ToggleButton enableToggle;
	private ImageView addWifiButton;
	private ListViewForScrollView wifiListView;
	private DeviceListAdapter wifiAdapter;
	private BleProfileService bleService;
	private String currentSsid;
	private RelativeLayout addWifiRow;
	private TextView currentWifiText;
	/**
	 * Replaced in onCreate by the intent extra. If the extra is absent, the prefix becomes null
	 * and the keys start with the text null.
	 */
	private String deviceAddress = "";
	/**
	 * Loaded once in onCreate and given to the adapter. The add path updates this list, the stored
	 * list and the adapter together.
	 */
	private List<String> safeZoneWifiList;
	/**
	 * Set by any add, remove or toggle change, and cleared when onPause posts the event.
	 */
	private boolean pendingUpdate = false;
	private boolean serviceBound = false;
	private int deviceIndex;
	private BleConnStateData device;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safezone_settings);

		this.context = this;
		deviceAddress = getIntent().getStringExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS");
		safeZoneWifiList = PrefsHelper.loadStringList(context, getDeviceAddress() + "SafeZoneWifi");

		// SafeZone ON/OFF
		final SafeZoneToggleListener safeZoneToggle = new SafeZoneToggleListener();
		enableToggle = (ToggleButton) findViewById(R.id.toggle_safezone);
		// Set before the listener is attached, so restoring the saved state neither saves it again
		// nor sets pendingUpdate.
		enableToggle.setChecked(isSafeZoneEnabled());
		enableToggle.setOnCheckedChangeListener(safeZoneToggle);
		addWifiRow = (RelativeLayout) findViewById(R.id.safe_zone_manul_row);
		currentWifiText = (TextView) findViewById(R.id.safe_zone_wifi_info);
		
		// icon +, for addWifiButton
		addWifiButton = (ImageView) findViewById(R.id.btn_add_wifi);
		addWifiButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding works only while the toggle is on. The SSID comes from the displayed
				// text, which holds the last getCurrentSsid value with its quotes.
				if (enableToggle.isChecked()) {
					String wifiSsid = String.valueOf(currentWifiText.getText());
					// Empty and duplicate entries are rejected. For example, a second tap on the
					// same network adds nothing.
					if (wifiSsid != null && !"".equals(wifiSsid) && !safeZoneWifiList.contains(wifiSsid)) {
						safeZoneWifiList.add(wifiSsid);
						PrefsHelper.saveStringList(context, getDeviceAddress() + "SafeZoneWifi", safeZoneWifiList);
						wifiAdapter.addOrUpdateItem(wifiSsid);
						// After the add, the current SSID is in the list, so refreshSsidView hides
						// the add row.
						refreshSsidView();
						pendingUpdate = true;
					}
				}
			}
		});
		
		// back
		final ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		wifiAdapter = new DeviceListAdapter(context);
		wifiListView = (ListViewForScrollView) findViewById(R.id.safezone_list);
		wifiAdapter.setItems(safeZoneWifiList);
		// The list shows the saved SSIDs before the service connects.
		wifiListView.setAdapter(wifiAdapter);
		
		// get Current WiFi SSID
		currentSsid = getCurrentSsid();

		// 更新到safeZone UI
		updateSafeZoneUi(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// One "update wifi zone" event goes out per visit, however many changes were made. The
		// command field carries the command and the deviceIndex field carries deviceIndex, the device slot
		// read from the service. It is still 0 if the service has not connected.
		if (pendingUpdate == true) {
			pendingUpdate = false;
			// 发送更新安全区域的请求
			BleDevice request = new BleDevice("update wifi zone");
			request.setCommand("request update wifi safe zone");
			request.setDeviceIndex(deviceIndex);
			EventBus.getDefault().post(request);
		}
		super.onPause();
		// Unbinding comes after the event is posted, and bleService stays null until the next
		// resume.
		unbindBleService();
	}

	@Override
	protected void onResume() {
		// The SSID is read again on each resume, since the network may have changed while the
		// screen was away.
		super.onResume();
		// get Current WiFi SSID
		currentSsid = getCurrentSsid();
		bindBleService();
		refreshSsidView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * Sets the off state: adapter status 1, and the add button disabled with a grey background.
	 * applySafeZoneState(false) uses status 0 instead.
	 */
	private void resetAddWifiView() {
		wifiAdapter.setStatus(1);
		addWifiButton.setEnabled(false);
		addWifiButton.setBackgroundResource(R.drawable.button_fg_holo_dark_grey);

		((TextView) findViewById(R.id.lable_safe_zone)).setTextColor(getResources().getColor(R.color.light_grey));
		currentWifiText.setTextColor(getResources().getColor(R.color.light_grey));
		// get Current WiFi SSID
		currentSsid = getCurrentSsid();
		currentWifiText.setText(currentSsid);
		// The row is hidden when the current network is already listed or no SSID is reported.
		// Otherwise both the row and the button are shown.
		if (safeZoneWifiList.contains(currentSsid) || "".equals(currentSsid)) {
			addWifiRow.setVisibility(View.GONE);
		} else {
			addWifiButton.setVisibility(View.VISIBLE);
			addWifiRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unbinds first, so repeated resumes never stack bindings. serviceBound records only whether
	 * bindService succeeded.
	 */
	private void bindBleService() {
		unbindBleService();

		final Intent service = new Intent();
		service.putExtra("buttonType", -1);
		service.setClass(context, BleProfileService.class);
		startServiceCompat(context, service);
		serviceBound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Posted to the UI thread. It rereads the SSID, updates the label and sets the add row's
	 * visibility by the same listed-or-empty rule.
	 */
	private void refreshSsidView() {
		// trigger refresh safe zone
		runOnUiThread(new Runnable() {
			public void run() {
				currentSsid = getCurrentSsid();
				currentWifiText.setText(currentSsid);
				if (safeZoneWifiList.contains(currentSsid) || "".equals(currentSsid)) {
					addWifiRow.setVisibility(View.GONE);
				} else {
					addWifiRow.setVisibility(View.VISIBLE);
					
					if ("".equals(currentWifiText.getText().toString())) {
						addWifiButton.setVisibility(View.INVISIBLE);
					} else {
						addWifiButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Returns "" when WiFi is off or no SSID is reported, the placeholder WifiManager.UNKNOWN_SSID
	 * included (not connected, or no location permission). WifiInfo.getSSID usually wraps the name
	 * in double quotes. The value is stored as returned, so list entries include those quotes.
	 */
	private String getCurrentSsid() {
		String ssid = "";
		// wifi
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			String reportedSsid = wifiInfo.getSSID();
			if (reportedSsid != null && !"".equals(reportedSsid) && !WifiManager.UNKNOWN_SSID.equals(reportedSsid)) {
				ssid = reportedSsid;
			}
		}

		return ssid;
	}

	/**
	 * Removal works only while the toggle is on. It clears the entry from the stored list and the
	 * adapter, then marks an update as pending.
	 */
	@Override
	public void onSettingsClick(String itemText) {
		if (enableToggle.isChecked()) {
			PrefsHelper.removeStringItem(context, getDeviceAddress() + "SafeZoneWifi", itemText);
			wifiAdapter.removeItem(itemText);
			refreshSsidView();
			pendingUpdate = true;
		}
	}

	/**
	 * Only the safe-zone toggle id is handled. The state is saved first, so isSafeZoneEnabled
	 * already returns the new value. Switching on and then off within one visit still sends only
	 * one event, at onPause.
	 */
	private class SafeZoneToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.toggle_safezone:
				saveSafeZoneState(isChecked);
				if (isChecked) {
					// set safe zone on
					applySafeZoneState(isChecked);
				} else {
					resetAddWifiView();
				}
				pendingUpdate = true;
			}
		}
	}
	/**
	 * apply updates the in-memory preferences at once and writes to disk later, so an immediate
	 * read sees the new value.
	 */
	private void saveSafeZoneState(final boolean enabled) {
		final String key = getDeviceAddress() + "SafeZoneState";
		final SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, enabled);
		editor.apply();
	}
	
	private boolean isSafeZoneEnabled() {
		final String key = getDeviceAddress() + "SafeZoneState";
		final SharedPreferences preferences = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
		// A device with no stored state counts as off.
		return preferences.getBoolean(key, false);
	}

	/**
	 * When true, the saved state chooses between applySafeZoneState(true) and resetAddWifiView.
	 * When false, the off state of applySafeZoneState is forced. onCreate is the only caller, and
	 * it passes true.
	 */
	private void updateSafeZoneUi(boolean followSavedState) {
		runOnUiThread(new Runnable() {
			public void run() {
				// safe zone
				if (followSavedState) {
					enableToggle.setVisibility(View.VISIBLE);
					// 安全区域是否开启
					if (isSafeZoneEnabled()) {
						applySafeZoneState(true);
					} else {
						resetAddWifiView();
					}
				} else {
					enableToggle.setVisibility(View.VISIBLE);
					applySafeZoneState(false);
				}

			}
		});
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			bleService = ((BleProfileService.LocalBinder) service).getService();
			// Both values are read once per connection. deviceIndex is the index later sent in the
			// update event.
			device = bleService.getDeviceByMac(deviceAddress);
			deviceIndex = bleService.getDeviceIndexByMac(deviceAddress);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			bleService = null;
		}
	};

	/**
	 * Unlike the run-background screen, this unbind disables no view. bleService is cleared
	 * because a normal unbind does not call onServiceDisconnected.
	 */
	private void unbindBleService() {
		if (serviceBound) {
			if (bleService != null) bleService.setAutoReconnect(false);
			unbindService(serviceConnection);
			serviceBound = false;
			bleService = null;
		}
	}

	/**
	 * Both branches set the same label colours and the same add-row rule. They differ in adapter
	 * status (2 or 0) and in the add button's enabled state and background (white or grey).
	 */
	private void applySafeZoneState(boolean isOn) {
		if (isOn) {
			wifiAdapter.setStatus(2);
		} else {
			wifiAdapter.setStatus(0);
		}
		
		
		if (isOn) {
			((TextView) findViewById(R.id.lable_safe_zone)).setTextColor(getResources().getColor(R.color.light_grey));
			currentWifiText.setTextColor(getResources().getColor(R.color.light_grey));
			// get Current WiFi SSID
			currentSsid = getCurrentSsid();
			currentWifiText.setText(currentSsid);
			if (safeZoneWifiList.contains(currentSsid)
					|| "".equals(currentSsid)) {
				addWifiRow.setVisibility(View.GONE);
			} else {
				addWifiButton.setVisibility(View.VISIBLE);
				addWifiRow.setVisibility(View.VISIBLE);
			}
			addWifiButton.setEnabled(true);
			addWifiButton.setBackgroundResource(R.drawable.button_fg_holo_dark_white);
		} else {
			((TextView) findViewById(R.id.lable_safe_zone)).setTextColor(getResources().getColor(R.color.light_grey));
			currentWifiText.setTextColor(getResources().getColor(R.color.light_grey));
			// get Current WiFi SSID
			currentSsid = getCurrentSsid();
			currentWifiText.setText(currentSsid);
			if (safeZoneWifiList.contains(currentSsid)
					|| "".equals(currentSsid)) {
				addWifiRow.setVisibility(View.GONE);
			} else {
				addWifiButton.setVisibility(View.VISIBLE);
				addWifiRow.setVisibility(View.VISIBLE);
			}
			addWifiButton.setEnabled(false);
			addWifiButton.setBackgroundResource(R.drawable.button_fg_holo_dark_grey);
		}
	}
}
