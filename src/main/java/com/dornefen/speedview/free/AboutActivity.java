/*
 * Shows the about screen, first setting orientation, fullscreen and background from static
 * settings read once from MainActivity, then filling in the version label and wiring two buttons.
 * OK closes the activity. The e-mail button is disabled when no network is active; otherwise it
 * builds a send intent, targets a matching mail app when one resolves, and starts it with
 * recipient and subject filled in.
 */
package com.dornefen.speedview.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AboutActivity extends Activity
{
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Always keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.about_screen);
		LinearLayout l = findViewById(R.id.about_screen);

		// When locked, 0 maps to portrait, 1 to landscape and 3 to reverse landscape; any other
		// value, such as 2, leaves the requested orientation unchanged.
		if (MainActivity.lockOrientation)
		{
			// Set the orientation
			if (MainActivity.orientation == 0)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (MainActivity.orientation == 1)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if(MainActivity.orientation == 3)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);		
			}
		}
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Apply or clear the fullscreen flag
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// The else branch clears the bit explicitly, since the attributes object may already carry
		// it.
		if (MainActivity.fullScreen)
			attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		else
			attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attributes);
	
		if (MainActivity.showBackground)
			l.setBackgroundResource(R.drawable.app_background);
		else
			l.setBackgroundColor(Color.BLACK);
	
		// Enable the e-mail button only if the device is connected to the network
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result is the only test used to disable the e-mail button, so a network that
		// exists but isn't connected leaves it enabled.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		// Get and apply the version number
		TextView tv = findViewById(R.id.about_version);
		// With version "Version", versionName "1.2" and free "Free", the label reads "Version 1.2
		// Free".
		tv.setText(getString(R.string.version) + " " + MainActivity.versionName + " " + getString(R.string.free));
		
		Button ok = findViewById(R.id.about_ok_button);
		Button email = findViewById(R.id.about_email_button);
		
		if(activeNetworkInfo == null)
		{
			email.setEnabled(false);
		}
		
		// Listeners
		ok.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// Email listener
		email.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent email = new Intent(Intent.ACTION_SEND);				
				email.setType("plain/text");
				
				PackageManager manager = getPackageManager();
				List<ResolveInfo> list = manager.queryIntentActivities(email, 0);

				ResolveInfo best = null;
				// An app matches when its package name ends in ".gm" or its lowercased class name
				// contains "gmail"; a later match overwrites an earlier one, so the last wins.
				for (final ResolveInfo info : list)
				{
					if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
					{
						best = info;
					}				
				}
				
				// Gmail app is installed
				if (best != null)
				{
					// Setting the class makes the intent explicit and skips the chooser; with no
					// match it stays implicit and the system resolves it.
					email.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				}
				
				email.setDataAndType(Uri.parse("support@app.example"), "plain/text");
				email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + MainActivity.versionName + " " + getString(R.string.free));
				startActivity(email);
			}
		});
	}	
}
