package net.beldavel.mamedb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

/*
 * This shows Covers in a Mosaic mosaik. 
 * Pass the list of covers to be displayed in the intent as String ArrayList<String> called "net.beldavel.filelist"
 */
public class TheWall extends Activity implements GestureDetector.OnGestureListener {

	final int SETTINGS_ID = Menu.NONE;
	final String TAG = "MameDB_TheWall";

	String coverPath;
	ArrayList<String> files;

	SharedPreferences prefs;
	private GestureDetector gestureScanner;

	ProgressBar progressBar;

	PanelView panel;
	PanelView pv;

	// defaults for the wall size: size * size
	// can be adjusted in the preferences
	int x_items;
	int y_items;
	final int STAT_OK = 0;
	/**
	 * Index into files of the first cover on the current page; it starts at 0.
	 */
	int offset = 0;

	/* implementing Handler for the covers loading thread coming back */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading thread reports through arg1. Only STAT_OK hides the spinner; any other
			// value leaves it showing.
			switch (msg.arg1) {
			case STAT_OK:
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* set title string */
		setTitle("TheWall");
		gestureScanner = new GestureDetector(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		coverPath = prefs.getString(Preferences.KEY_PICPATH, "");

		/* fill the titles ArrayList with the values passed in */
		files = getIntent().getExtras().getStringArrayList("net.beldavel.filelist");

		Log.d(TAG, files.size() + " covers found for TheWall to display");

		new ImageHash(this);
		setContentView(R.layout.the_wall);

		panel = (PanelView) findViewById(R.id.the_wall_panel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		/* show spinner while covers are loading */
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The wall size is read on every resume so that edits made in TheWallPreferences apply on
		// return. Both values are stored as strings and must parse as ints above zero, since they
		// later divide the display size. The defaults give a 3 x 3 wall.
		x_items = Integer.valueOf(prefs.getString(TheWallPreferences.KEY_WALLX, "3"));
		y_items = Integer.valueOf(prefs.getString(TheWallPreferences.KEY_WALLY, "3"));
		// Passing the current offset keeps the same page on screen after a trip to the settings.
		panel.initialize(this, files, coverPath, offset, handler, x_items, y_items);
	}
	
	/** Creates settings menu item */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SETTINGS_ID, 0, getString(R.string.action_settings)).setIcon(R.drawable.ic_action_settings)
				.setAlphabeticShortcut('s');
		return (super.onCreateOptionsMenu(menu));
	}

	/** Starts settings activity on click */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case SETTINGS_ID:
			startActivity(new Intent(this, TheWallPreferences.class));
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureScanner.onTouchEvent(me);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture. Without it, GestureDetector does not deliver the
		// fling and tap that follow.
		return true;
	}

	@Override
	/* on a horizontal fling - go left / right - page the set */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A negative X velocity is a leftward swipe and pages forward. With a 3 x 3 wall and 20
		// files, offset goes 0, 9, 18 and then back to 0, since 18 + 9 >= 20. Paging backward
		// stops at 0 and does not wrap.
		if (velocityX < 0) {
			// right - fwd
			/* if there are more covers to display in this directroy, otherwise wrap to the start */
			if (offset + x_items * y_items < files.size()) {
				offset += x_items * y_items;
			} else {
				offset = 0;
			}
			/* show spinner as covers are being loaded */
			progressBar.setVisibility(View.VISIBLE);
			panel.setOffset(offset);
		} else {
			// left - bwd
			offset = Math.max(offset - (x_items * y_items), 0);
			/* show spinner as covers are being loaded */
			progressBar.setVisibility(View.VISIBLE);
			panel.setOffset(offset);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();
		// Cell lookup from the touch point. On a 1080 x 1920 display with 3 x 3 items, cells are
		// 360 x 640; a touch at (700, 1300) gives x = 1, y = 2, so pos = offset + 3 * 2 + 1 =
		// offset + 7.
		int cover_width = width / x_items;
		int cover_height = height / y_items;
		int x = (int) (e.getX() / cover_width);
		int y = (int) (e.getY() / cover_height);
		int pos = offset + x_items * y + x;

		/* check for end of array before drawing anything */
		if (pos >= files.size()) {
			Log.d(TAG, "no position");
			return;
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		/* compute cover size */
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();
		int cover_width = width / x_items;
		int cover_height = height / y_items;
		int x = (int) (e.getX() / cover_width);
		int y = (int) (e.getY() / cover_height);
		int pos = offset + x_items * y + x;

		/* check for end of array before drawing anything */
		if (pos < files.size()) {

			Bitmap cover = ImageHash.getImage(files.get(pos), false);

			if (cover != null) {

				Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.hyperspace_jump);
				final AlertDialog dialog = new AlertDialog.Builder(TheWall.this).create();
				final ImageView iv = new ImageView(this);
				iv.setImageBitmap(cover);
				iv.setPadding(10, 10, 10, 10);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed only while it is still showing, so a repeated
						// tap does nothing.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

					}
				});
				iv.startAnimation(hyperspaceJump);
				dialog.setView(iv);
				dialog.show();
			}
		} else {
			Log.d(TAG, "no position");
		}

		return true;

	}

	/**
	 * Edits the wall width and height. Each summary is its string resource with every "?" replaced
	 * by the stored value, because String.replace substitutes all occurrences.
	 */
	public static class TheWallPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

		public static final String KEY_WALLX = "wallX";
		public static final String KEY_WALLY = "wallY";

		// used Widgets in the layout
		private EditTextPreference pref_wallX;
		private EditTextPreference pref_wallY;

		// SharedPreferences handle
		SharedPreferences prefs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.thewall_prefs);
			pref_wallX = (EditTextPreference) getPreferenceScreen().findPreference(KEY_WALLX);
			pref_wallY = (EditTextPreference) getPreferenceScreen().findPreference(KEY_WALLY);
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// update the summary entries in the preference menu
			pref_wallX.setSummary(getString(R.string.pref_sum_wallx).replace("?", prefs.getString(KEY_WALLX, "")));
			pref_wallY.setSummary(getString(R.string.pref_sum_wally).replace("?", prefs.getString(KEY_WALLY, "")));

			// register this class for change listeners
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals(KEY_WALLX)) {
				// Reads through this activity's own default preferences handle rather than the one
				// passed in.
				pref_wallX.setSummary(getString(R.string.pref_sum_wallx).replace("?", prefs.getString(KEY_WALLX, "")));
			} else if (key.equals(KEY_WALLY)) {
				pref_wallY.setSummary(getString(R.string.pref_sum_wally).replace("?", prefs.getString(KEY_WALLY, "")));
			}
		}
	}
}
