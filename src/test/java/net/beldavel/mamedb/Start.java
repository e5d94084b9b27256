/*
 * Launches the app as a device would: it asks the package manager for the launcher activity of
 * net.beldavel.mamedb and builds it with that main intent. It then prints the title and the label
 * of each button beside btn_games.
 */
package net.beldavel.mamedb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: the manifest's launcher activity, then prints what its screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("net.beldavel.mamedb");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(start, main).setup().get();
		System.out.println("=== " + screen.getTitle());
		ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.btn_games).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			System.out.println("[ " + ((Button) buttons.getChildAt(i)).getText() + " ]");
		}
	}
}
