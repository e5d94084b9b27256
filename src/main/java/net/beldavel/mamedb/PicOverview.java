/*
 * Shows the games returned by a database query as a grid of cached thumbnail pictures. A tap opens
 * one picture full-size, swipes step through its neighbours, and downloads fill in missing
 * pictures in the background. onResume reads the filter, sort column and direction from the
 * launching intent, and showPics reloads the shared cursor. The adapter, the click handlers, the
 * swipe listener and the download dialog all move that one cursor, so each reader positions it
 * before reading. IMGTYPE chooses title or snapshot pictures, and its prefix plus the game name
 * plus ".tbn" under the picPath preference names the cached file. The content view switches
 * between the grid and a single ImageView, and isGridShown records which one is showing.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class PicOverview extends ActionBarActivity implements
		android.widget.AdapterView.OnItemClickListener,
		android.widget.AdapterView.OnItemLongClickListener {

	/**
	 * Opened in onCreate and closed in onDestroy; its getGames result becomes _cursor.
	 */
	DatabaseHelper dbHelper;
	SharedPreferences prefs;
	GridView mGrid;

	final int DOWNLOAD_ID = 0;
	final int SHOWDETAILS_ID = 1;

	/**
	 * Shared file-name prefix, "t_" or "s_"; several methods set it from IMGTYPE right before
	 * building a path.
	 */
	String prefix = "t_";
	boolean isRunning = false;

	/**
	 * Defaults only; onResume replaces all three with intent extras before the first query.
	 */
	String where = "1";
	String orderby = "name";
	String direction = "ASC";
	/**
	 * Position of the last ACTION_DOWN on the full-size picture, compared with the ACTION_UP
	 * position to detect a swipe.
	 */
	int x_start = 0;
	int y_start = 0;

	/**
	 * A release more than 200 pixels left or right of the press counts as a swipe.
	 */
	final int SWIPE_LENGTH = 200;
	final int Y_AREA = 200;

	final String TAG = "PicOverview";

	/**
	 * Current query result; showPics closes and replaces it.
	 */
	Cursor _cursor;

	final int SNAP = 0;
	final int TITLE = 1;

	/**
	 * Starts as TITLE, matching the "Titles" subtitle set in onCreate.
	 */
	int IMGTYPE = TITLE;
	boolean isGridShown = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DatabaseHelper(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.pics_overview);
		getSupportActionBar().setSubtitle("Titles");

		mGrid = (GridView) findViewById(R.id.myGrid);
		// The adapter reports zero rows while _cursor is still null, so the grid stays empty until
		// onResume runs the query.
		mGrid.setAdapter(new PicsAdapter(this));
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
		// The column width preference is stored as a string, defaulting to "60", and is parsed as
		// an integer.
		int width = Integer.valueOf(prefs.getString("picColWidth", "60"));
		mGrid.setColumnWidth(width);
	}

	@Override
	public void onResume() {
		super.onResume();

		where = getIntent().getStringExtra("net.beldavel.where");
		orderby = getIntent().getStringExtra("net.beldavel.orderby");
		direction = getIntent().getStringExtra("net.beldavel.direction");
		showPics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.picoverview_menu, menu);
		MenuItem action_type = menu.findItem(R.id.action_type);
		// The toggle item names the type it would switch to, so snapshot mode offers "Titles";
		// invalidateOptionsMenu after a toggle reruns this.
		switch (IMGTYPE) {
		case SNAP:
			action_type.setTitle("Titles");
			break;
		case TITLE:
			action_type.setTitle("Snaps");
			break;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		System.out.println(item.getItemId());
		if (item.getItemId() == R.id.action_update) {
			// The confirmation counts every row of the query, including cached pictures that may
			// be skipped below.
			_cursor.moveToPosition(-1);
			LinearLayout ll_dialog = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.overwrite_dialog, null);
			((TextView) ll_dialog.findViewById(R.id.textView1)).setText(
					"Really download " + _cursor.getCount() + " pictures?");
			final CheckBox cb_overwrite = (CheckBox) ll_dialog
					.findViewById(R.id.cb_overwrite);
			new AlertDialog.Builder(PicOverview.this)
					.setTitle("Are you sure?")
					.setView(ll_dialog)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String[] nameArray;
									Vector<String> nameVec = new Vector<String>();
									String name;
									String path = prefs.getString("picPath", "");
									switch (IMGTYPE) {
									case SNAP:
										prefix = "s_";
										break;
									case TITLE:
										prefix = "t_";
										break;
									}
									File picfile;

									// A missing file is always queued; an existing one only when
									// overwrite is checked. With 3 rows, 2 of them cached and the
									// box unchecked, one name is downloaded.
									boolean shouldOverwrite = cb_overwrite.isChecked();
									_cursor.moveToPosition(-1);
									while (_cursor.moveToNext()) {
										name = _cursor
												.getString(_cursor
														.getColumnIndex("name"));
										picfile = new File(path + prefix + name
												+ ".tbn");
										if (picfile.exists()) {
											if (shouldOverwrite) {
												nameVec.add(name);
											}
										} else {
											nameVec.add(name);
										}
									}

									nameArray = nameVec.toArray(new String[nameVec.size()]);
									// A null view means the batch reloads the grid when it
									// finishes.
									new ImageDownloader(IMGTYPE, null)
											.execute(nameArray);

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							}).show();
		} else if (item.getItemId() == R.id.action_type) {
			// Switching type reloads the grid through showPics and puts the grid back as content,
			// since a full-size picture may be showing; the subtitle and menu title follow the new
			// type.
			switch (IMGTYPE) {
			case SNAP:
				prefix = "t_";
				IMGTYPE = TITLE;
				showPics();
				setContentView(mGrid);
				getSupportActionBar().setSubtitle("Titles");
				isGridShown = true;
				invalidateOptionsMenu();
				break;
			case TITLE:
				prefix = "s_";
				IMGTYPE = SNAP;
				showPics();
				setContentView(mGrid);
				getSupportActionBar().setSubtitle("Snapshots");
				isGridShown = true;
				invalidateOptionsMenu();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void showPics() {
		// the cursor of the previous grid is replaced, so it is closed first
		if (_cursor != null)
			_cursor.close();
		_cursor = dbHelper.getGames(where, orderby, direction);
		System.out.println("game cursor size: " + _cursor.getCount());
		// A fresh adapter makes the grid re-read its count and rows from the new cursor.
		mGrid.setAdapter(new PicsAdapter(this));
		
		isGridShown = true;
	}

	/**
	 * Reads rows straight from the outer cursor by position. getItem has no object to return, and
	 * getItemId yields the row's "_id", which arrives as the id in onItemClick.
	 */
	public class PicsAdapter extends BaseAdapter {
		
		/**
		 * Labels longer than 20 characters are cut, so a 25-character description shows its first
		 * 20 characters followed by "...".
		 */
		final int MAXLENGTH = 20;

		private Context mContext;

		public PicsAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return _cursor != null ? _cursor.getCount() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {

			// An out-of-range position gives id 0.
			return _cursor.moveToPosition(position) ? _cursor.getInt(_cursor.getColumnIndex("_id")) : 0;

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout retView = (LinearLayout) convertView;

			// A recycled row is reused as it is; a new one is inflated only when none is offered.
			if (retView == null) {
				LayoutInflater inflater = getLayoutInflater();
				retView = (LinearLayout) inflater.inflate(
						R.layout.pics_overview_entry, parent, false);
			}

			ImageView imageView = (ImageView) retView
					.findViewById(R.id.entry_image);
			TextView label = (TextView) retView.findViewById(R.id.entry_name);
			
			// This moves the shared cursor, so code outside the adapter cannot rely on its
			// position after the grid draws.
			if (_cursor.moveToPosition(position)) {
				String desc = _cursor.getString(_cursor
						.getColumnIndex("desc"));
				if(desc.length() > MAXLENGTH) desc = desc.substring(0, MAXLENGTH) + "...";
				String name = _cursor.getString(_cursor.getColumnIndex("name"));
				label.setText(desc);
				String path = prefs.getString("picPath", "");

				try {
					switch (IMGTYPE) {
					case SNAP:
						prefix = "s_";
						break;
					case TITLE:
						prefix = "t_";
						break;
					}
					// picPath is concatenated without a separator, so a path of "/pics/" and name
					// "abc" in title mode gives "/pics/t_abc.tbn".
					File picfile = new File(path + prefix + name + ".tbn");
					if (picfile.exists()) {
						Log.d("PicOverview", "File cached " + path + prefix
								+ name + ".tbn");
						imageView.setImageBitmap(BitmapFactory
								.decodeFile(path + prefix + name + ".tbn"));
					} else {
						// A warning icon stands in for a picture that has not been downloaded.
						imageView.setImageBitmap(BitmapFactory
								.decodeResource(getResources(),
										R.drawable.ic_action_warning));

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return retView;
		}

	}

	@Override
	public void onBackPressed() {

		// While a single picture is showing, Back returns to the grid and restores the type
		// subtitle instead of leaving the activity.
		if (!isGridShown) {
			setContentView(mGrid);
			switch (IMGTYPE) {
			case SNAP:
				getSupportActionBar().setSubtitle("Snapshots");
				break;
			case TITLE:
				getSupportActionBar().setSubtitle("Titles");
				break;
			}
			isGridShown = true;
			invalidateOptionsMenu();
		} else {

			super.onBackPressed();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_cursor.close();
		dbHelper.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		System.out.println("id " + id + " clicked");
		ImageView iv = (ImageView) v.findViewById(R.id.entry_image);
		// Reuses the bitmap already shown in the grid cell rather than decoding the file again.
		Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();

		// Leaves the cursor on the clicked row, which the swipe listener then steps forward or
		// back from.
		_cursor.moveToPosition(position);
		String desc = _cursor.getString(_cursor.getColumnIndex("desc"));

		ImageView img = new ImageView(this);
		img.setOnTouchListener(myOnTouchListener);
		img.setImageBitmap(bitmap);
		setContentView(img);
		getSupportActionBar().setSubtitle(desc);
		isGridShown = false;

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
			long id) {
		System.out.println("long clicked2: " + pos);
		ImageView iv = (ImageView) v.findViewById(R.id.entry_image);
		download(pos, iv);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	private void download(int position, ImageView iv) {
		_cursor.moveToPosition(position);
		String name = _cursor.getString(_cursor.getColumnIndex("name"));
		System.out.println("name on position " + position + " " + name);
		// Passing the cell's ImageView makes the finished download replace that cell's image
		// instead of reloading the whole grid.
		new ImageDownloader(IMGTYPE, iv).execute(name);
	}

	/**
	 * One instance downloads a list of game names. The progress dialog is built in the constructor
	 * on the UI thread. The cancel button and dismissing the dialog both set stopDownload, which
	 * the loop checks before each name, so the file in progress still completes.
	 */
	private class ImageDownloader extends AsyncTask<String, String, Bitmap> {

		String urlTitle = "http://www.progettosnaps.net/mameDB/titles/";
		String urlSnap = "http://www.progettosnaps.net/mameDB/snap/";
		AlertDialog downloadDialog;
		boolean stopDownload = false;
		/**
		 * counter is the index of the current name and size is the total number of names; together
		 * they give the progress percentage.
		 */
		int counter = 0;
		int size = 0;
		int _type;
		ImageView _iv;

		public ImageDownloader(int type, ImageView iv) {
			_type = type;
			_iv = iv;

			LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
					R.layout.import_dialog, null);

			Button cancel = (Button) ll.findViewById(R.id.btn_cancel);
			cancel.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					stopDownload = true;
				}
			});

			downloadDialog = new AlertDialog.Builder(PicOverview.this)
					.setTitle("Downloading").setView(ll)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							stopDownload = true;

						}
					}).create();

		}

		@Override
		protected void onPreExecute() {

			if (downloadDialog != null) {
				downloadDialog.show();
			}

		}

		@Override
		protected Bitmap doInBackground(String... args) {

			URL url = null;
			InputStream input;
			HttpURLConnection connection;
			// Starts as the warning icon, so that icon is the result when downloading is disabled;
			// otherwise the result is the last decoded picture.
			Bitmap myBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_action_warning);

			String path = prefs.getString("picPath", "");
			File pathDir = new File(path);
			// A local prefix keeps this background thread from writing the activity's shared
			// field.
			String prefix = "";
			size = args.length;
			for (int i = 0; i < args.length && !stopDownload; i++) {

				counter = i;
				String fname = args[i];
				// Sends the current name to onProgressUpdate on the UI thread before fetching it.
				publishProgress(fname);

				Log.i(TAG, "Background thread ImageDownLoader starting with "
						+ _type + ": " + fname);

				try {
					switch (_type) {
					case SNAP:
						// The remote file is the game name with ".png" appended to the base URL
						// for the type.
						url = new URL(urlSnap + fname + ".png");
						prefix = "s_";
						break;
					case TITLE:
						url = new URL(urlTitle + fname + ".png");
						prefix = "t_";
						break;

					}

					// The dwnlPics preference defaults to true; when it is off, the loop only
					// reports progress.
					if (prefs.getBoolean("dwnlPics", true)) {
						Log.d(TAG, "Forcing download with " + url);
						connection = (HttpURLConnection) url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						input = connection.getInputStream();

						myBitmap = BitmapFactory.decodeStream(input);
						input.close();
						connection.disconnect();
						// The picture is saved only if the picPath directory exists and the stream
						// decoded to a bitmap with a nonzero width.
						if (pathDir.exists()) {
							if (myBitmap != null) {
								if (myBitmap.getWidth() > 0) {
									File f = new File(path + prefix + fname
											+ ".tbn");

									Log.d(TAG, "saving pic " + path + prefix
											+ fname + ".tbn");
									FileOutputStream out = new FileOutputStream(
											f);
									// Stored as JPEG at quality 100 under the ".tbn" name, which
									// BitmapFactory.decodeFile reads back regardless of the
									// extension.
									myBitmap.compress(
											Bitmap.CompressFormat.JPEG, 100, out);
									out.close();
								}
							}
						}
					}
				} catch (FileNotFoundException e) {
					// A failure for one name is logged and the loop moves on to the next name.
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return myBitmap;

		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Download cancelled");
			stopDownload = true;

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

			// The percentage is computed by integer division: the third of 8 names has counter 2,
			// so the bar shows 2 * 100 / 8 = 25.
			if (downloadDialog != null) {
				((TextView) downloadDialog.findViewById(R.id.file))
						.setText("" + progress[0]);
				((ProgressBar) downloadDialog.findViewById(R.id.progressBar1))
						.setProgress(counter * 100 / size);
			}

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (downloadDialog != null) {
				if (downloadDialog.isShowing()) {
					downloadDialog.dismiss();
				}
			}
			// A single download updates its grid cell, while a batch started from the menu reloads
			// the grid so the new files appear.
			if (_iv != null) {
				_iv.setImageBitmap(result);
			} else {
				showPics();
			}
		}

	}

	/**
	 * Handles touches on the full-size picture: a horizontal swipe changes the game and a short
	 * movement returns to the grid.
	 */
	View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			final int eventaction = event.getAction();
			int X = (int) event.getX();
			int Y = (int) event.getY();
			System.out.println("eventaction: " + eventaction + ", x: " + X
					+ ", y: " + Y);
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				x_start = X;
				y_start = Y;
				break;
			case MotionEvent.ACTION_UP:
				// Pressing at x=500 and releasing at x=250 moves 250 pixels left, which exceeds
				// 200 and shows the next game.
				if (x_start - X > SWIPE_LENGTH) {
					System.out.println("left swipe on chart");
					// Stepping past the last row wraps around to the first.
					if (!_cursor.moveToNext()) {
						_cursor.moveToFirst();
					}
					String name = _cursor.getString(_cursor
							.getColumnIndex("name"));
					String desc = _cursor.getString(_cursor
							.getColumnIndex("desc"));
					getSupportActionBar().setSubtitle(desc);
					ImageView iv = (ImageView) v;
					String path = prefs.getString("picPath", "");
					try {

						// Looks up the cached file the same way getView does, with the warning
						// icon when no file exists.
						switch (IMGTYPE) {
						case SNAP:
							prefix = "s_";
							break;
						case TITLE:
							prefix = "t_";
							break;
						}
						File picfile = new File(path + prefix + name + ".tbn");
						if (picfile.exists()) {
							Log.d(TAG, "File cached " + path + prefix + name
									+ ".tbn");
							iv.setImageBitmap(BitmapFactory.decodeFile(path
									+ prefix + name + ".tbn"));
						} else {
							iv.setImageBitmap(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.ic_action_warning));

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (X - x_start > SWIPE_LENGTH) {
					System.out.println("right swipe on chart");
					// Stepping before the first row wraps around to the last.
					if (!_cursor.moveToPrevious()) {
						_cursor.moveToLast();
					}
					String name = _cursor.getString(_cursor
							.getColumnIndex("name"));
					String desc = _cursor.getString(_cursor
							.getColumnIndex("desc"));
					getSupportActionBar().setSubtitle(desc);
					ImageView iv = (ImageView) v;
					String path = prefs.getString("picPath", "");
					try {
						switch (IMGTYPE) {
						case SNAP:
							prefix = "s_";
							break;
						case TITLE:
							prefix = "t_";
							break;
						}
						File picfile = new File(path + prefix + name + ".tbn");

						if (picfile.exists()) {
							Log.d(TAG, "File cached " + path + prefix + name
									+ ".tbn");
							iv.setImageBitmap(BitmapFactory.decodeFile(path
									+ prefix + name + ".tbn"));
						} else {
							iv.setImageBitmap(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.ic_action_warning));

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {// show grid
					Log.d(TAG, "onClick picture");
					setContentView(mGrid);
					switch (IMGTYPE) {
					case SNAP:
						getSupportActionBar().setSubtitle("Snapshots");
						break;
					case TITLE:
						getSupportActionBar().setSubtitle("Titles");
						break;
					}

					isGridShown = true;
				}
				break;
			}
			// Returning true for ACTION_DOWN is what lets this listener receive the matching
			// ACTION_UP.
			return true; // indicate event was handled
		}
	};

}
