/*
 * Creates an account. Paging pages are swapped in by tag through switchFragment, and the account
 * form becomes visible on the last page. The sign-up button posts a BleDevice carrying the command
 * "request signup" and the login data on EventBus. The answer comes back on EventBus as "signup
 * result", which either opens the device list or shows the server's error. The service is started
 * on each resume, and the EventBus subscription lasts from onStart to onStop.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.fragment.ButtonFragment;
import com.valrolio.rtrivr2.fragment.LaunchingFragment1;
import com.valrolio.rtrivr2.fragment.LaunchingFragment2;
import com.valrolio.rtrivr2.fragment.LaunchingFragment3;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.MessageDialog;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.LoginRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates an account. The launching pages come first, one after the other (fragment1 to
 * fragment4, each page's next button calls switchFragment); the last page brings up the e-mail and
 * password fields, and the register request goes to the service.
 */
public class NetCreatedAccountActivity extends BaseActivity {
    /**
     * The screen itself, used to build intents, dialogs and the service start.
     */
    private Context context;
    /**
     * The dialog on show, if any; showMessage replaces it so at most one is open.
     */
    private MessageDialog messageDialog;
    protected EditText accountInput, passwordInput;
    /**
     * Hidden until switchFragment reaches fragment4; after that nothing hides it again.
     */
    private View accountForm;

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.create_account_sign_up:
                String accountText = accountInput.getText().toString().trim();
                String passwordText = passwordInput.getText().toString().trim();
                // Both trimmed fields must be non-empty, as on the sign-in screen.
                if ("".equals(accountText) || "".equals(passwordText)) {
                    showMessage(getString(R.string.hint_device_list_unnamed));
                } else {
                    // The BleDevice has an empty address and serves only as an event that carries
                    // the command and the LoginRequest to the subscriber that handles it.
                    BleDevice request = new BleDevice("");
                    request.setCommand("request signup");
                    request.setProfile(new LoginRequest(accountText, passwordText));
                    EventBus.getDefault().post(request);
                }
                break;
            case R.id.create_account_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_created_account);
        setStatusBarColor(R.color.colorPrimaryDark);

        accountInput = (EditText) findViewById(R.id.create_account_email_input);
        passwordInput = (EditText) findViewById(R.id.create_account_password_input);
        accountForm = findViewById(R.id.create_account_form);
        context = this;

        // The first page is added only on a fresh start; after a recreation the fragment manager
        // restores the pages itself, and adding fragment1 again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.create_account_pages, new ButtonFragment(), "fragment1").commit();
        }
    }

    /**
     * Hides the page tagged from and shows the page tagged to, adding it on its first visit.
     * Reaching the last page (fragment4) shows the account fields.
     */
    public void switchFragment(String from, String to) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fromFragment = fm.findFragmentByTag(from);
        if (fromFragment != null) {
            // Hiding instead of removing keeps each visited page and its state, so a later switch
            // back only shows it again.
            transaction.hide(fromFragment);
        }
        Fragment toFragment = fm.findFragmentByTag(to);
        if (toFragment == null) {
            // The first visit to a tag builds its page; an unknown tag gets a ButtonFragment.
            transaction.add(R.id.create_account_pages, createPage(to), to);
        } else {
            transaction.show(toFragment);
        }
        transaction.commit();
        if ("fragment4".equals(to)) {
            accountForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tags run one ahead of the class names: fragment2 gives LaunchingFragment1, fragment3
     * gives LaunchingFragment2, fragment4 gives LaunchingFragment3, and any other tag, fragment1
     * included, gives ButtonFragment.
     */
    private Fragment createPage(String tag) {
        if ("fragment2".equals(tag)) {
            return new LaunchingFragment1();
        } else if ("fragment3".equals(tag)) {
            return new LaunchingFragment2();
        } else if ("fragment4".equals(tag)) {
            return new LaunchingFragment3();
        }
        return new ButtonFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started on every resume so it is running to handle the register request.
        final Intent service = new Intent();
        // A buttonType of -1 goes with every service start on these account screens.
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        startServiceCompat(context, service);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a sign-up result that arrives while the
        // screen is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Result 0 means the account was created (the service keeps it in AppPrefs): the device list
     * opens with the login flag. Otherwise the message field carries the error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleDevice event) {
        // Every BleDevice event reaches this method, so any other command is ignored.
        if ("signup result".equals(event.getCommand())) {
            if (event.getResult() == 0) {
                AppPrefs.setEmailLogin(context, true);
                Intent intent = new Intent();
                intent.setClass(context, DeviceListActivity.class);
                intent.putExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_FLAG", true);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the device list
                // does not return to the form.
                finish();
            } else if (event.getMessage() != null && !"".equals(event.getMessage())) {
                showMessage(event.getMessage());
            }
        }
    }

    /**
     * Any open dialog is dismissed first, so a second message replaces the first instead of
     * stacking on top of it.
     */
    private void showMessage(final String message) {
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
}
