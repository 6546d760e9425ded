/*
 * An about screen that shows the app version and sends each tap to its action: going back, the
 * store page, the shop page, the tutorial or a contact email. While the screen is visible it holds
 * a binding to BleProfileService, taken in onResume and released in onPause. Between onStart and
 * onStop it listens on EventBus for BleDevice events. A "logout result" of 0 clears guest mode,
 * opens the sign-in screen and closes both the device list and this screen; any other result shows
 * the event message in a dialog.
 */
package com.valrolio.rtrivr2.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.MessageDialog;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseActivity {
	private BleProfileService bleService;
	/**
	 * True only while a bindService call has succeeded and has not yet been undone, so
	 * unbindService runs at most once per binding.
	 */
	private boolean serviceBound = false;

	private MessageDialog dialog;

	private Context context;

	private TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		setStatusBarColor(R.color.maroon);

		context = this;
		versionView = (TextView) findViewById(R.id.textView_version);
		// getVersionName returns an empty string when the package lookup fails, so the view then
		// shows nothing.
		versionView.setText(getVersionName(context));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The tapped view's id picks the action, and ids that are not listed do nothing.
	 */
	public void doClick(View view) {
		 
		Uri uri = null;
		switch (view.getId()) {
		case R.id.back_btn:
		case R.id.titlebar_text:
			finish();
			break;
		case R.id.votewithstar_btn:
		case R.id.rate_star:
		// The id 2131231088 opens the same store page as the two named ids.
		case 2131231088:
			// Starting new intent to call Google PlayStore
			uri = Uri
					.parse("https://play.google.com/store/apps/details?id=com.valrolio.rtrivr2");

			startActivity(new Intent(Intent.ACTION_VIEW, uri));

			break;
		case R.id.shop_online:
		case R.id.shop_online_icon:
		case R.id.shop_online_icon_1:
			uri = Uri.parse("https://www.vendor.example/products");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
			
		case R.id.linear_watchintrovideo:
		case R.id.watchintrovideo_txt:
		case R.id.watchintrovideo_icon:
			Intent intent = new Intent();
			intent.setClass(context, TutorialActivity.class);
			// The tutorial gets the product type "Cube" and false for the first-start flag.
			intent.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", "Cube");
			intent.putExtra("szeureka_blefirst_start", false);
			startActivity(intent);
			
			break;
		case R.id.contact_us:
		case R.id.contact_us_txt:
		case R.id.contact_us_icon:

			// In guest mode the subject is the plain string; otherwise the stored email is added
			// in angle brackets, so subject S and email E give "S <E>".
			if (AppPrefs.isGuestMode(context)) {
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			    mailIntent.setData(Uri.parse("mailto:info@vendor.example"));
			    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.microsentmaileamil));
			    startActivity(mailIntent);
			}else{
			    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			    mailIntent.setData(Uri.parse("mailto:info@vendor.example"));
			    String subject = getString(R.string.microsentmaileamil) +" <"+AppPrefs.getEmail(context)+">";
			    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			    startActivity(mailIntent);
			}
			  
			break;

		default:
			break;
		}

	}

	/**
	 * DeviceListActivity exposes its live instance in a static field, which is null when no such
	 * screen exists; in that case there is nothing to close.
	 */
	private final void finishDeviceList() {
		Activity instance = DeviceListActivity.instance;

		if (instance != null) {
			instance.finish();
		}
	}

	/**
	 * Any dialog still on screen is dismissed first, so only one is shown at a time. The OK button
	 * dismisses whatever dialog the field holds when it is pressed.
	 */
	final void showMessageDialog(String message) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new MessageDialog(context);
		dialog.setMessage(message);

		dialog.setButton(R.string.ok, new MessageDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindBleService();

	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindBleService();
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because BleProfileService hands back its LocalBinder.
			bleService = ((BleProfileService.LocalBinder) service).getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
		}
	};

	private void bindBleService() {
		// Any earlier binding is released first, so repeated resumes never stack bindings on the
		// same connection.
		unbindBleService();
		Intent bindIntent = new Intent();

		bindIntent.putExtra("buttonType", -1);

		bindIntent.setClass(context, BleProfileService.class);

		// The service is started as well as bound, and the start comes before the bind.
		startServiceCompat(context, bindIntent);

		// bindService returns false when the bind cannot be made; serviceBound then stays false
		// and unbindBleService skips the unbind.
		serviceBound = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindBleService() {
		// Unbinding happens whenever a binding is held, connected or not. Auto reconnect is
		// switched off before a connected service is released.
		if (serviceBound) {
			if (bleService != null) bleService.setAutoReconnect(false);
			unbindService(serviceConnection);
			serviceBound = false;
			bleService = null;
		}

	}

	private String getVersionName(Context context) {
		String pkName = context.getPackageName();
		PackageManager pm = context.getPackageManager();

		String versionName = "";

		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkName,
					PackageManager.GET_CONFIGURATIONS);

			versionName = packageInfo.versionName;
			// For example, version name 2.1 and version code 30 give "2.1(build:30)".
			versionName = versionName + "(build:" + packageInfo.versionCode
					+ ")";
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Because the registration lasts only from onStart to onStop, logout results are handled
		// only while the screen is started.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BleDevice event) {
		// The event reuses BleDevice: the command carries the event name, the result the result
		// code and the message the message text.
		String command = event.getCommand();
		if (command == null) {
			return;
		}

		if ("logout result".equals(command)) {
			int resultCode = event.getResult();
			if (resultCode == 0) {
				AppPrefs.setGuestMode(context, false);

				Intent startIntent = new Intent(this,
						NetReadyCreateSignInActivity.class);
				startActivity(startIntent);
				finishDeviceList();
				finish();
			} else {
				showMessageDialog(event.getMessage());
			}
		}
	}
}
