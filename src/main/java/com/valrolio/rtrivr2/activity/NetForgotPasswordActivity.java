/*
 * Sends a password reset request through the bound BleProfileService and reacts to its answer.
 * While the screen is resumed, it starts and binds the service and listens for the local state
 * broadcast; onPause undoes both. The send button works only after onServiceConnected has stored
 * the service. The state receiver either finishes the screen or shows a failure dialog.
 */
package com.valrolio.rtrivr2.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.MessageDialog;

/**
 * Asks the server, through the service, to mail a password reset link to the given e-mail. The
 * service answers with BROADCAST_FORGOTPASSOWRD_STATE: 0 closes the screen (the service shows the
 * success toast), any other state shows the failure. The send button does nothing until the
 * service is bound.
 */
public class NetForgotPasswordActivity extends BaseActivity {
    /**
     * Null until the binding connects and again after unbind or disconnection; doClick checks it
     * before every use.
     */
    private BleProfileService bleService;
    private Context context;
    private MessageDialog messageDialog;
    protected EditText emailInput;

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password_send:
                // A tap before the binding has connected is dropped without any feedback.
                if (bleService != null) {
                    // The trimmed text goes as it is, even when empty; this screen does no check
                    // of its own.
                    bleService.requestEmailCode(emailInput.getText().toString().trim());
                }
                break;
            case R.id.forgot_password_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setStatusBarColor(R.color.colorPrimaryDark);

        context = this;
        emailInput = (EditText) findViewById(R.id.forgot_password_email_input);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding comes before the receiver is registered; onPause removes them in the opposite
        // order.
        bindBleService();
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver,
                new IntentFilter("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
        unbindBleService();
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1 and is treated as a failure, like any state other than
            // 0.
            if (intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", -1) == 0) {
                finish();
            } else {
                showMessage(R.string.reset_failed);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, which hands out the service object itself.
            bleService = ((BleProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    private void bindBleService() {
        // Unbinding first keeps the screen from holding two bindings when onResume runs again
        // without a matching unbind.
        unbindBleService();
        Intent bindIntent = new Intent();
        bindIntent.putExtra("buttonType", -1);
        bindIntent.setClass(context, BleProfileService.class);
        // The service is started before binding so it keeps running after this screen unbinds.
        startServiceCompat(context, bindIntent);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBleService() {
        // Only unbinds once the connection has delivered the service; clearing the field then also
        // disables the send button.
        if (bleService != null) {
            unbindService(serviceConnection);
            bleService = null;
        }
    }

    /**
     * Takes a string resource id; any open dialog is dismissed first so only one stays on screen.
     */
    private void showMessage(final int resId) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new MessageDialog(context);
        messageDialog.setMessage(resId);
        messageDialog.setButton(R.string.dialog_positive_button_ok, new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }
}
