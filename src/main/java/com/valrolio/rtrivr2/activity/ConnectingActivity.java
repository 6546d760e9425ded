/*
 * Runs the screen for adding a new device. On resume it binds BleProfileService, but only if
 * Bluetooth is on, and registers on EventBus. Once the service connects, message 1 starts the dot
 * animation, sets a 30 s timeout and broadcasts a request to start scanning with the product type.
 * Connecting and bind events from the service each reset the timeout to 60 s. A timeout or a
 * failed bind broadcasts a delete and shows "scan again", while a connected event stores the
 * device and shows success. On pause the screen unbinds and broadcasts a cancel, and on stop it
 * finishes itself.
 */
package com.valrolio.rtrivr2.activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.BleSession;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectingActivity extends BaseActivity {
	private Context context;

	private TextView statusText;
	
	private TextView hintText;
	
	private TextView detailText;
	
	/**
	 * Set on the UI thread and read by DotAnimationTask on the timer thread; timer ticks only post
	 * new dots while it is true.
	 */
	private boolean scanning = false;
	
	private BleConnStateData connectedDevice = null; 	//have connected device 
	
	/**
	 * Stays null until a connecting event or connectDevice call supplies an address; cancelBinding
	 * sends it along with its broadcast.
	 */
	private String deviceAddress;
	
	private String productType;
	
	/**
	 * Holds at most one timer: each time the animation starts or stops, the previous timer is
	 * cancelled first.
	 */
	private Timer dotsTimer;
	
	/**
	 * Non-null only between onServiceConnected and the unbind. cancelBinding uses it to decide
	 * whether a binding exists.
	 */
	private BleProfileService bleService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent intent = this.getIntent();

		productType = intent.getStringExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE"); 
		setContentView(R.layout.activity_addnewdevice_connecting);

		setStatusBarColor(R.color.maroon);

		initViews();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends the add flow, because onPause has already unbound and broadcast
		// the cancel.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A queued timeout or scan start and the dot animation end with the screen.
		handler.removeCallbacksAndMessages(null);
		if (dotsTimer != null) {
			dotsTimer.cancel();
			dotsTimer = null;
		}
	}

	public void doClick(View view) {
		switch (view.getId()) {
		// 2131230809 is the same id that initViews uses for statusText, so the status text itself
		// acts as the button.
		case 2131230809:
			// Before a connection, the tap cancels the add with a delete broadcast; after one, it
			// opens RenameActivity for the connected tag and also closes ReadyScanActivity.
			if (!statusText.getText().toString()
					.equals(getResources().getString(R.string.connected)) && connectedDevice == null) {
				
				Intent broadcastIntent = new Intent("com.shenzhen.android.rtrivr2.addnewdevice_delete");
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

				finish();
			} else {
				// connectedDevice is the service's own object for the tag (the connected event carries it).
				Intent renameIntent = new Intent(context, RenameActivity.class);
				renameIntent.putExtra("devAddress", connectedDevice);
				renameIntent.putExtra("category", connectedDevice.getCategory());
				renameIntent.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", productType);
				startActivity(renameIntent);
				finishReadyScan();
				
				finish();
			}
			break;
		default:
			break;
		}
	}

	private final void finishReadyScan() {
		// ReadyScanActivity's static instance is null when that screen does not exist.
		Activity readyScan = ReadyScanActivity.instance;
		
		if(readyScan != null ) {
			readyScan.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When Bluetooth is off, only a toast is shown; bindBleService then returns without
		// binding, so no scan starts.
		if (!MyApplication
				.isBluetoothEnabled()) {
			Toast.makeText(context, "Please Open Bluetooth....", Toast.LENGTH_SHORT).show();
		}

		bindBleService();

		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The order is unregister first, then unbind and broadcast the cancel, so no event arrives
		// during teardown.
		EventBus.getDefault().unregister(this);
		cancelBinding();
	}

	private void cancelBinding() {
		// The cancel broadcast goes out only when a binding exists. deviceAddress is still null if
		// no device has been reported yet; the service then cancels nothing, so the add ends the
		// way the timeout ends it, or a tag found later would still be added.
		if(bleService != null) {
			unbindService(serviceConnection);
			bleService = null;
			
			Intent broadcastIntent = new Intent("com.shenzhen.android.rtrivr2.BROADCAST_BOUNDNEWDEVICE_FAIL_DELETE_CANCEL");
			broadcastIntent.putExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_DEVICE", deviceAddress);
			if (deviceAddress == null) {
				broadcastIntent.setAction("com.shenzhen.android.rtrivr2.addnewdevice_delete");
			}
			
			LocalBroadcastManager.getInstance(context)
			.sendBroadcast(broadcastIntent);
		}
	}
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bleService = ((BleProfileService.LocalBinder) service).getService();

			// Every connection to the service posts message 1, which starts a new scan round 10 ms
			// later.
			handler.sendEmptyMessageDelayed(1, 10);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
		}
	};


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BleSession event) {
		
		// The command text field carries the request name of this event.
		String command = event.getCommand();
		if (command == null) {
			return;
		}
		//add new device
		if ("com.shenzhen.android.rtrivr2.BROADCAST_ADDASUSNEWDEVICE_CONNECTING".equals(command)) {
			
			BleConnStateData device = event.getConnState();

			String address = device.getAddress();
			
			
			bleService.connectDevice(device, device.getProductName());

			deviceAddress = address;
			
			
			// Clearing all messages drops both a pending scan start and the old timeout before the
			// 60 s one is set. As a result, the timeout counts from the latest progress event:
			// events at 0 s and 50 s time out at 110 s.
			handler.removeCallbacksAndMessages(null);

	    	handler.sendEmptyMessageDelayed(0, 60000);
	    	
	    	showBindingText();
			
		}
		else if("com.shenzhen.android.rtrivr2.addnewdevice_connecting".equals(command)) {
			deviceAddress = event.getDeviceAddress();
			
			handler.removeCallbacksAndMessages(null);

	    	handler.sendEmptyMessageDelayed(0, 60000);
	    	
	    	showBindingText();

			
		} 
		else if("request bound new device".equals(command)) {
			handler.removeCallbacksAndMessages(null);

	    	handler.sendEmptyMessageDelayed(0, 60000);
	    	
	    	showBindingText();
		}		
		else if("com.shenzhen.android.rtrivr2.addnewdevice_connected".equals(command)) {
			handler.removeCallbacksAndMessages(null);

	    	handler.sendEmptyMessageDelayed(0, 60000);
		}	
		else if("com.shenzhen.android.rtrivr2.addnewdevice_discoveryservices".equals(command)) {
			handler.removeCallbacksAndMessages(null);

	    	handler.sendEmptyMessageDelayed(0, 60000);
		}	
		else if("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTED_STATE".equals(command)) {
			// The timeout is cleared here and not set again, so nothing times out after a
			// connection.
			handler.removeCallbacksAndMessages(null);
			
			connectedDevice = event.getConnState();
		
			showConnectedUi();
		}	
		else if("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE".equals(command)) {
			// The event result field holds the bind result: 0 re-arms the timeout, -1 and 255 both
			// show the failure, and any other value is ignored.
			int bindResult = event.getResult();
			if(bindResult == 0) {
				handler.removeCallbacksAndMessages(null);

		    	handler.sendEmptyMessageDelayed(0, 60000);
			}
			else if(bindResult == -1) {
				showBindFailed(event.getDeviceAddress());
			}
			else if(bindResult == 255) {
				showBindFailed(event.getDeviceAddress());
			}
		}
	}
	/**
	 * The handler is created on the main thread, so its messages run there. Message 0 is the
	 * timeout, which calls showScanStopped; message 1 starts a scan.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showScanStopped();
				break;
			case 1:
				showScanningAnimation();
				
					
					// The first scan waits 30 s; a later connecting event replaces this with the
					// 60 s timeout.
					handler.sendEmptyMessageDelayed(0, 30000);
				
				Intent broadcastIntent = new Intent("com.shenzhen.android.rtrivr2.addnewdevice_startscan");

				broadcastIntent.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", productType);
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

				break;
			}

		}
	};
	
	private void showScanStopped() {
		// When the hint already shows congratulations, the connected screen is left as it is.
		if (hintText.getText().toString()
				.equals(getResources().getString(R.string.congratulations))) {
			return;
		}
		
		Intent deleteIntent = new Intent("com.shenzhen.android.rtrivr2.addnewdevice_delete"); 
		LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				if (dotsTimer != null) {
					dotsTimer.cancel();					
					dotsTimer.purge();
					dotsTimer = null;
				}
				
				scanning = false;
				
				statusText.setVisibility(View.VISIBLE);
				// With "scan again" shown and no connected device, a tap on the status text takes
				// the delete-and-finish branch of doClick.
				statusText.setText(R.string.scan_again);

				hintText.setText(R.string.Sorry_message);
				detailText.setText("");

			}
		});
	}
	
	private void showConnectedUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				if (dotsTimer != null) {
					dotsTimer.cancel();					
					dotsTimer.purge();
					dotsTimer = null;
				}
				
				scanning = false;
				statusText.setVisibility(View.VISIBLE);
				// doClick compares the status text with this string to choose the rename branch.
				statusText.setText(R.string.connected);

				hintText.setText(R.string.congratulations);
				detailText.setText("");
			}
		});
	}
	
	private void showBindingText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				hintText.setText(R.string.bindingcube);
			}
		});
		
	}

	private void showBindFailed(final String address) {
		// This is the same guard as in showScanStopped; otherwise a delete broadcast carrying the
		// failed address goes out before the UI is reset.
		if (hintText.getText().toString()
				.equals(getResources().getString(R.string.congratulations))) {
			return;
		}
		
		Intent deleteIntent = new Intent("com.shenzhen.android.rtrivr2.boundnewdevice_fail_delete"); 
		deleteIntent.putExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_DEVICE", address);
		LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				if (dotsTimer != null) {
					dotsTimer.cancel();					
					dotsTimer.purge();
					dotsTimer = null;
				}
				
				scanning = false;
				
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(R.string.scan_again);

				hintText.setText(R.string.cubeboundby);
				// The detail text is set to a fixed three dots because the animation has already
				// stopped.
				detailText.setText("...");

			}
		});
	}

	void initViews() {
		statusText = findViewById(2131230809);
		hintText = findViewById(R.id.hintTextView);
		detailText = findViewById(R.id.detailTextView);
	}

	private void showDetailText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				detailText.setText(text);
			}
		});
	}

	/**
	 * Runs on the Timer thread every 300 ms. dotCount cycles through 1, 2, 3 and 0, so the detail
	 * text becomes ".", "..", "..." and then "". The text is handed to the UI thread through
	 * showDetailText.
	 */
	class DotAnimationTask extends TimerTask
	{
		int dotCount = 0;
		
		@Override
		public void run() {
			dotCount++;
			
			if(dotCount >= 4)
			{
				dotCount = 0;
			}
			
			StringBuilder dots = new StringBuilder("");
			
			for(int i = 0; i < dotCount; i++)
			{
				dots.append(".");
			}
			if(scanning) {
				showDetailText(dots.toString());
			}
		}
	}
	
	private void showScanningAnimation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is hidden while scanning, and an invisible view receives no taps.
				statusText.setVisibility(View.INVISIBLE);
				statusText.setText(R.string.scanning);

				hintText.setText(R.string.addnewscanhint);
				if(dotsTimer != null) {
					dotsTimer.cancel();
					dotsTimer.purge();
					dotsTimer = null;
				}
				scanning = true;
				
				dotsTimer = new Timer();
				DotAnimationTask dotTask = new DotAnimationTask();
				// The first tick runs with no delay, then one follows every 300 ms.
				dotsTimer.schedule(dotTask, 0, 300);

			}
		});
	}
	
	
	private void bindBleService() {
		// Without Bluetooth no binding is made; bleService stays null, and cancelBinding then
		// sends nothing.
		if (!MyApplication.isBluetoothEnabled()) {
			return ;
		}
		Intent serviceIntent = new Intent();

		serviceIntent.putExtra("buttonType", -1);

		serviceIntent.setClass(context, BleProfileService.class);

		startServiceCompat(context, serviceIntent);

		// The result of bindService is not kept; cancelBinding relies on bleService instead.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

}
