/*
 * A promotion screen. When it is created, it passes the popup extra from the starting intent to
 * AppPrefs.setNotificationFlag; that value is null if the extra is absent. Close simply finishes
 * the screen, while OK opens the product web page and then finishes. Each time the screen pauses,
 * it cancels the notification with id 2131690011.
 */
package com.valrolio.rtrivr2.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.util.AppPrefs;

public class BuyNewCubeProActivity extends BaseActivity {
	
	private Context context;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		context = this;
		setContentView(R.layout.activity_buynewcubepro);
		
		setStatusBarColor(R.color.maroon);
		Intent intent = this.getIntent();
		String value = intent.getStringExtra("com.valrolio.rtrivr2.EXTRA_POPUP_CUBEPRO");
		AppPrefs.setNotificationFlag(context, value);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		

	}

	public void doClick(View view) {
		switch (view.getId()) {
		
		case R.id.close_btn:
			finish();
			break;
		case R.id.ok_btn:
			Uri uri = null;
			uri = Uri
					.parse("http://www.product.example/");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			finish();
			break;

		default:
			break;
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	
		
	}

	@Override
	protected void onPause() {
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel runs before super.onPause.
        notificationManager.cancel(2131690011);
		
		super.onPause();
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
