/*
 * Offers two buttons, sign in or create an account, each opening its screen on top of this one,
 * which stays open underneath. It publishes itself through the static instance so that a later
 * screen can reach and close it.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrolio.rtrivr2.R;

/**
 * The choice between signing in to an existing account and creating a new one. It stays open under
 * the screen it starts; the device list closes it through instance once the user is signed in.
 */
public class NetReadyCreateSignInActivity extends BaseActivity {
    private Context context;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy.
     */
    public static NetReadyCreateSignInActivity instance = null;

    /**
     * Both choices open the next screen without finishing this one, so Back returns here.
     */
    public void doClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ready_sign_in:
                intent.setClass(context, NetSignInActivity.class);
                startActivity(intent);
                break;
            case R.id.ready_create_account:
                intent.setClass(context, NetCreatedAccountActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_create_sign_in);
        setStatusBarColor(R.color.colorPrimaryDark);

        context = this;
        // Set on every creation, so after a recreation it points to the newest screen.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so nothing reaches this screen through the handle while
        // it is being torn down.
        instance = null;
        super.onDestroy();
    }
}
