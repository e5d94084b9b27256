/*
 * Settings screen that loads its entries from a preference resource and shows each stored value as
 * that entry's summary. It keeps the summaries current by listening for changes while it is
 * resumed. Clicking the picture path entry launches FileBrowser in directory mode. The directory
 * it returns arrives as the result intent's action; it is given a trailing "/" and saved. The
 * widget fields are looked up once in onCreate and used by every later callback.
 */
package net.beldavel.mamedb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import net.beldavel.utils.FileBrowser;

public class Preferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener  {

	// some key values for the preference entries
	public static final String KEY_PICHEIGHT = "picHeight";
	public static final String KEY_PICWIDTH = "picWidth";
	public static final String KEY_PICPATH = "picPath";
	public static final String KEY_PICCOLWIDTH = "picColWidth";
	public static final String KEY_DEFAULTSORT = "defaultSort";
	public static final String KEY_DEFAULTSORTDIR = "defaultSortDir";
	
	/* Defines for launching the file browser dialog */
	final int ACTIVITY_CHOOSECACHE = 0;

	// used Widgets in the layout
	private EditTextPreference pref_picWidth;
	private EditTextPreference pref_picHeight;
	private EditTextPreference pref_picColWidth;
	private Preference pref_picPath;
	private ListPreference pref_defaultSort;
	private ListPreference pref_defaultSortDir;

	// SharedPreferences handle
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);
		pref_picPath = getPreferenceScreen().findPreference(KEY_PICPATH);
		pref_defaultSort = (ListPreference) findPreference(KEY_DEFAULTSORT);
		pref_defaultSortDir = (ListPreference) findPreference(KEY_DEFAULTSORTDIR);
		// picPath is a plain Preference with no editor of its own, so this click listener is the
		// only way it gets changed.
		pref_picPath.setOnPreferenceClickListener(this);
		pref_picWidth = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PICWIDTH);
		pref_picHeight = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PICHEIGHT);
		pref_picColWidth = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PICCOLWIDTH);
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// setup preferences handle
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		// update the summary entries in the preference menu
		pref_picPath.setSummary(prefs.getString(KEY_PICPATH, "No path choosen yet"));
		pref_picWidth.setSummary(prefs.getString(KEY_PICWIDTH, ""));
		pref_picHeight.setSummary(prefs.getString(KEY_PICHEIGHT, ""));
		pref_picColWidth.setSummary(prefs.getString(KEY_PICCOLWIDTH, ""));
		// The stored sort value is an index kept as a string and mapped to its label, so "0" shows
		// the first entry of sortOptions.
		pref_defaultSort.setSummary(getResources().getStringArray(R.array.sortOptions)[Integer.valueOf(prefs.getString(Preferences.KEY_DEFAULTSORT, ""))]);
		pref_defaultSortDir.setSummary(prefs.getString(KEY_DEFAULTSORTDIR, ""));		
		// register this class for change listeners
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This mirrors the registration in onResume, so change callbacks only arrive while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only these five keys refresh a summary here; the picture path summary is set directly in
		// onActivityResult.
		if (key.equals(KEY_PICHEIGHT)) {
			pref_picHeight.setSummary(sharedPreferences.getString(key, ""));
		} else if (key.equals(KEY_PICWIDTH)) {
			pref_picWidth.setSummary(sharedPreferences.getString(key, ""));
		} else if (key.equals(KEY_PICCOLWIDTH)) {
			pref_picColWidth.setSummary(sharedPreferences.getString(key, ""));		
		} else if (key.equals(KEY_DEFAULTSORT)) {
			pref_defaultSort.setSummary(getResources().getStringArray(R.array.sortOptions)[Integer.valueOf(sharedPreferences.getString(key, ""))]);		
		} else if (key.equals(KEY_DEFAULTSORTDIR)) {
			pref_defaultSortDir.setSummary(sharedPreferences.getString(key, ""));				
		}
	}

	/* Gets called when the user selects the picture path
	 * in the settings menu */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		System.out.println(preference.getKey());
		if (preference == pref_picPath) {
			// With the default "/", lastIndexOf gives 0 and substring(0, 0) leaves an empty
			// string, which FileBrowser treats as a request to start at the root.
			String path = prefs.getString(KEY_PICPATH, "/");
			if (path.equals("/")) {
				path = path.substring(0, path.lastIndexOf("/"));
			}
			// The "directory" type makes FileBrowser show its select menu, which returns the
			// current directory. The request code is matched in onActivityResult.
			startActivityForResult(
					new Intent(this, FileBrowser.class).putExtra("net.beldavel.pathToBrowse", path).putExtra("net.beldavel.type", "directory"),
					ACTIVITY_CHOOSECACHE);
		}

		// Returning true marks the click as handled for any preference, not just the path.
		return true;
	}
	
	/* Result from the File browser component is returned here */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		
		/* is action path to choose the picture path */
		if (requestCode == ACTIVITY_CHOOSECACHE) {
			// Data is null when the browser closes without a selection, for example on back, and
			// the stored path is then left unchanged.
			if (data != null) {
				// get path
				String path = data.getAction();
				// For example, "/sdcard/covers" becomes "/sdcard/covers/", so the stored path
				// always ends with a separator.
				if (!path.endsWith("/")) {
					path += "/";
				}
	
				editor.putString(KEY_PICPATH, path);
				editor.commit();
				// The summary is set by hand because this result arrives before onResume
				// re-registers the change listener.
				pref_picPath.setSummary(path);
			}
		}
	}
}
