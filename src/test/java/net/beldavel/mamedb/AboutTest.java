/*
 * Robolectric test of the About screen: it checks the title and the version texts, then clicks
 * each link view and inspects the intent that the click starts.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsVersionsFromTheDatabaseAndOpensLinks() {
		// setup drives the activity through create, start and resume, so its views are filled
		// before the asserts read them.
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("MameDB - About", about.getActionBar().getTitle().toString());
		assertEquals("MameDB v1.0", ((TextView) about.findViewById(R.id.splash_name)).getText().toString());
		assertEquals("Mame Version: 0.170", ((TextView) about.findViewById(R.id.splash_versionMAME)).getText().toString());
		// These expected strings come from the version data the app ships with, so they change
		// whenever that data changes.
		assertEquals("DB Version: 2016-02-24 08:00:00", ((TextView) about.findViewById(R.id.splash_versionDB)).getText().toString());

		about.findViewById(R.id.homepage).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so reading it right
		// after each click pairs every intent with its own view.
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(about.getString(R.string.homepage), web.getDataString());

		about.findViewById(R.id.donate).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

		about.findViewById(R.id.mail).performClick();
		// The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
		// mail address is read from the inner intent.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(about.getString(R.string.mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
