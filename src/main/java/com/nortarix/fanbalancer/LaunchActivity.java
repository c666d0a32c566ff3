/*
 * Shows the launch layout in portrait, then after 250 ms opens MainActivity and finishes itself so
 * going back skips this screen.
 */
package com.nortarix.fanbalancer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

public class LaunchActivity extends Activity
{
	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.launch_layout);
		
		// The Handler binds to the looper of the thread running onCreate, so the delayed run
		// happens on the main thread.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();
			}
		}, 250);
	}
}
