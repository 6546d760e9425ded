/*
 * Shows a screen where the user switches the run-in-background preference on or off, with a hint
 * text chosen by device brand and SDK level. The toggle writes the preference through AppPrefs. It
 * then tells BleProfileService to show or stop its foreground notification and to request mobile
 * info. For this reason the service is bound in onResume and unbound in onPause, and the toggle is
 * enabled only while the connection is up. When the "szeureka_blefirst_start" extra is true, a BLE
 * permission dialog opens first, and every exit opens DeviceListActivity. Otherwise each exit sets
 * RESULT_OK before finishing.
 */
package com.valrolio.rtrivr2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.ConfirmDialog;
import com.valrolio.rtrivr2.ui.MessageDialog;
import com.valrolio.rtrivr2.util.AppPrefs;

public class NetRunBackgroundActivity extends BaseActivity {
	private Context context;
	private BleProfileService bleService;
	private TextView statusText;
	private MessageDialog messageDialog;
	private ConfirmDialog permissionDialog;
	/**
	 * Read from the intent once. It decides whether the permission dialog opens and where the
	 * close button, back arrow and back key lead.
	 */
	private boolean bleFirstStart = false;
	/**
	 * True only when bindService succeeded, so unbindService is called only after a successful
	 * bind.
	 */
	private boolean serviceBound = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_background);
		this.context = this;

		bleFirstStart = getIntent().getBooleanExtra("szeureka_blefirst_start", false);

		// run background
		final BleToggleListener toggleListener = new BleToggleListener();
		final ToggleButton backgroundToggle = (ToggleButton) findViewById(R.id.toggle_run_background);
		// The stored value is set before the listener is attached, so this initial setChecked does
		// not run the listener while bleService is still null.
		backgroundToggle.setChecked(AppPrefs.isRunInBackground(context));
		backgroundToggle.setOnCheckedChangeListener(toggleListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8.0奥利奥版本，去掉阻止系统杀死应用后台运行的提示
			((RelativeLayout) findViewById(R.id.alert_run_in_back)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.alert_text)).setVisibility(View.INVISIBLE);
		}

		((ImageButton) findViewById(R.id.close)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same branch as the back arrow and the back key. A first start goes on to the
				// device list, and any other start returns RESULT_OK to the caller.
				if (bleFirstStart) {
					startActivity(new Intent(context, DeviceListActivity.class));
				} else {
					setResult(RESULT_OK, new Intent());
				}
				finish();
			}
		});
		((ImageView) findViewById(R.id.go_back)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bleFirstStart) {
					startActivity(new Intent(context, DeviceListActivity.class));
				} else {
					setResult(RESULT_OK, new Intent());
				}
				finish();
			}
		});
		((TextView) findViewById(R.id.run_background_hint)).setText(getBrandHintResId());

		// 打开系统设置
		statusText = (TextView) findViewById(R.id.statusText);
		statusText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the general system Settings screen, not a page for this app.
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});
		// The dialog hides statusText until either of its buttons is pressed.
		if (bleFirstStart) {
			showBleDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a first start, super is skipped and false is returned, so the default back handling
		// does not run after the activity has already finished itself. Otherwise the result is set
		// and super handles back as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bleFirstStart) {
				startActivity(new Intent(context, DeviceListActivity.class));
				finish();
				return false;
			} else {
				setResult(RESULT_OK, new Intent());
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Bound only while resumed, so bleService is null whenever the screen is not in front.
		unbindBleService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bindBleService unbinds first, so repeated resumes never stack two bindings.
		bindBleService();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Calls bleService without a null check. This relies on the toggle being enabled only between
	 * onServiceConnected and the next unbindBleService, while bleService is set.
	 */
	private class BleToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.toggle_run_background:
				// The preference is stored before the service is told, and requestMobileInfo
				// follows for both states. The warning appears only when the option is turned off.
				AppPrefs.setRunInBackground(context, isChecked);
				if (!isChecked) {
					bleService.stopForegroundNotification();
				} else {
					bleService.showForegroundNotification();
				}
				
				bleService.requestMobileInfo();
				if (!isChecked) {
					showMessageRes(R.string.message_background_warning);
				}
			}
		}
	}
	
	private final void showMessageRes(final int resId) {
		showMessage(getResources().getString(resId));
	}
	/**
	 * Any SDK above 28 gets the android_p hint whatever the brand. Below that, Build.BRAND is
	 * lower-cased and tested as a substring in the order shown, and the first match wins. For
	 * example, "Motorola" on API 27 contains "moto", which gives the moto hint. "samsung" on API
	 * 23 is below N (24), which gives samsung_old.
	 */
	private int getBrandHintResId() {
		final String brand = Build.BRAND;
		final int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt > 28) {
			return R.string.hint_run_background_android_p;
		} else if (brand.toLowerCase().contains("samsung")) {
			return sdkInt >= Build.VERSION_CODES.N ?
					R.string.hint_run_background_samsung : R.string.hint_run_background_samsung_old;
		} else if (brand.toLowerCase().contains("lge")) {
			return R.string.hint_run_background_lge;
		} else if (brand.toLowerCase().contains("htc")) {
			return R.string.hint_run_background_htc;
		} else if (brand.toLowerCase().contains("onepluse")) {
			return R.string.hint_run_background_onepluse;
		} else if (brand.toLowerCase().contains("moto")) {
			return R.string.hint_run_background_moto;
		} else if (brand.toLowerCase().contains("google")) {
			return R.string.hint_run_background_google;
		} else if (brand.toLowerCase().contains("asus")) {
			return R.string.hint_run_background_asus;
		} else if (brand.toLowerCase().contains("huawei")) {
			return R.string.hint_run_background_huawei;
		} else if (brand.toLowerCase().contains("sony")) {
			return R.string.hint_run_background_sony;
		} else if (brand.toLowerCase().contains("oppo")) {
			return R.string.hint_run_background_oppo;
		} else {
			// 其他品牌
			return R.string.hint_run_background_other;
		}
	}

	/**
	 * Any visible earlier message is dismissed first, so at most one message dialog from this
	 * method is visible.
	 */
	private final void showMessage(final String message) {
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		messageDialog = new MessageDialog(context);
		messageDialog.setMessage(message);
		messageDialog.setButton(R.string.dialog_positive_button_ok, new MessageDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}

	
	/**
	 * Safe to call when not bound. In that case it only disables the toggle.
	 */
	private void unbindBleService() {
		// The toggle calls the service, so it waits for onServiceConnected to enable it again.
		findViewById(R.id.toggle_run_background).setEnabled(false);
		if (serviceBound) {
			// Auto reconnect is switched off before unbinding. bleService is cleared here
			// because onServiceDisconnected does not run on a normal unbind.
			if (bleService != null) bleService.setAutoReconnect(false);
			unbindService(serviceConnection);
			serviceBound = false;
			bleService = null;
		}
	}
	

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder is the service's local binder, which holds when the
			// service runs in this process.
			bleService = ((BleProfileService.LocalBinder) service).getService();
			findViewById(R.id.toggle_run_background).setEnabled(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
		}
	};
	
	final void showBleDialog(){
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}
		
		permissionDialog = new ConfirmDialog(context);
		permissionDialog.setTitle(R.string.dialog_title_ble_permission);
		permissionDialog.setMessage(R.string.hint_ble_permission);
		permissionDialog.setPrimaryButton(R.string.dialog_positive_button_ok, new ConfirmDialog.PrimaryListener() {

			@Override
			public void onClick() {
				permissionDialog.dismiss();
				statusText.setVisibility(View.VISIBLE);

			}
		});
		permissionDialog.setSecondaryButton(R.string.dialog_negative_button_cancel, new ConfirmDialog.SecondaryListener() {

			@Override
			public void onClick() {
				permissionDialog.dismiss();
				statusText.setVisibility(View.VISIBLE);
			}
		});
		// Both dialog buttons make statusText visible again.
		statusText.setVisibility(View.INVISIBLE);
		permissionDialog.show();
	}
	
	/**
	 * The service is started through startServiceCompat before binding. serviceBound records only
	 * whether the bind succeeded.
	 */
	private void bindBleService() {
		unbindBleService();

		final Intent service = new Intent();
		service.putExtra("buttonType", -1);
		service.setClass(context, BleProfileService.class);
		startServiceCompat(context, service);
		serviceBound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}

}
