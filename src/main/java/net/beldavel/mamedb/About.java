/*
 * Shows the about screen: fills header text views with the app name and installed version, an
 * author line and the MAME and database versions read through DatabaseHelper, then wires three
 * click targets. The donate image and homepage text each open a web address with ACTION_VIEW, and
 * the mail text opens a chooser for a plain-text message to an address from a string resource. All
 * work happens once in onCreate, and the class keeps no state between calls.
 */
package net.beldavel.mamedb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class About extends Activity {
	LayoutInflater inflater;
	TextView status;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		final Resources res = getResources();

		setContentView(R.layout.about);
		setTitle("MameDB - " + getString(R.string.action_about));

		// getPackageInfo runs first in this block, so if it throws NameNotFoundException none of
		// the four header lines are set, including the MAME and DB versions.
		try {
			((TextView) findViewById(R.id.splash_name)).setText(res.getString(R.string.app_name) + " v"
					+ getPackageManager().getPackageInfo("net.beldavel.mamedb", 0).versionName);
			((TextView) findViewById(R.id.splash_author)).setText("2016 by Team MameDB");
			((TextView) findViewById(R.id.splash_versionMAME)).setText("Mame Version: " + dbHelper.getMAMEVersion());
			((TextView) findViewById(R.id.splash_versionDB)).setText("DB Version: " + dbHelper.getDBVersion());
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("MameDB", "NameNotFoundException");
		}

		ImageView donate = (ImageView) findViewById(R.id.donate);
		donate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent loadweb = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
				startActivity(loadweb);
			}
		});

		TextView webpage = (TextView) findViewById(R.id.homepage);
		webpage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent loadweb = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.homepage)));
				startActivity(loadweb);
			}
		});

		TextView contact = (TextView) findViewById(R.id.mail);
		contact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent msg = new Intent(Intent.ACTION_SEND);
					msg.setType("text/plain");
					msg.putExtra(Intent.EXTRA_EMAIL, new String[] { res.getString(R.string.mail) });
					msg.putExtra(Intent.EXTRA_SUBJECT, "[MameDB Feedback]");
					// The chooser offers every app that handles ACTION_SEND; if none can start,
					// the exception below is only logged and the tap has no visible effect.
					startActivity(Intent.createChooser(msg, getString(R.string.sendEmail)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

	}
}
