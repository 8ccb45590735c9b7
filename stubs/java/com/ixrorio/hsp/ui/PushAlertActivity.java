/* Stand-in for the platform SDK's push alert screen (not the real SDK): shown for action com.ixrorio.hsp.action.PUSH with
   extras title/message; "hsp.push.alert.open" opens the app's launch activity, "hsp.push.alert.close" closes the screen. */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PushAlertActivity extends Activity {
	private TextView mTitle;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mTitle = new TextView(this);
		mTitle.setTag("hsp.push.alert.title");
		mMessage = new TextView(this);
		mMessage.setTag("hsp.push.alert.message");
		Button open = new Button(this);
		open.setText("Open");
		open.setTag("hsp.push.alert.open");
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if (launch != null) startActivity(launch);
				finish();
			}
		});
		Button close = new Button(this);
		close.setText("Close");
		close.setTag("hsp.push.alert.close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(mTitle);
		layout.addView(mMessage);
		layout.addView(open);
		layout.addView(close);
		setContentView(layout);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		mTitle.setText(intent.getStringExtra("title"));
		mMessage.setText(intent.getStringExtra("message"));
	}
}
