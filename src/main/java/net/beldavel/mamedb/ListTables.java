/*
 * Shows a two-level list of games grouped by one column value, and opens a game's details when a
 * child row is tapped. onResume reads the role index from the intent, and that index picks the
 * view, the group column and the title from the parallel arrays. showList then starts a
 * TableLoader, which queries the grouped view off the UI thread using the current where clause,
 * order column and direction. onPostExecute wraps the result in a GameCursorAdapter, whose
 * getChildrenCursor queries the games of a group when that group expands. The sort and filter
 * dialogs change these shared fields and call showList again to reload.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows one grouped view, picked by the "net.beldavel.role" extra: each group is a distinct value
 * with its game count, and each child is a game in that group.
 */
public class ListTables extends ActionBarActivity implements AdapterView.OnItemClickListener {

	ExpandableListView		lv;
	ProgressDialog dialog;
	/**
	 * Group index of the last tapped child; each reload passes it to setSelection, so coming back
	 * from the details screen scrolls near the same group.
	 */
	int _position = 0;

	DatabaseHelper				dbHelper;
	final String	TAG = "ListTables";

	/**
	 * These three arrays are parallel and indexed by ROLE, whose values are the constants below (0
	 * to 6). For example, ROLE 3 queries v_manufacturer, titles the screen "Manufacturers" and
	 * groups and filters on the manuf column.
	 */
	String[]	mainTables = {"v_category", "v_genres", "v_maincpu", "v_manufacturer", "v_status", "v_version", "v_bios"};
	String[]	titles = {"Categories", "Genres", "Main cpus", "Manufacturers", "Status", "Versions", "Bios"};
	String[]	orderBys = {"category", "genre", "maincpu", "manuf", "status", "version", "bios"};
	String		orderby;
	/**
	 * Written by each background load with the count column of the chosen view, and read by the
	 * sort dialog. It stays empty until a load has run.
	 */
	String		orderByCountColName = "";

	final int CATEGORY		= 0;
	final int GENRES		= 1;
	final int MAINCPU		= 2;
	final int MANUFACTURER	= 3;
	final int STATUS		= 4;
	final int VERSION		= 5;
	final int BIOS			= 6;
	/**
	 * Reread from the intent on every onResume, with CATEGORY when the extra is absent.
	 */
	int	ROLE				= 0;

	/**
	 * orderId is the radio button preselected in the sort dialog. direction indexes directions: 0
	 * is ASC and 1 is DESC.
	 */
	int   orderId = R.id.rb_name;
	String[] directions = {"ASC", "DESC"};
	int   direction = 0;
	/**
	 * "1" is a condition true for every row. Filters are appended to it with AND, and showList
	 * treats any other value as a filtered view.
	 */
	String where = "1";
	String nameFilterText = "";
    LayoutInflater inflater;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_tables);
        lv = (ExpandableListView)findViewById(R.id.elv_books);
        lv.setFastScrollEnabled(true);
        lv.setTextFilterEnabled(true);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// The id passed on is the row id of the child in its children cursor, which is the
				// game id. Returning false leaves the click unconsumed.
				_position = groupPosition;
		        startActivity(new Intent(ListTables.this, GameDetails.class).putExtra("net.beldavel.gameid", id));
				return false;
			}
		});
        inflater = getLayoutInflater();
    }
 
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is opened by the first onResume and closed here, so a loader still querying
		// when the screen is left, and the rows on screen, keep an open database.
		dbHelper.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The helper is created once and then kept across resumes.
		if (dbHelper == null) dbHelper = new DatabaseHelper(this);
        // The loading dialog is dismissed only by onPostExecute, and only when it receives a
        // cursor.
        dialog = ProgressDialog.show(this, "", "Loading...");
        
        Intent i = getIntent();
        ROLE = i.getIntExtra("net.beldavel.role", CATEGORY);
        // Set only the first time, so a sort order chosen in the dialog survives a trip to the
        // details screen, even though every resume reloads the list.
        if (orderby == null) orderby = orderBys[ROLE];
        System.out.println("Role: "+ROLE);
        showList();
	}
	
	public void showList() {
        if(!where.equals("1")) {
	        getSupportActionBar().setSubtitle(getString(R.string.filtered));
        } else {
	        getSupportActionBar().setSubtitle("");
        }
        // doInBackground reads the where, orderby and direction fields itself; the passed value is
        // only logged.
        new TableLoader().execute(where);
		registerForContextMenu(lv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.list_tables_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		case R.id.action_sort:
            // Each time it opens, the sort dialog preselects buttons from the saved state. The
            // direction button is found by its tag, which must be "ASC" or "DESC".
            ScrollView ll = (ScrollView)inflater.inflate(R.layout.list_tables_sort, null);
            final RadioGroup rg = (RadioGroup) ll.findViewById(R.id.rg_clones);
            final RadioGroup rg_dir = (RadioGroup) ll.findViewById(R.id.rg_sortdir);
            CheckBox box = (CheckBox) ll.findViewById(R.id.cb_save);
            RadioButton rb = (RadioButton) ll.findViewById(orderId);
            rb.setChecked(true);
            rb = (RadioButton) ll.findViewWithTag(directions[direction]);
            rb.setChecked(true);
            
            new AlertDialog.Builder(this)
            .setTitle("Sort")
            .setView(ll)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// If neither known button is checked, orderby keeps its previous value. The
                	// same holds for direction below.
                	orderId = rg.getCheckedRadioButtonId();
                    switch(orderId){
                    case R.id.rb_name:
                    	orderby = orderBys[ROLE];
                        break;
                    case R.id.rb_count:
                    	orderby = orderByCountColName;
                        break;
                    }
                    int rdgroup = rg_dir.getCheckedRadioButtonId();
                    switch(rdgroup) {
                    case R.id.ascending:
                    	direction = 0;
                    	break;
                    case R.id.descending:
                    	direction = 1;
                    	break;
                    }
                    showList();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
            break;
		case R.id.action_filter:
	        LinearLayout sl = (LinearLayout)inflater.inflate(R.layout.list_tables_filter, null);
	        final EditText nameFilter = (EditText) sl.findViewById(R.id.nameText);
	        nameFilter.setText(nameFilterText);
	        
	        new AlertDialog.Builder(this)
	        .setTitle("Filter")
	        .setView(sl)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            // where is rebuilt from "1" on every OK, so filters never stack. For ROLE 3 and
	            // the text Nam, it becomes "1 AND manuf LIKE '%Nam%'", which matches any value
	            // containing Nam.
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	where = "1";
	            	// Empty text clears the remembered filter.
	            	if (!nameFilter.getText().toString().equals("")) {
	            		nameFilterText = nameFilter.getText().toString();
	            		// quotes are doubled so the text stays inside the SQL literal
	            		where += " AND "+orderBys[ROLE]+" LIKE '%"+nameFilterText.replace("'", "''")+"%'";
	            	} else {
	            		nameFilterText = "";
	            	}
	            	showList();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .show();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

    @Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        
	}

	/**
	 * Group rows are bound from the grouped-view cursor. Child rows come from a separate per-group
	 * query that getChildrenCursor runs.
	 */
	private class GameCursorAdapter extends SimpleCursorTreeAdapter {
		AlphabetIndexer alphaIndexer;
	    SimpleDateFormat sdfDB   = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
	    SimpleDateFormat sdfYear = new SimpleDateFormat ("yyyy", Locale.getDefault());
		
		public GameCursorAdapter(Context context, Cursor c, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childFrom, int[] childTo) {
			super(context, c, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			((TextView)view.findViewById(R.id.game_name)).setText(cursor.getString(cursor.getColumnIndex("desc")));
			((TextView)view.findViewById(R.id.game_genre)).setText(cursor.getString(cursor.getColumnIndex("genre")));
			// Shown as manufacturer then year in brackets, for example "Namco (1980)".
			String manufacturer = cursor.getString(cursor.getColumnIndex("manuf")) + " (" + cursor.getString(cursor.getColumnIndex("year")) + ")";
			((TextView)view.findViewById(R.id.game_manuf)).setText(manufacturer);

			String status = cursor.getString(cursor.getColumnIndex("status"));
			ImageView iv = (ImageView) view.findViewById(R.id.img_status);
			// The icon set depends on whether available is 1 (available) or not (missing). The
			// colour comes from status: "good" gives green, "preliminary" gives orange, and
			// anything else, null included, gives red.
			int available = Integer.valueOf(cursor.getString(cursor.getColumnIndex("available")));
			if (available == 1) {
				if(status != null && status.equals("good")) {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.available_green));
				} else if(status != null && status.equals("preliminary")) {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.available_orange));
				} else {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.available_red));
				}
			} else {
				if(status != null && status.equals("good")) {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_green));
				} else if(status != null && status.equals("preliminary")) {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_orange));
				} else {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_red));
				}
			}
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			// Column 2 of the group cursor is taken as the count, so a row reads like "Namco
			// (120)".
			String str = cursor.getString(cursor.getColumnIndex(orderBys[ROLE]));
			String count = cursor.getString(2);
			((TextView)view.findViewById(android.R.id.text1)).setText(str + " ("+count+")");
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Cursor ret = null;
			// Column 1 holds the group value for every role except BIOS. For BIOS, the name column
			// is used instead, and games are matched on romof.
			String groupvalue = groupCursor.getString(1);
			switch(ROLE) {
			case CATEGORY:
				ret = dbHelper.getViewChildren("category", groupvalue);
				break;
			case GENRES:
				ret = dbHelper.getViewChildren("genre", groupvalue);
				break;
			case MAINCPU:
				ret = dbHelper.getViewChildren("maincpu", groupvalue);
				break;
			case MANUFACTURER:
				ret = dbHelper.getViewChildren("manuf", groupvalue);
				break;
			case STATUS:
				ret = dbHelper.getViewChildren("status", groupvalue);
				break;
			case VERSION:
				ret = dbHelper.getViewChildren("version", groupvalue);
				break;
			case BIOS:
				groupvalue = groupCursor.getString(groupCursor.getColumnIndex("name"));
				ret = dbHelper.getViewChildren("romof", groupvalue);
				break;
			}
			return ret;
		}
	}
	
	private class TableLoader extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			Log.i(TAG , "Background thread "+mainTables[ROLE]+" starting with "+params[0]);
			Cursor c = null;
			// Each case also records the view's count column, which the sort dialog uses the next
			// time "by count" is picked. The field is written here on the background thread and
			// read on the UI thread.
			switch(ROLE){
			case CATEGORY:
				c = dbHelper.getView("v_category", where, orderby, directions[direction]);
				orderByCountColName = "categorycount";
				break;
			case GENRES:
				c = dbHelper.getView("v_genres", where, orderby, directions[direction]);
				orderByCountColName = "genrecount";
				break;
			case MAINCPU:
				c = dbHelper.getView("v_maincpu", where, orderby, directions[direction]);
				orderByCountColName = "maincpucount";
				break;
			case MANUFACTURER:
				c = dbHelper.getView("v_manufacturer", where, orderby, directions[direction]);
				orderByCountColName = "manufcount";
				break;
			case STATUS:
				c = dbHelper.getView("v_status", where, orderby, directions[direction]);
				orderByCountColName = "statuscount";
				break;
			case VERSION:
				c = dbHelper.getView("v_version", where, orderby, directions[direction]);
				orderByCountColName = "versioncount";
				break;
			case BIOS:
				c = dbHelper.getView("v_bios", where, orderby, directions[direction]);
				orderByCountColName = "bioscount";
				break;
			}
			return c;
		}
		
		@Override
		protected void onPostExecute(Cursor c) {
			// With a null cursor nothing on screen changes, and the loading dialog stays up.
			if (c != null) {
				GameCursorAdapter gca = new GameCursorAdapter(
						ListTables.this, 
						c, 
						android.R.layout.simple_expandable_list_item_1, 
						R.layout.list_games_row, 
						new String[] {orderBys[ROLE]}, 
						new int[] {android.R.id.text1}, 
						new String[] {"desc", "year", "manuf"}, 
						new int[] {R.id.game_name, R.id.game_manuf, R.id.game_});
				// the group and child rows of the previous load are replaced, so they are closed
				if (lv.getExpandableListAdapter() != null)
					((GameCursorAdapter) lv.getExpandableListAdapter()).changeCursor(null);
				lv.setAdapter(gca);
				lv.setSelection(_position);
				// This is the number of groups, not the number of games.
				int count = c.getCount();
				getSupportActionBar().setTitle(""+count+" "+titles[ROLE]);
				if(dialog != null)
					if(dialog.isShowing())
						dialog.dismiss();
			}
		}
		
	}
}
