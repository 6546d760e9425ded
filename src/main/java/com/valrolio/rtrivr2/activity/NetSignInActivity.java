/*
 * Sign-in screen that posts credentials on EventBus as BleDevice commands and handles "login
 * result" events. doClick dispatches clicks by view id. On success, the email saved at onCreate is
 * compared with the current AppPrefs email to choose the device-list request. The screen then
 * opens DeviceListActivity with a login flag and finishes. A failure whose text equals
 * hint_toast_login_failed opens a token dialog that resends the credentials as an admin login. The
 * EventBus registration lasts from onStart to onStop.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.InputDialog;
import com.valrolio.rtrivr2.ui.MessageDialog;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.LoginRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetSignInActivity extends BaseActivity {
	private Context context;
	private InputDialog adminDialog;
	private MessageDialog messageDialog;
	/**
	 * These hold trimmed input. They are filled on each sign-in click and on pause, written back
	 * into the fields on resume, and reused by the admin dialog.
	 */
	private String accountText = "", passwordText = "";
	protected EditText accountInput, passwordInput;
	protected ImageView passwordToggleIcon;
	/**
	 * Starts true, matching the masked field. Each show_password click flips it and swaps the icon
	 * and the transformation.
	 */
	private Boolean passwordHidden =true;
	/**
	 * The email stored before this login. navigateToDeviceList compares it with the value stored
	 * after the login.
	 */
	private String savedAccount;
	/**
	 * Points at the live activity from onCreate until onDestroy.
	 */
	public static NetSignInActivity instance = null;

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.login_account_forgot_password:
			Intent intent = new Intent();
			intent.setClass(context, NetForgotPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.login_account_sign_in:
			accountText = accountInput.getText().toString().trim();
			passwordText = passwordInput.getText().toString().trim();
			// Reduces to either field being empty after trimming, since the first clause is
			// covered by the other two. For example, account "a@b" with password "  " shows the
			// message.
			if ("".equals(accountText)&&"".equals(passwordText)|| "".equals(accountText)|| "".equals(passwordText)) {
				showMessageRes(R.string.hint_device_list_unnamed, R.string.dialog_positive_button_ok);
			} else {
				// No answer is awaited here. The outcome arrives later as a "login result" event
				// in onMessageEvent.
				LoginRequest loginRequest = new LoginRequest(accountText, passwordText);
				// 发送登录请求
				BleDevice request = new BleDevice("");
				request.setCommand("request login");
				request.setProfile(loginRequest);
				EventBus.getDefault().post(request);
			}
			break;
		case R.id.login_account_cancel:
		case R.id.dialog_cancel:
		case R.id.dialog_ok:
			finish();
			break;
		case R.id.show_password:
			if (passwordHidden) {
				passwordToggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.eye_visible));
				passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				// Moves the cursor back to the end, because changing the transformation method
				// resets the selection.
				passwordInput.setSelection(passwordInput.getText().toString().length());
				passwordHidden = !passwordHidden;
			} else {
				passwordToggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.eye_invisible));
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordInput.setSelection(passwordInput.getText().toString().length());
				passwordHidden = !passwordHidden;
			}
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// color;
		setStatusBarColor(R.color.colorPrimaryDark);

		accountInput = (EditText) findViewById(R.id.dashboard_item_account_input);
		passwordInput = (EditText) findViewById(R.id.dashboard_item_password_input);
		passwordToggleIcon = (ImageView) findViewById(R.id.show_password);
		context = this;
		instance = this;

		// Email login
		savedAccount = AppPrefs.getEmail(context);

		accountText = "";
		passwordText = "";
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	/**
	 * Runs on the main thread and only while registered, between onStart and onStop. Other
	 * commands are ignored.
	 */
	@Subscribe(threadMode =ThreadMode.MAIN)
	public void onMessageEvent(BleDevice event) {
		// Result 0 means the login succeeded. Otherwise the message field carries the error text,
		// and an empty text is ignored. A text equal to hint_toast_login_failed opens the admin
		// token dialog instead of a plain message.
		if ((event.getCommand() != null) && ("login result".equals(event.getCommand()))) {
			if (event.getResult() == 0) {
				// 登录成功 (OK)
				navigateToDeviceList();
			} else {
				if("".equals(event.getMessage()))return;
				String result = event.getMessage();
				if (getResources().getString(R.string.hint_toast_login_failed).equals(result)) {
					// 管理员登录
					showAdminDialog();
				} else {
					showMessageText(event.getMessage(), R.string.dialog_positive_button_ok);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 保存
		accountText = accountInput.getText().toString().trim();
		passwordText = passwordInput.getText().toString().trim();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service is started, not bound, on each resume.
		startBleService();
		accountInput.setText(accountText);
		passwordInput.setText(passwordText);
		accountInput.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Three cases. If the saved email equals the current one (both "" included), sync is set true
	 * and old devices are requested. If the saved email is "" and the current one differs, sync is
	 * set false and the same request is sent. If another account was used before, the clear
	 * request is sent instead.
	 */
	private void navigateToDeviceList() {
		// Email
		if (savedAccount.equals(AppPrefs.getEmail(context))) {
			AppPrefs.setSyncDevicesList(context, true);
			// 请求获取旧设备列表
			BleDevice request = new BleDevice("");
			request.setCommand("request get old devices list");
			EventBus.getDefault().post(request);
		} else if ("".equals(savedAccount)) {
			AppPrefs.isEmailLogin(context);
			AppPrefs.setSyncDevicesList(context, false);
			BleDevice request = new BleDevice("");
			request.setCommand("request get old devices list");
			EventBus.getDefault().post(request);
		} else {
			// 更换账号时，请求清空旧设备列表
			BleDevice request = new BleDevice("");
			request.setCommand("request get clear old devices list");
			EventBus.getDefault().post(request);
		}

		// Runs in all three cases, before the device list opens with EXTRA_LOGIN_FLAG true.
		AppPrefs.setEmailLogin(context, true);
		final Intent intent = new Intent();
		intent.setClass(context, DeviceListActivity.class);
		intent.putExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_FLAG", true);
		startActivity(intent);
		finish();
	}

	private void startBleService() {
		final Intent service = new Intent();
		service.putExtra("buttonType", -1);
		service.setClass(context, BleProfileService.class);
		startServiceCompat(context, service);
	}

	/**
	 * The token is sent with accountText and passwordText from the last sign-in click or pause.
	 * The answer comes back as another "login result" event.
	 */
	private void showAdminDialog() {
		if (adminDialog != null && adminDialog.isShowing()) {
			adminDialog.dismiss();
		}

		adminDialog = new InputDialog(context);
		adminDialog.setPrimaryListener(new InputDialog.PrimaryListener() {
			@Override
			public void onClick() {
				String token = adminDialog.getInput();
				LoginRequest loginRequest = new LoginRequest(accountText, passwordText, token);
				// 发送管理员登录请求
				BleDevice request = new BleDevice("");
				request.setCommand("request admin login");
				request.setProfile(loginRequest);
				EventBus.getDefault().post(request);
				adminDialog.dismiss();
			}
		});
		adminDialog.setSecondaryListener(new InputDialog.SecondaryListener() {
			@Override
			public void onClick() {
				adminDialog.dismiss();
			}
		});
		adminDialog.show();
	}

	/**
	 * Same as showMessageText except the message is a string resource. Any dialog still showing is
	 * dismissed first, so only one stays open.
	 */
	private void showMessageRes(final int resId, final int buttonRes) {
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		messageDialog = new MessageDialog(context);
		messageDialog.setMessage(resId);
		messageDialog.setButton(buttonRes, new MessageDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}

	private void showMessageText(final String message, final int buttonRes) {
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		messageDialog = new MessageDialog(context);
		messageDialog.setMessage(message);
		messageDialog.setButton(buttonRes, new MessageDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}

}
