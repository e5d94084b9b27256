/*
 * Shows one game's database record, chosen by the row id in the launching intent, and lets the
 * user open related game lists or web pages. onResume opens the helper and calls showGame, which
 * fills the layout, lists clones and starts two ImageLoader tasks. onPause closes the helper, so
 * every database call must fall between those two. The field name, set by showGame, is shared by
 * the clone query, both loaders and the two web buttons. Loaded bitmaps come back on the UI thread
 * into the thumbnails and into the full-size fields that the tap-to-enlarge views show.
 */
package net.beldavel.mamedb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GameDetails extends ActionBarActivity implements View.OnClickListener{

	LinearLayout ll_gamedetails;
	DatabaseHelper dbHelper;
	long gameid;
	ImageView cover;
	Bitmap cover_org;
	String coverId;
	SharedPreferences prefs;

	LayoutInflater inflater;

	SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy", Locale.getDefault());
	DecimalFormat decimalFormat = new DecimalFormat("0.00");

	String oldid = "";

	ProgressDialog pDialog;
	final int UPDATE_ID = 0;
	final String TAG = "GameDetails";
	final int SNAP=0;
	final int TITLE=1;
	
	ImageView iv_imageTitle;
	ImageView iv_imageSnap;
	int width;
	int height;
	String name;
	
	Bitmap imageSnap;
	Bitmap imageTitle; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = getLayoutInflater();

		// Inflated once and kept, so the enlarged-image views can switch back to it with
		// setContentView without rebuilding the details.
		ll_gamedetails = (LinearLayout) inflater.inflate(
				R.layout.game_details, null);
		setContentView(ll_gamedetails);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		iv_imageTitle = (ImageView) findViewById(R.id.imageTitle);
		// Tapping the thumbnail fills the whole screen with the full-size bitmap, and tapping that
		// image brings back the details layout. Until the title loader finishes, imageTitle is
		// null and the enlarged view is blank.
		iv_imageTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView im = new ImageView(GameDetails.this);
				im.setImageBitmap(imageTitle);
				im.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setContentView(ll_gamedetails);
					}
				});
				setContentView(im);
			}
		});
		
		iv_imageSnap = (ImageView) findViewById(R.id.imageSnap);
		iv_imageSnap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView im = new ImageView(GameDetails.this);
				im.setImageBitmap(imageSnap);
				im.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setContentView(ll_gamedetails);
					}
				});
				setContentView(im);
			}
		});
		
		// The thumbnail size preferences are stored as strings, so non-numeric text throws
		// NumberFormatException here. Unset values give 85 by 126.
		this.width = Integer.parseInt(prefs.getString("picWidth", "85"));
		this.height = Integer.parseInt(prefs.getString("picHeight", "126"));
		System.out.println("width/height: "+this.width+"/"+this.height);
		
		
		Button btn_screenshots = (Button) findViewById(R.id.btn_screenshots);
		btn_screenshots.setOnClickListener(this);
		
		Button btn_mamedb = (Button) findViewById(R.id.btn_mamedb);
		btn_mamedb.setOnClickListener(this);
		
	}


	@Override
	public void onResume() {
		super.onResume();
		// A new helper on each resume pairs with the close in onPause.
		dbHelper = new DatabaseHelper(this);
		// Falls back to row id 1 when the intent carries no id.
		gameid = getIntent().getLongExtra("net.beldavel.gameid", 1);
		// This also leaves an enlarged image and returns to the details if the activity was paused
		// while one was showing.
		setContentView(ll_gamedetails);
		showGame();
	}

	@Override
	public void onPause() {
		super.onPause();
		dbHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_update:
			Toast.makeText(GameDetails.this, "To do", Toast.LENGTH_SHORT).show();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	  public void onClick(View v) {
	    if (v.getId() == R.id.b_size) {
	    	String setname = ((TextView)v).getText().toString();
	    	// Cuts the text at its first "(", so "abc (x)" becomes "abc". A "(" at index 0 is not
	    	// above 0, so the whole text is kept.
	    	if (setname.indexOf("(") > 0){
	    		setname = setname.substring(0, setname.indexOf("(")).trim();
	    	}
	    	Cursor c = dbHelper.getSeriesChildren(setname);
	    	// Each id is appended after a "','" separator, so the list opens with an empty entry.
	    	// Ids 7 and 9 give " _id IN('','7','9')", and no ids give " _id IN('')", which matches
	    	// no rows.
	    	String whereClause = " _id IN('";
	    	while (c.moveToNext()){
	    		whereClause += "','" + c.getString(0);
	    	}
	    	whereClause += "')";
	    	c.close();
	    	this.startActivity(new Intent(GameDetails.this, GameListActivity.class)
			.putExtra("de.example.yambro.whereClause", whereClause)
			.putExtra("de.example.yambro.whereClauseDesc", "in "+setname));
	    }
	    else if (v.getId() == R.id.b_stat_graphics) {
	    	// Builds the same kind of clause from the text in the graphics-status field, which is
	    	// passed to the helper as a studio name.
	    	String studio = ((TextView)v).getText().toString();
	    	Cursor c = dbHelper.getStudioGames(studio);
	    	String whereClause = " _id IN('";
	    	while (c.moveToNext()){
	    		whereClause += "','" + c.getString(0);
	    	}
	    	whereClause += "')";
	    	c.close();
	    	this.startActivity(new Intent(GameDetails.this, GameListActivity.class)
			.putExtra("de.example.yambro.whereClause", whereClause)
			.putExtra("de.example.yambro.whereClauseDesc", "von "+studio));
	    }
	    else if (v.getId() == R.id.b_version) {
	    	// Builds the same kind of clause from the version field, which is passed to the helper
	    	// as a publisher name.
	    	String publisher = ((TextView)v).getText().toString();
	    	Cursor c = dbHelper.getPublisherGames(publisher);
	    	String whereClause = " _id IN('";
	    	while (c.moveToNext()){
	    		whereClause += "','" + c.getString(0);
	    	}
	    	whereClause += "')";
	    	c.close();
	    	this.startActivity(new Intent(GameDetails.this, GameListActivity.class)
			.putExtra("de.example.yambro.whereClause", whereClause)
			.putExtra("de.example.yambro.whereClauseDesc", "von "+publisher));
	    }
	    else if (v.getId() == R.id.btn_screenshots) {
	        // Opens a web image search for the set name through ACTION_VIEW, so the system picks
	        // the browser. name stays null until showGame has read a row.
	        String searchUrl = "http://www.google.com/search?q="+name+"+mame+screenshot&tbm=isch";
	        Uri uri = Uri.parse(searchUrl);
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(it);
	    }
	    else if (v.getId() == R.id.btn_mamedb) {
	        // Builds a web page address from the set name and opens it the same way.
	        String mameUrl = "http://www.mamedb.com/game/"+name;
	        Uri uri = Uri.parse(mameUrl);
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(it);
	    }
	    
	  }

	
	/**
	 * Reads each column by name from the first row only. If the cursor is empty, the views keep
	 * their old text and name keeps its previous value, which then drives the clone query and the
	 * image loads.
	 */
	private void showGame() {
		Cursor game = dbHelper.getGameDetails(gameid);
		if (game.moveToFirst()){
			((TextView) findViewById(R.id.b_title)).setText(game.getString(game.getColumnIndex("desc")));
			((TextView) findViewById(R.id.b_subtitle)).setText(game.getString(game.getColumnIndex("manuf")) + " ("+
									game.getString(game.getColumnIndex("year")) + ")");
			String genres = game.getString(game.getColumnIndex("genre"));
			String catString = game.getString(game.getColumnIndex("category"));
			// category must not be null. An empty one leaves only the genre, while genre "Shooter"
			// with category "Vertical" shows "Shooter / Vertical".
			if (!catString.equals("")){
				genres += " / " + catString;
			}
			((TextView) findViewById(R.id.b_genres)).setText(genres);			
			
			String cloneof = game.getString(game.getColumnIndex("cloneof"));
			if (cloneof != null && !cloneof.equals("")){
				((TextView) findViewById(R.id.b_cloneof)).setText("Clone of: " + cloneof);
			}
			else{
				((TextView) findViewById(R.id.b_cloneof)).setText("");				
			}
			String romof = game.getString(game.getColumnIndex("romof"));
			if (romof != null && !romof.equals("")){
				((TextView) findViewById(R.id.b_romof)).setText("Rom of: " + romof);
			}
			else{
				((TextView) findViewById(R.id.b_romof)).setText("");				
			}
			String status = game.getString(game.getColumnIndex("status"));
			((TextView) findViewById(R.id.b_status)).setText(status);
			
			((TextView) findViewById(R.id.b_stat_sound)).setText(game.getString(game.getColumnIndex("stat_sound")));
			((TextView) findViewById(R.id.b_stat_emu)).setText(game.getString(game.getColumnIndex("stat_emu")));
			((TextView) findViewById(R.id.b_stat_col)).setText(game.getString(game.getColumnIndex("stat_col")));
			((TextView) findViewById(R.id.b_stat_graphics)).setText(game.getString(game.getColumnIndex("stat_graph")));
			((TextView) findViewById(R.id.b_maincpu)).setText(game.getString(game.getColumnIndex("maincpu")));
			((TextView) findViewById(R.id.b_version)).setText(game.getString(game.getColumnIndex("version")));
			((TextView) findViewById(R.id.b_size)).setText(decimalFormat.format(Double.valueOf(game.getString(game.getColumnIndex("size")))/1024.0)+"kB");
			name = game.getString(game.getColumnIndex("name"));
			((TextView) findViewById(R.id.g_name)).setText(name);
			
			ImageView iv = (ImageView)findViewById(R.id.status_available);
			// The value is read as text and parsed, so null or non-numeric text throws. A value of
			// 1 picks the available icons and anything else picks the missing ones. Then status
			// "good" gives green, "preliminary" gives orange, and any other status, null included,
			// gives red. For example, 0 with "preliminary" gives missing_orange.
			int available = Integer.valueOf(game.getString(game.getColumnIndex("available")));
			if (available == 1){
				//verfügbar
				if (status != null && status.equals("good")){
					iv.setImageBitmap(BitmapFactory.
							decodeResource(getResources(), R.drawable.available_green));
				}
				else if (status != null && status.equals("preliminary")){
					iv.setImageBitmap(BitmapFactory.
							decodeResource(getResources(), R.drawable.available_orange));
				}
				else{
					iv.setImageBitmap(BitmapFactory.
							decodeResource(getResources(), R.drawable.available_red));
				}
			}
			else{
				//nicht vorhanden
				if (status != null && status.equals("good")){
					iv.setImageBitmap(BitmapFactory.
							decodeResource(getResources(), R.drawable.missing_green));
				}
				else if (status != null && status.equals("preliminary")){
					iv.setImageBitmap(BitmapFactory.
							decodeResource(getResources(), R.drawable.missing_orange));
				}
				else{
					iv.setImageBitmap(BitmapFactory.
							decodeResource(getResources(), R.drawable.missing_red));
				}
			}
		}
		
		game.close();
		
		
		//clones
		TableLayout tl = (TableLayout) findViewById(R.id.tl_clones);
		tl.removeAllViews();
		// Selects games whose cloneof is this set's name, sorted by name ascending. Any match
		// replaces the "Clone of" line above with the heading "Clones:".
		Cursor clones = dbHelper.getGames("cloneof='"+name+"'","name","ASC");
		if (clones.getCount() > 0){
			((TextView) findViewById(R.id.b_cloneof)).setText("Clones:");
		}
		while (clones.moveToNext()){
			TableRow tr = new TableRow(this);
			TextView tv = new TextView(this);
			tv.setText(clones.getString(clones.getColumnIndex("desc")));
			tr.addView(tv);
			// Once the TextView is added to a TableRow, its params are TableRow.LayoutParams, a
			// subclass of LinearLayout.LayoutParams, so this cast holds. The 10-pixel left margin
			// indents each clone.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
			lp.setMargins(10,0,0,0);
			
			tl.addView(tr);
	    }
		clones.close();
		//load snapshot and title images
		new ImageLoader(SNAP).execute(name);
		new ImageLoader(TITLE).execute(name);
	}

	/**
	 * Fetches one image for a set name, with the kind fixed by the constructor as SNAP or TITLE.
	 * doInBackground first looks for a cached file, then may download and cache the image, and
	 * otherwise falls back to a warning icon. onPostExecute places the result on the UI thread.
	 */
	private class ImageLoader extends AsyncTask<String, Void, Bitmap> {
		String urlTitle = "http://www.progettosnaps.net/mameDB/titles/";
		String urlSnap = "http://www.progettosnaps.net/mameDB/snap/";
		int _type = 0;

		public ImageLoader (int type){
			this._type = type;
		}
		
		@Override
		protected Bitmap doInBackground(String... args) {
			String fname = args[0];
			Log.i(TAG, "Background thread ImageLoader starting with "+fname);
			URL url = null;
			// picPath is joined to the file name with no separator, so it must end with one. Path
			// "/x/" and snap "abc" give "/x/s_abc.tbn".
			String path = prefs.getString("picPath", "");
			File f2 = new File(path);
			
			Bitmap warningbm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_warning);
			String prefix = "";
			try {
				switch (_type){
				case SNAP:
					url = new URL(urlSnap+ fname + ".png");
					prefix = "s_";
					File pic = new File(path+prefix+fname+".tbn");
					// A cached file skips the network entirely. decodeFile can return null for an
					// unreadable file, and onPostExecute then leaves the views unchanged.
					if(pic.exists()){
						return BitmapFactory.decodeFile(pic.getPath());
					}
					
					break;
					
				case TITLE:
					url = new URL(urlTitle+ fname + ".png" );
					prefix = "t_";
					File pic2 = new File(path+prefix+fname+".tbn");
					if(pic2.exists()){
						return BitmapFactory.decodeFile(pic2.getPath());
					}
					break;
				}

				// Downloading is on unless the dwnlPics preference is false. When it is off, the
				// warning icon is returned.
				if (prefs.getBoolean("dwnlPics", true)){
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();

					Bitmap myBitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();

					// Caches only when the picture directory exists and the download decoded to a
					// non-empty bitmap. The file keeps the .tbn name the lookup above expects but
					// holds JPEG data at quality 100.
					if (f2.exists() && myBitmap != null && myBitmap.getWidth()>0){
						File f = new File(path+prefix+fname+".tbn");
						System.out.println("saving pic "+path+prefix+fname+".tbn");
						// a picture that can't be saved is still shown
						try {
							FileOutputStream out = new FileOutputStream(f);
						    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						    out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// This can be null when the stream was not a decodable image.
					return myBitmap;
				}
				return warningbm;
			}
			catch (FileNotFoundException e){
				e.printStackTrace();
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached after any of the caught I/O failures, such as an error status from the
			// server or no connection.
			return warningbm;
		}


		@Override
		protected void onPostExecute(Bitmap result) {
			// The thumbnail is scaled to the size preferences, and the full bitmap is kept for the
			// enlarge views.
			if (result != null){
				switch (_type){
					case SNAP:
						iv_imageSnap.setImageBitmap(ImageUtilities.createThumbnail(result, height, width));
						imageSnap = result;
						break;
					case TITLE:
						iv_imageTitle.setImageBitmap(ImageUtilities.createThumbnail(result, height, width));
						imageTitle = result;
						break;
				}				
			}
		}
		
	}
}
