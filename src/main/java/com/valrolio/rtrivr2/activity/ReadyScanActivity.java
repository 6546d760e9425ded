/*
 * A confirm-or-cancel screen: OK opens ConnectingActivity and keeps this screen on the back stack,
 * while Cancel finishes it. While it exists, the instance is published through a static field.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrolio.rtrivr2.R;

public class ReadyScanActivity extends BaseActivity {
    private Context context;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
     */
    public static ReadyScanActivity instance;


    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_ok: {
                Intent intent = new Intent();
                // context is set to this in onCreate, before any click can reach doClick.
                intent.setClass(context, ConnectingActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_getready);
        setStatusBarColor(2131034314);
        // Published only after the content view is set.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
