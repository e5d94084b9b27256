/*
 * Opens the settings screen and checks that each summary shows its stored value or its default,
 * and that summaries follow later edits. It also checks that picPath is chosen through FileBrowser
 * in directory mode and saved with a trailing slash.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import net.beldavel.utils.FileBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	static String summary(Preferences settings, String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	@Test
	public void summariesShowStoredValuesAndPicturePathComesFromTheFileBrowser() {
		Preferences settings = Host.start(Preferences.class, null);
		assertEquals("No path choosen yet", summary(settings, "picPath"));
		assertEquals("85", summary(settings, "picWidth"));
		assertEquals("126", summary(settings, "picHeight"));
		assertEquals("60", summary(settings, "picColWidth"));
		assertEquals("Name", summary(settings, "defaultSort"));
		assertEquals("ascending", summary(settings, "defaultSortDir"));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The summaries change after commit without reopening the screen; defaultSort stores "2",
		// but its summary shows the label Manufacturer.
		prefs.edit().putString("defaultSort", "2").putString("picWidth", "100").commit();
		assertEquals("Manufacturer", summary(settings, "defaultSort"));
		assertEquals("100", summary(settings, "picWidth"));

		settings.onPreferenceClick(settings.findPreference("picPath"));
		assertEquals(FileBrowser.class.getName(),
				shadowOf(settings).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("directory", shadowOf(settings).peekNextStartedActivityForResult().intent.getStringExtra("net.beldavel.type"));
		// The chosen "/sdcard/mame" is saved and shown as "/sdcard/mame/", with a slash appended.
		Host.answer(settings, "/sdcard/mame");
		assertEquals("/sdcard/mame/", prefs.getString("picPath", ""));
		assertEquals("/sdcard/mame/", summary(settings, "picPath"));
	}
}
