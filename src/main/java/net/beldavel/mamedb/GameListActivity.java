/*
 * Lists games from the game database and lets the user sort, filter, export and curate them. Every
 * load goes through showGames, which starts GamesLoader to query with the user filter in where,
 * the caller's clause in extWhere and the chosen sort column and direction, then swaps the result
 * into the list on the UI thread. The sort and filter dialogs only change those shared fields and
 * then call showGames again. The filter dialog hands off to checkbox sub-dialogs through
 * showMyDialog, which store clause fragments that the next filter OK appends. Database helpers are
 * opened in onResume and closed in onPause, so queries belong between those two calls.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.beldavel.utils.FileBrowser;

/**
 * Registered as the item click listener for the list and for the picture grid, so a tap in either
 * opens the details of the tapped game through onItemClick.
 */
public class GameListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Just some short descriptions for this class
	 * - pics_overview_entry is the layout of one entry in the image overview (ImageView and TextView)
	 * - getCount of PicsAdapter returns the length of the cursor (number of games)
	 * - getItemId retrieves the game-id as long (0 if the position is not in the cursor)
	 * - getView retrieves data from the cursor (name and desc) and sets the ImageView and TextView
	 * 
	 */
	
	final String TAG = "ListGames";
	/**
	 * Valid only between onResume, which creates it, and onPause, which closes it.
	 */
	DatabaseHelper dbHelper;
	ListView lv;
	GridView mGrid;
	LayoutInflater inflater;
	ProgressDialog dialog;
	/**
	 * where always starts as "1", a condition true for every row, so filter fragments can be
	 * appended as " AND ..." and the query can always join it to extWhere with " AND ". orderby
	 * holds the column name the query sorts on.
	 */
	String where = "1", orderby = "desc";
	/**
	 * Clause taken from the starting intent; it is "1" when none was given, so joining it adds no
	 * restriction.
	 */
	String extWhere = "1";
	SharedPreferences prefs;
	boolean showList = true;
	/**
	 * Index 0 sorts ascending and 1 descending; the same words are used as tags to find the
	 * matching radio button in the sort dialog.
	 */
	String[] directions = { "ASC", "DESC" };
	int direction = 0;
	final int maxSelections = 10;
	/**
	 * Position of the last tapped row, restored after every reload so the list returns near the
	 * game the user opened.
	 */
	int _position = 0;
	DatabaseHelperInternal dbHelperInternal;
	
	/**
	 * Item ids for the options menu and for the row context menu.
	 */
	final int SHELF_ID = 1, WALL_ID = 3, TOGGLEAVAILABILITY_ID = 2, REMOVEFROMLIST_ID = 3, ADDTOLIST_ID = 4, LISTDETAILS_ID = 5;
	/**
	 * Set only when the intent's caller is "userlist"; it names the list that the remove action
	 * deletes from.
	 */
	long userlistID;
	/**
	 * Switches the context menu between adding to a list and removing from the current list.
	 */
	boolean calledFromUserlist;

	/**
	 * Values passed to showMyDialog to choose which checkbox sub-dialog opens.
	 */
	final int DIALOG_GENRE = 0, DIALOG_MAINCPU = 1, DIALOG_DECADES = 2;
	final int DIALOG_SETS = 3, DIALOG_STATUS = 4, DIALOG_CATEGORY = 5;
	/**
	 * Request code of the directory picker started by the export action, matched again in
	 * onActivityResult.
	 */
	final int EXPORT_FILE = 0;
	/**
	 * Export type handed to ExportTask: AVAILABLEIMPORT for the available and missing lists,
	 * CATVERIMPORT for the list of all games.
	 */
	final int AVAILABLEIMPORT = 0, CATVERIMPORT = 1;

	/**
	 * Each sub-dialog is built once and reused; filterDialog is rebuilt every time the filter
	 * action runs.
	 */
	AlertDialog filterDialog, filterDecades, filterGenre, filterMainCPU;
	AlertDialog filterSets, filterStatus, filterCategory;
	/**
	 * Confirmed state of each sub-dialog checkbox, indexed like the checkbox arrays; entry i is
	 * true when box i was ticked at the last OK, and every entry starts true when the boxes are
	 * first built.
	 */
	boolean ft_genres[], ft_maincpu[], ft_decade[], ft_sets[], ft_status[], ft_category[];

	/**
	 * Id of the radio button for the current sort column, used to preselect it in the sort dialog.
	 */
	int orderId = R.id.rb_name;
	/**
	 * Last text entered in each filter field, kept to prefill the filter dialog when it opens
	 * again.
	 */
	String titleFilterText = "", manufFilterText = "", plotFilterText = "", versionFilterText = "", statusFilterText = "", biosFilterText = " AND NOT isbios";
	final int ALL = 0, GOOD = 1, PRELIMINARY = 2, IMPERFECT = 3;
	/**
	 * Spinner positions remembered between openings of the filter dialog.
	 */
	int status = 0, versionCmp = 0;
	/**
	 * Clause fragments produced by the sub-dialogs, each starting with " AND "; a fragment is
	 * appended to where only while its checkbox is ticked at filter OK.
	 */
	String genreFilter = "", mainCPUFilter = "", decadesFilter = "", setsFilter = "";
	String studiosFilter = "", publisherFilter = "", statusFilter = "", categoryFilter = "";

	int selectedSeries = 0, selectedStudios = 0, selectedPublishers = 0;
	/**
	 * Checkbox states from the last filter OK, restored when the filter dialog opens again.
	 */
	boolean cbGenre = false, cbMainCPU = false, cbDecades = false, cbStudios = false;
	boolean cbSets = false, cbPublishers = false, cbStatus = false, cbCategory = false;
	boolean excludeBios = false;

	CheckBox sets_cb[], genre_cb[], status_cb[], decade_cb[], maincpu_cb[], category_cb[];
	LinearLayout ll_sets, ll_genre, ll_filter, ll_decades, ll_maincpu, ll_category;

	/**
	 * Checked availability and clone radio buttons, restored into the filter dialog and matched to
	 * clauses at OK.
	 */
	int checkedAvail = R.id.rbstat_all, checkedClones = R.id.rbclone_all;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_games);

		lv = (ListView) findViewById(R.id.lv_list);
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(true);
		lv.setTextFilterEnabled(true);

		inflater = getLayoutInflater();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The preference stores the sort index as a string, the way the sort dialog writes it, so
		// it is parsed here; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		String defSort = prefs.getString("defaultSort", "0");
		int defSortInt = Integer.valueOf(defSort);
		String defSortDir = prefs.getString("defaultSortDir", "ascending");

		Log.d(TAG, "defSort: " + defSort + " " + defSortDir);

		// Maps the stored index to a radio button id and a column name, matching the indices the
		// sort dialog writes; for example 2 selects rb_manuf and sorts on manuf. An unknown index
		// keeps the defaults, the name button with the desc column.
		switch (defSortInt) {
		case 0:
			orderId = R.id.rb_name;
			orderby = "desc";
			break;
		case 1:
			orderId = R.id.rb_year;
			orderby = "year";
			break;
		case 2:
			orderId = R.id.rb_manuf;
			orderby = "manuf";
			break;
		case 3:
			orderId = R.id.rb_status;
			orderby = "status";
			break;
		case 4:
			orderId = R.id.rb_genre;
			orderby = "genre";
			break;
		case 5:
			orderId = R.id.rb_category;
			orderby = "category";
			break;
		case 6:
			orderId = R.id.rb_version;
			orderby = "version";
			break;
		case 7:
			orderId = R.id.rb_size;
			orderby = "size";
			break;
		default:
			break;
		}

		// Any stored value other than "ascending" selects descending.
		if (defSortDir.equals("ascending"))
			direction = 0;
		else
			direction = 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// New helpers on every resume because onPause closes the previous ones.
		dbHelper = new DatabaseHelper(this);
		dbHelperInternal = new DatabaseHelperInternal(this);
  
		// Reread on every resume; the remove-from-list action writes its reduced clause back into
		// this extra, so the change survives leaving and returning to the screen.
		String whereClause = this.getIntent().getStringExtra("com.example.yambro.whereClause");
		if (whereClause == null || whereClause.equals("")) {
			extWhere = "1";
			this.getSupportActionBar().setSubtitle("");
		} else {
			extWhere = whereClause;
			this.getSupportActionBar().setSubtitle(getIntent().getStringExtra("com.example.yambro.whereClauseDesc"));
		}
		
		String calledFrom = this.getIntent().getStringExtra("com.example.yambro.caller");
		// The extra is a plain string compared by value; any other caller leaves the flag as it
		// was.
		if (calledFrom != null && calledFrom.equals("userlist")) {
			calledFromUserlist = true;
			userlistID = this.getIntent().getLongExtra("com.example.yambro.userlistID", 0);
		}
		
		// showGames also sets the subtitle again, replacing the one set above when a user filter
		// is active.
		showGames();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Both helpers are closed together; no query may run until onResume creates them again.
		dbHelper.close();
		dbHelperInternal.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_games, menu);
		// The wall entry is added in code after the inflated items, under WALL_ID.
		menu.add(0, WALL_ID, 0, R.string.menu_thewall);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.action_sort:
			// The sort dialog view is inflated fresh each time and preselected from orderId and
			// direction.
			ScrollView ll = (ScrollView) inflater.inflate(R.layout.list_games_sort, null);
			final RadioGroup rg = (RadioGroup) ll.findViewById(R.id.rg_sort);
			final RadioGroup rg_dir = (RadioGroup) ll.findViewById(R.id.rg_sortdir);
			final CheckBox cb_save = (CheckBox) ll.findViewById(R.id.cb_save);
			RadioButton rb = (RadioButton) ll.findViewById(orderId);
			rb.setChecked(true);
			// The direction button is found by tag, so the tags of the layout's direction buttons
			// must equal the strings in directions.
			rb = (RadioButton) ll.findViewWithTag(directions[direction]);
			rb.setChecked(true);
			new AlertDialog.Builder(this).setTitle("Sort").setView(ll).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int defaultSort = 0;
					String defaultSortDir = "ascending";

					// Changes take effect only on OK, since Cancel does nothing; the defaultSort
					// index written here must stay in step with the switch in onCreate.
					orderId = rg.getCheckedRadioButtonId();
					switch (orderId) {
					case R.id.rb_name:
						orderby = "desc";
						defaultSort = 0;
						break;
					case R.id.rb_year:
						orderby = "year";
						defaultSort = 1;
						break;
					case R.id.rb_manuf:
						orderby = "manuf";
						defaultSort = 2;
						break;
					case R.id.rb_status:
						orderby = "status";
						defaultSort = 3;
						break;
					case R.id.rb_genre:
						orderby = "genre";
						defaultSort = 4;
						break;
					case R.id.rb_category:
						orderby = "category";
						defaultSort = 5;
						break;
					case R.id.rb_version:
						orderby = "version";
						defaultSort = 6;
						break;
					case R.id.rb_size:
						orderby = "size";
						defaultSort = 7;
						break;
					default:
						break;
					}

					int checkedRadioButton = rg_dir.getCheckedRadioButtonId();
					switch (checkedRadioButton) {
					case R.id.ascending:
						direction = 0;
						defaultSortDir = "ascending";
						break;
					case R.id.descending:
						direction = 1;
						defaultSortDir = "descending";
						break;
					default:
						break;
					}

					// Saving is optional; without it the choice holds only for this activity
					// instance.
					if (cb_save.isChecked()) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("defaultSort", defaultSort + "");
						editor.putString("defaultSortDir", defaultSortDir);
						editor.commit();
					}

					showGames();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			}).show();
			break;
		case R.id.action_filter:
			// The filter dialog is inflated fresh and prefilled from the fields kept from the last
			// OK.
			ScrollView sl = (ScrollView) inflater.inflate(R.layout.list_games_filter, null);

			final EditText titleFilter = (EditText) sl.findViewById(R.id.title_filter);
			titleFilter.setText(titleFilterText);

			final EditText manufFilter = (EditText) sl.findViewById(R.id.manuf_filter);
			manufFilter.setText(manufFilterText);

			final EditText versionFilter = (EditText) sl.findViewById(R.id.et_version);
			versionFilter.setText(versionFilterText);
			final Spinner version_spinner = (Spinner) sl.findViewById(R.id.cmp_spinner);
			version_spinner.setSelection(versionCmp);

			final Spinner spin_status = (Spinner) sl.findViewById(R.id.Spinner01);
			spin_status.setSelection(status);

			final CheckBox cb_genre = (CheckBox) sl.findViewById(R.id.cb_genre);
			// Ticking this box opens the genre sub-dialog; unticking keeps the stored fragment,
			// which OK then skips.
			cb_genre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showMyDialog(DIALOG_GENRE);
					}
				}
			});
			// Restoring a ticked state here fires the listener, but showMyDialog acts only while
			// filterDialog is showing, and at this point the field still refers to the earlier,
			// hidden dialog.
			cb_genre.setChecked(cbGenre);
			
			final CheckBox cb_category = (CheckBox) sl.findViewById(R.id.cb_category);
			cb_category.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showMyDialog(DIALOG_CATEGORY);
					}
				}
			});
			cb_category.setChecked(cbCategory);

			final CheckBox cb_maincpu = (CheckBox) sl.findViewById(R.id.cb_maincpu);
			cb_maincpu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showMyDialog(DIALOG_MAINCPU);
					}
				}
			});
			cb_maincpu.setChecked(cbMainCPU);

			final CheckBox cb_status = (CheckBox) sl.findViewById(R.id.cb_status);
			cb_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showMyDialog(DIALOG_STATUS);
					}
				}
			});
			cb_status.setChecked(cbStatus);

			final RadioGroup rg_avail = (RadioGroup) sl.findViewById(R.id.rg_avail);
			rg_avail.check(checkedAvail);
			final RadioGroup rg_clones = (RadioGroup) sl.findViewById(R.id.rg_clones);
			rg_clones.check(checkedClones);

			final CheckBox cb_decades = (CheckBox) sl.findViewById(R.id.cb_decades);
			cb_decades.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showMyDialog(DIALOG_DECADES);
					}
				}
			});
			cb_decades.setChecked(cbDecades);

			final CheckBox bios_cb = (CheckBox) sl.findViewById(R.id.cb_bios);
			bios_cb.setChecked(excludeBios);

			final EditText plotFilter = (EditText) sl.findViewById(R.id.plot_filter);
			plotFilter.setText(plotFilterText);

			final CheckBox cb_studios = (CheckBox) sl.findViewById(R.id.cb_studios);
			final Spinner spin_studios = (Spinner) sl.findViewById(R.id.spin_studios);
			// The studio spinner is filled from the manufacturer view, sorted by manuf ascending.
			Cursor manufacturer = dbHelper.getView("v_manufacturer", "1", "manuf", "ASC");
			SimpleCursorAdapter studioAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, manufacturer,
					new String[] { "manuf" }, new int[] { android.R.id.text1 });
			studioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin_studios.setAdapter(studioAdapter);
			cb_studios.setChecked(cbStudios);
			spin_studios.setSelection(selectedStudios);

			final CheckBox cb_publisher = (CheckBox) sl.findViewById(R.id.cb_publisher);
			final Spinner spin_publishers = (Spinner) sl.findViewById(R.id.spin_publisher);
			cb_publisher.setChecked(cbPublishers);
			spin_publishers.setSelection(selectedPublishers);

			final CheckBox cb_sets = (CheckBox) sl.findViewById(R.id.cb_sets);
			final Spinner spin_sets = (Spinner) sl.findViewById(R.id.spin_sets);
			cb_sets.setChecked(cbSets);
			spin_sets.setSelection(selectedSeries);

			// Kept in a field because showMyDialog checks and cancels this dialog and each
			// sub-dialog's OK shows it again.
			filterDialog = new AlertDialog.Builder(this).setTitle("Filter").setView(sl)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// where is rebuilt from "1" on every OK, so only the options set now
						// count. Example: title "pac" with available only gives "1 AND (name LIKE
						// '%pac%' OR desc LIKE '%pac%') AND available=1".
						public void onClick(DialogInterface dialog, int whichButton) {
							where = "1";
							// user input is quoted for the SQL literals below
							if (!titleFilter.getText().toString().equals("")) {
								titleFilterText = titleFilter.getText().toString();
								where += " AND (name LIKE '%" + titleFilterText.replace("'", "''") + "%' OR desc LIKE '%" + titleFilterText.replace("'", "''") + "%')";
							} else {
								titleFilterText = "";
							}

							if (!manufFilter.getText().toString().equals("")) {
								manufFilterText = manufFilter.getText().toString();
								where += " AND (manuf LIKE '%" + manufFilterText.replace("'", "''") + "%')";
							} else {
								manufFilterText = "";
							}

							// The stored checkbox state is updated even when unticked, so the
							// dialog reopens as the user left it.
							cbGenre = cb_genre.isChecked();
							if (cbGenre) {
								where += genreFilter;
							}

							cbCategory = cb_category.isChecked();
							if (cbCategory) {
								where += categoryFilter;
							}

							cbMainCPU = cb_maincpu.isChecked();
							if (cbMainCPU) {
								where += mainCPUFilter;
							}

							cbDecades = cb_decades.isChecked();
							if (cbDecades) {
								where += decadesFilter;
							}

							cbStatus = cb_status.isChecked();
							if (cbStatus) {
								where += statusFilter;
							}

							// A ticked box appends a condition that drops rows whose isbios is
							// true.
							excludeBios = bios_cb.isChecked();
							if (excludeBios) {
								where += " AND NOT isbios";
							}

							// Text and spinner position are stored before the empty check, so they
							// are remembered even when no version clause is added.
							versionFilterText = versionFilter.getText().toString();
							versionCmp = version_spinner.getSelectedItemPosition();
							// The version text is padded with zeros on the left to three
							// characters, for example "5" becomes "005" and "12" becomes "012", so
							// the text comparison on v lines up with the stored values; longer
							// text stays as typed. The selected spinner text is placed between v
							// and the literal, so each spinner entry must be an SQL comparison
							// operator.
							if (!versionFilterText.equals("")) {
								if (versionFilterText.length() == 1)
									versionFilterText = "0" + versionFilterText;
								if (versionFilterText.length() == 2)
									versionFilterText = "0" + versionFilterText;
								where += " AND v " + version_spinner.getSelectedItem().toString() + "'" + versionFilterText.replace("'", "''") + "'";
							}

							// The all choice adds nothing; the others keep only rows with
							// available equal to 1 or 0.
							checkedAvail = rg_avail.getCheckedRadioButtonId();
							switch (checkedAvail) {
							case R.id.rbstat_all:
								break;
							case R.id.rbstat_avail:
								where += " AND available=1";
								break;
							case R.id.rbstat_missing:
								where += " AND available=0";
								break;
							default:
								break;
							}

							// Parent sets are rows with an empty cloneof; clones-only keeps the
							// rows where it is not empty.
							checkedClones = rg_clones.getCheckedRadioButtonId();
							switch (checkedClones) {
							case R.id.rbclone_all:
								break;
							case R.id.rbclone_noclone:
								where += " AND cloneof=''";
								break;
							case R.id.rbclone_clonesonly:
								where += " AND NOT cloneof=''";
								break;
							default:
								break;
							}

							showGames();
						}

					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					}).show();
			break;
		case R.id.action_export:
			// Asks the file browser for a directory; the answer arrives in onActivityResult under
			// EXPORT_FILE.
			Intent intent = new Intent(this, FileBrowser.class).putExtra("net.beldavel.type", "directory");
			startActivityForResult(intent, EXPORT_FILE);
			break;
		case R.id.action_picoverview:
			// The pictures screen receives the same combined clause and sort, so it shows the same
			// games in the same order.
			startActivity(new Intent(this, PicOverview.class)
			.putExtra("net.beldavel.where", where + " AND " + extWhere)
			.putExtra("net.beldavel.orderby", orderby)
			.putExtra("net.beldavel.direction", directions[direction])
			);
			break;			
		case WALL_ID:
			// The wall uses the rows already loaded in the list instead of querying again.
			GamesCursorAdapter adap = (GamesCursorAdapter) lv.getAdapter();
			Cursor c = adap.getCursor();
			// Rewinds to before the first row, since the list adapter may have left the cursor
			// anywhere; moveToNext then visits each row once.
			c.moveToPosition(-1);
			ArrayList<String> gamelist = new ArrayList<String>();
			while (c.moveToNext()) {
				String romname = c.getString(c.getColumnIndex("name"));
				gamelist.add(romname);
			}
			// An empty list shows a message instead of opening the wall.
			if (gamelist.size() > 0) {
				startActivity(new Intent(this, TheWall.class).putStringArrayListExtra("net.beldavel.filelist", gamelist));
			} else {
				Toast.makeText(this, "No covers found", Toast.LENGTH_LONG).show();
			}
			break;			
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns the chosen directory in the intent action; a null intent, as when the
		// picker closes without a choice, skips the export.
		if (requestCode == EXPORT_FILE && data != null) {
			final String path = data.getAction() + "/";
			LinearLayout ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.export_file, null);
			TextView tv_path = (TextView) ll.findViewById(R.id.path);
			tv_path.setText(path);

			final RadioGroup rg = (RadioGroup) ll.findViewById(R.id.rg_exporttype);

			final EditText file = (EditText) ll.findViewById(R.id.file);

			new AlertDialog.Builder(this).setTitle("Export").setView(ll).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The typed file name is joined to the directory, which already ends with a
					// slash.
					String fileName = path + file.getText().toString();
					LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.import_dialog, null);
					Cursor cursor;
					ExportTask exportTask;

					// Available and missing exports share one type and differ only in the row
					// filter; the catver export takes every game, sorted by name ascending.
					switch (rg.getCheckedRadioButtonId()) {
					case R.id.rb_avail:
						cursor = dbHelper.getGames(" available=1", "name", "ASC");
						exportTask = new ExportTask(GameListActivity.this, AVAILABLEIMPORT, cursor, ll);
						exportTask.execute(fileName);
						break;
					case R.id.rb_miss:
						cursor = dbHelper.getGames(" available=0", "name", "ASC");
						exportTask = new ExportTask(GameListActivity.this, AVAILABLEIMPORT, cursor, ll);
						exportTask.execute(fileName);
						break;
					case R.id.rb_catver:
						cursor = dbHelper.getGames("1", "name", "ASC");
						exportTask = new ExportTask(GameListActivity.this, CATVERIMPORT, cursor, ll);
						exportTask.execute(fileName);
						break;
					default:
						break;
					}

				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			}).show();

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Availability toggling is always offered; the other entries depend on whether the screen
		// was opened for a user list.
		menu.add(0, TOGGLEAVAILABILITY_ID, 0, getString(R.string.menu_toggleavailability)).setAlphabeticShortcut('t');
		if (calledFromUserlist) {
			menu.add(0, REMOVEFROMLIST_ID, 0, getString(R.string.menu_removefromlist)).setAlphabeticShortcut('a');
			menu.add(0, LISTDETAILS_ID, 0, getString(R.string.menu_details)).setAlphabeticShortcut('a');			
		} else {
			menu.add(0, ADDTOLIST_ID, 0, getString(R.string.menu_addtolist)).setAlphabeticShortcut('a');
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final long id = info.id;
		boolean retVal = true;
		switch (item.getItemId()) {
		case TOGGLEAVAILABILITY_ID:
			// The list reloads so the row shows its new availability.
			dbHelper.toggleAvailabilityStatus(info.id);
			showGames();
			break;
		case REMOVEFROMLIST_ID:
			new AlertDialog.Builder(this).setTitle("Are you sure?")
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The cursor is moved to the long-pressed row, info.position, to read that
					// game's name.
					GamesCursorAdapter adapter = (GamesCursorAdapter) lv.getAdapter();
					adapter.getCursor().moveToPosition(info.position);
					String romname = adapter.getCursor().getString(adapter.getCursor().getColumnIndex("name"));
					dbHelperInternal.deleteEntryFromUserList(romname, userlistID);
					// Rather than rebuilding the clause, the removed game's quoted name is
					// replaced by an empty literal, for example 'galaga' becomes '', so that row
					// no longer matches; the name is quoted with doubled single quotes so the text
					// matches how it appears in the clause.
					extWhere = extWhere.replace("'" + romname.replace("'", "''") + "'", "''");
					// Written back into the intent so the next onResume rereads the reduced
					// clause.
					getIntent().putExtra("com.example.yambro.whereClause", extWhere);
					System.out.println(extWhere);
					showGames();
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			}).show();			
			break;
		case LISTDETAILS_ID:
			Toast.makeText(this, "To Do", Toast.LENGTH_SHORT).show();
			break;
		case ADDTOLIST_ID:
			// With no lists the cursor is closed at once and a message shown; otherwise it backs
			// the spinner and is closed by whichever way the dialog ends: OK, Cancel or back.
			final Cursor userListCursor = dbHelperInternal.getUserLists();
			if (userListCursor == null || userListCursor.getCount() <= 0) {
				if (userListCursor != null && !userListCursor.isClosed())
					userListCursor.close();
				Toast.makeText(this, "No lists found", Toast.LENGTH_LONG).show();
			} else {
				LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.managelist_addentry, null);
				final Spinner spin = (Spinner) ll.findViewById(R.id.Spinner01);
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, userListCursor,
						new String[] { "name" }, new int[] { android.R.id.text1 });
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin.setAdapter(adapter);
				final EditText comment = (EditText) ll.findViewById(R.id.comment);
				new AlertDialog.Builder(this).setTitle("Add to List").setView(ll)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								GamesCursorAdapter adapter = (GamesCursorAdapter)lv.getAdapter();
								adapter.getCursor().moveToPosition(info.position);
								String romname = adapter.getCursor().getString(adapter.getCursor().getColumnIndex("name"));
								// getSelectedItemId yields the _id of the chosen list row through
								// the cursor adapter.
								dbHelperInternal.addEntryToUserList(romname, spin.getSelectedItemId(), comment.getText().toString());
								userListCursor.close();
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								userListCursor.close();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								userListCursor.close();
							}
						}).show();			}
			break;
		default:
			retVal = super.onContextItemSelected(item);
			break;
		}
		return retVal;
	}

	/**
	 * Runs the game query off the UI thread. Its argument is only logged; the clause, column and
	 * direction are read from the fields when the task runs.
	 */
	private class GamesLoader extends AsyncTask<String, Void, Cursor> {
		@Override
		protected Cursor doInBackground(String... args) {
			Log.i(TAG, "Background thread Games starting with " + args[0]);
			// The user and caller clauses are joined with AND; when either is "1" only the other
			// restricts the rows.
			return dbHelper.getGames(where + " AND " + extWhere, orderby, directions[direction]);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Cursor result) {
			// A null result leaves the screen as it was.
			if (result != null) {
				getSupportActionBar().setTitle(result.getCount() + " Games");
				// the rows of the previous load are replaced, so their cursor is closed
				if (lv.getAdapter() != null)
					((GamesCursorAdapter) lv.getAdapter()).getCursor().close();
				// The new adapter takes over the result cursor; the previous cursor is closed just
				// before.
				lv.setAdapter(new GamesCursorAdapter(GameListActivity.this, result));
				registerForContextMenu(lv);
				// Returns to the row last tapped, so coming back from details keeps the user's
				// place.
				lv.setSelection(_position);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}

	/**
	 * Shows a progress dialog that onPostExecute dismisses, starts the loader and then sets the
	 * subtitle without waiting: "filtered" when a user filter is set, otherwise the caller's
	 * description, or nothing when extWhere is "1".
	 */
	private void showGames() {
		showList = true;
		dialog = ProgressDialog.show(this, "", "Loading...");
		GamesLoader gl = new GamesLoader();
		gl.execute(where);

		if (!where.equals("1"))
			getSupportActionBar().setSubtitle(getString(R.string.filtered));
		else
			getSupportActionBar().setSubtitle(extWhere.equals("1") ? "" : getIntent().getStringExtra("com.example.yambro.whereClauseDesc"));

		registerForContextMenu(lv);
	}
	
	/**
	 * Replaces the whole content view with the picture grid; PicsAdapter takes its cursor from the
	 * list adapter, so the list must already be loaded.
	 */
	private void showPictures() {
		showList = false;
		setContentView(R.layout.pics_overview);
		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setAdapter(new PicsAdapter(this));
		mGrid.setOnItemClickListener(this);		
	}

	public class PicsAdapter extends BaseAdapter {
	    private Context mContext;
	    /**
	     * Taken once when the adapter is created and shared with the list rather than queried
	     * again.
	     */
	    Cursor _cursor = ((GamesCursorAdapter) lv.getAdapter()).getCursor();            
	    
	    public PicsAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	    	// A null cursor counts as no entries.
	    	return (_cursor != null ? _cursor.getCount() : 0);
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	    	return _cursor.moveToPosition(position) ? _cursor.getInt(_cursor.getColumnIndex("_id")) : 0;
	    }


	    // fills a grid entry with the cover image and the description of the game
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LinearLayout retView = (LinearLayout) convertView;
	        if (retView == null) {
	        	retView = (LinearLayout) getLayoutInflater().inflate(R.layout.pics_overview_entry, parent, false);
	        }
	        ImageView imageView = (ImageView) retView.findViewById(R.id.entry_image);
	        TextView label = (TextView) retView.findViewById(R.id.entry_name);
	        
	        String name = "", desc ="";
	        // A position outside the cursor leaves name and desc empty.
	        if (_cursor.moveToPosition(position)) {
	        	desc = _cursor.getString(_cursor.getColumnIndex("desc"));
	        	name = _cursor.getString(_cursor.getColumnIndex("name"));
	        }
	        imageView.setImageBitmap(ImageHash.getImage(name, false));
	        label.setText(desc);	        
	        return retView;
	    }
	}

	/**
	 * Acts only while the filter dialog is showing: it cancels that dialog and shows the
	 * sub-dialog for dialogID, whose OK shows the same filter dialog again with its input intact.
	 * Each checkbox layout is built once from its database view with all boxes ticked and reused
	 * afterwards.
	 */
	private void showMyDialog(int dialogID) {
		if (filterDialog.isShowing()) {
			filterDialog.cancel();
			switch (dialogID) {
			case DIALOG_GENRE:
				// The layout and arrays are built only on first use; later calls reuse them and
				// their confirmed state.
				if (ll_genre == null) {
					ll_genre = (LinearLayout) inflater.inflate(R.layout.list_games_filter_cbs, null);
					Cursor genreCursor = dbHelper.getView("v_genres", "1", "genre", "ASC");
					// Both arrays are sized from the cursor count, so box i and flag i belong to
					// row i of the view.
					genre_cb = new CheckBox[genreCursor.getCount()];
					ft_genres = new boolean[genreCursor.getCount()];

					TableLayout genre_table = (TableLayout) ll_genre.findViewById(R.id.filter_table);
					TableRow tr = new TableRow(GameListActivity.this);

					int i = 0;
					while (genreCursor.moveToNext()) {
						genre_cb[i] = new CheckBox(GameListActivity.this);
						genre_cb[i].setText(genreCursor.getString(genreCursor.getColumnIndex("genre")));
						ft_genres[i] = true;
						i++;
					}
					genreCursor.close();

					// Boxes go two per table row: an even index starts a row and an odd index adds
					// it to the table. With five boxes the rows are 0-1, 2-3 and 4; the last half
					// row is added after the loop, and an empty view adds no rows.
					for (int j = 0; j < genre_cb.length; j++) {
						if (j % 2 == 0)
							tr = new TableRow(GameListActivity.this);

						tr.addView(genre_cb[j]);

						if (j % 2 == 1) {
							genre_table.addView(tr);
						}
					}
					if (genre_cb.length % 2 == 1) {
						genre_table.addView(tr);
					}
				}

				// Check-all and check-none change only the boxes; the confirmed flags change only
				// at OK.
				Button checkAllGenres = (Button) ll_genre.findViewById(R.id.checkAll);
				checkAllGenres.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_genres.length; i++) {
							genre_cb[i].setChecked(true);
						}
					}
				});

				Button checkNoneGenres = (Button) ll_genre.findViewById(R.id.checkNone);
				checkNoneGenres.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_genres.length; i++) {
							genre_cb[i].setChecked(false);
						}
					}
				});

				// Boxes are reset to the state confirmed at the last OK, so ticks changed without
				// OK are dropped.
				for (int i = 0; i < ft_genres.length; i++) {
					genre_cb[i].setChecked(ft_genres[i]);
				}

				// The sub-dialog is created once and shown again later; its OK reads the current
				// boxes.
				if (filterGenre == null) {
					filterGenre = new AlertDialog.Builder(this).setTitle("Filter").setView(ll_genre)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Builds an IN list that starts with an empty literal and
									// strips it once anything follows. Example: two ticked genres
									// give "('','Shooter','Sports')", trimmed to
									// "('Shooter','Sports')"; with none ticked "('')" stays, which
									// matches only an empty genre.
									String temp_where = "(''";
									for (int i = 0; i < ft_genres.length; i++) {
										if (genre_cb[i].isChecked()) {
											temp_where += ",'" + genre_cb[i].getText().toString().replace("'", "''") + "'";
											ft_genres[i] = true;
										} else {
											ft_genres[i] = false;
										}
									}
									temp_where = (temp_where + ")").replace("('',", "(");
									genreFilter = " AND genre IN " + temp_where;
									filterDialog.show();
								}
							}).show();
				} else {
					filterGenre.show();
				}
				break;
			case DIALOG_MAINCPU:
				// Built the same way as the genre boxes, from the maincpu view.
				if (ll_maincpu == null) {
					ll_maincpu = (LinearLayout) inflater.inflate(R.layout.list_games_filter_cbs, null);
					Cursor mainCPUCursor = dbHelper.getView("v_maincpu", "1", "maincpu", "ASC");
					maincpu_cb = new CheckBox[mainCPUCursor.getCount()];
					ft_maincpu = new boolean[mainCPUCursor.getCount()];

					TableLayout maincpu_table = (TableLayout) ll_maincpu.findViewById(R.id.filter_table);
					TableRow tr = new TableRow(GameListActivity.this);

					int i = 0;
					while (mainCPUCursor.moveToNext()) {
						maincpu_cb[i] = new CheckBox(GameListActivity.this);
						maincpu_cb[i].setText(mainCPUCursor.getString(mainCPUCursor.getColumnIndex("maincpu")));
						ft_maincpu[i] = true;
						i++;
					}
					mainCPUCursor.close();

					for (int j = 0; j < maincpu_cb.length; j++) {
						if (j % 2 == 0)
							tr = new TableRow(GameListActivity.this);

						tr.addView(maincpu_cb[j]);

						if (j % 2 == 1) {
							maincpu_table.addView(tr);
						}
					}
					if (maincpu_cb.length % 2 == 1) {
						maincpu_table.addView(tr);
					}
				}

				Button checkAllMainCPU = (Button) ll_maincpu.findViewById(R.id.checkAll);
				checkAllMainCPU.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_maincpu.length; i++) {
							maincpu_cb[i].setChecked(true);
						}
					}
				});

				Button checkNoneMainCPU = (Button) ll_maincpu.findViewById(R.id.checkNone);
				checkNoneMainCPU.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_maincpu.length; i++) {
							maincpu_cb[i].setChecked(false);
						}
					}
				});

				for (int i = 0; i < ft_maincpu.length; i++) {
					maincpu_cb[i].setChecked(ft_maincpu[i]);
				}

				if (filterMainCPU == null) {
					filterMainCPU = new AlertDialog.Builder(this).setTitle("Filter").setView(ll_maincpu)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Builds an OR chain starting with 0, false in SQL; each
									// ticked box adds " OR maincpu = '...'", and with none ticked
									// the fragment is "(0)", which matches no row.
									String temp_where = "(0";
									for (int i = 0; i < ft_maincpu.length; i++) {
										if (maincpu_cb[i].isChecked()) {
											temp_where += " OR maincpu = '" + maincpu_cb[i].getText().toString().replace("'", "''") + "'";
											ft_maincpu[i] = true;
										} else {
											ft_maincpu[i] = false;
										}
									}
									temp_where += ")";
									mainCPUFilter = " AND " + temp_where;
									filterDialog.show();
								}
							}).show();
				} else {
					filterMainCPU.show();
				}
				break;

			case DIALOG_DECADES:
				// Built the same way as the genre boxes, from the decade view.
				if (ll_decades == null) {
					ll_decades = (LinearLayout) inflater.inflate(R.layout.list_games_filter_cbs, null);
					Cursor decadesCursor = dbHelper.getView("v_decades", "1", "decade", "ASC");
					decade_cb = new CheckBox[decadesCursor.getCount()];
					ft_decade = new boolean[decadesCursor.getCount()];

					TableLayout decades_table = (TableLayout) ll_decades.findViewById(R.id.filter_table);
					TableRow tr = new TableRow(GameListActivity.this);

					int i = 0;
					while (decadesCursor.moveToNext()) {
						decade_cb[i] = new CheckBox(GameListActivity.this);
						String decade = decadesCursor.getString(decadesCursor.getColumnIndex("decade"));
						// A three-character decade gets an "x" for display, so "198" shows as
						// "198x"; the OK handler strips it again.
						if (decade.length() == 3)
							decade += "x";
						decade_cb[i].setText(decade);
						ft_decade[i] = true;
						i++;
					}
					decadesCursor.close();

					for (int j = 0; j < decade_cb.length; j++) {
						if (j % 2 == 0)
							tr = new TableRow(GameListActivity.this);

						tr.addView(decade_cb[j]);

						if (j % 2 == 1) {
							decades_table.addView(tr);
						}
					}
					if (decade_cb.length % 2 == 1) {
						decades_table.addView(tr);
					}
				}

				Button checkAllDecades = (Button) ll_decades.findViewById(R.id.checkAll);
				checkAllDecades.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_decade.length; i++) {
							decade_cb[i].setChecked(true);
						}
					}
				});

				Button checkNoneDecades = (Button) ll_decades.findViewById(R.id.checkNone);
				checkNoneDecades.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_decade.length; i++) {
							decade_cb[i].setChecked(false);
						}
					}
				});

				for (int i = 0; i < ft_decade.length; i++) {
					decade_cb[i].setChecked(ft_decade[i]);
				}

				if (filterDecades == null) {
					filterDecades = new AlertDialog.Builder(this).setTitle("Filter").setView(ll_decades)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String temp_where = "(0";
									for (int i = 0; i < ft_decade.length; i++) {
										if (decade_cb[i].isChecked()) {
											String decade = decade_cb[i].getText().toString();
											// The "x" is removed so "198x" becomes the prefix
											// "198", matching years such as "1985" through LIKE
											// '198%'; an empty decade becomes LIKE '', matching
											// only an empty year. With nothing ticked the fragment
											// is "(0)".
											if (decade.endsWith("x"))
												decade = decade.substring(0, 3);
											if (decade.equals("")) {
												temp_where += " OR year LIKE ''";
											} else {
												temp_where += " OR year LIKE '" + decade + "%'";
											}
											ft_decade[i] = true;
										} else {
											ft_decade[i] = false;
										}
									}
									temp_where += ")";
									decadesFilter = " AND " + temp_where;
									filterDialog.show();
								}
							}).show();
				} else {
					filterDecades.show();
				}
				break;
			case DIALOG_SETS:
				break;

			case DIALOG_STATUS:
				// Built the same way as the genre boxes, from the status view.
				if (ll_filter == null) {
					ll_filter = (LinearLayout) inflater.inflate(R.layout.list_games_filter_cbs, null);
					Cursor statusCursor = dbHelper.getView("v_status", "1", "status", "ASC");
					status_cb = new CheckBox[statusCursor.getCount()];
					ft_status = new boolean[statusCursor.getCount()];

					TableLayout filter_table = (TableLayout) ll_filter.findViewById(R.id.filter_table);
					TableRow tr = new TableRow(GameListActivity.this);

					int i = 0;
					while (statusCursor.moveToNext()) {
						status_cb[i] = new CheckBox(GameListActivity.this);
						status_cb[i].setText(statusCursor.getString(statusCursor.getColumnIndex("status")));
						ft_status[i] = true;
						i++;
					}
					statusCursor.close();

					for (int j = 0; j < status_cb.length; j++) {
						if (j % 2 == 0)
							tr = new TableRow(GameListActivity.this);

						tr.addView(status_cb[j]);

						if (j % 2 == 1) {
							filter_table.addView(tr);
						}
					}
					if (status_cb.length % 2 == 1) {
						filter_table.addView(tr);
					}
				}

				Button checkAllStatus = (Button) ll_filter.findViewById(R.id.checkAll);
				checkAllStatus.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_status.length; i++) {
							status_cb[i].setChecked(true);
						}
					}
				});

				Button checkNoneStatus = (Button) ll_filter.findViewById(R.id.checkNone);
				checkNoneStatus.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_status.length; i++) {
							status_cb[i].setChecked(false);
						}
					}
				});

				for (int i = 0; i < ft_status.length; i++) {
					status_cb[i].setChecked(ft_status[i]);
				}

				if (filterStatus == null) {
					filterStatus = new AlertDialog.Builder(this).setTitle("Filter").setView(ll_filter)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Same OR chain as the main CPU filter, on the status column;
									// nothing ticked gives "(0)".
									String temp_where = "(0";
									for (int i = 0; i < ft_status.length; i++) {
										if (status_cb[i].isChecked()) {
											temp_where += " OR status = '" + status_cb[i].getText().toString().replace("'", "''") + "'";
											ft_status[i] = true;
										} else {
											ft_status[i] = false;
										}
									}
									temp_where += ")";
									statusFilter = " AND " + temp_where;
									filterDialog.show();
								}
							}).show();
				} else {
					filterStatus.show();
				}
				break;

			case DIALOG_CATEGORY:
				// Built the same way as the genre boxes, from the category view.
				if (ll_category == null) {
					ll_category = (LinearLayout) inflater.inflate(R.layout.list_games_filter_cbs, null);
					Cursor categoryCursor = dbHelper.getView("v_category", "1", "category", "ASC");
					category_cb = new CheckBox[categoryCursor.getCount()];
					ft_category = new boolean[categoryCursor.getCount()];

					TableLayout category_table = (TableLayout) ll_category.findViewById(R.id.filter_table);
					TableRow tr = new TableRow(GameListActivity.this);

					int i = 0;
					while (categoryCursor.moveToNext()) {
						category_cb[i] = new CheckBox(GameListActivity.this);
						category_cb[i].setText(categoryCursor.getString(categoryCursor.getColumnIndex("category")));
						ft_category[i] = true;
						i++;
					}
					categoryCursor.close();

					for (int j = 0; j < category_cb.length; j++) {
						if (j % 2 == 0)
							tr = new TableRow(GameListActivity.this);

						tr.addView(category_cb[j]);

						if (j % 2 == 1) {
							category_table.addView(tr);
						}
					}
					if (category_cb.length % 2 == 1) {
						category_table.addView(tr);
					}
				}

				Button checkAllCategory = (Button) ll_category.findViewById(R.id.checkAll);
				checkAllCategory.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_category.length; i++) {
							category_cb[i].setChecked(true);
						}
					}
				});

				Button checkNoneCategory= (Button) ll_category.findViewById(R.id.checkNone);
				checkNoneCategory.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < ft_category.length; i++) {
							category_cb[i].setChecked(false);
						}
					}
				});

				for (int i = 0; i < ft_category.length; i++) {
					category_cb[i].setChecked(ft_category[i]);
				}

				if (filterCategory == null) {
					filterCategory = new AlertDialog.Builder(this).setTitle("Filter").setView(ll_category)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Same IN list as the genre filter, on the category column;
									// nothing ticked leaves "('')".
									String temp_where = "(''";
									for (int i = 0; i < ft_category.length; i++) {
										if (category_cb[i].isChecked()) {
											temp_where += ",'" + category_cb[i].getText().toString().replace("'", "''") + "'";
											ft_category[i] = true;
										} else {
											ft_category[i] = false;
										}
									}
									temp_where = (temp_where + ")").replace("('',", "(");
									categoryFilter = " AND category IN " + temp_where;
									filterDialog.show();
								}
							}).show();
				} else {
					filterCategory.show();
				}
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// Stored so the reload that follows returning to this screen scrolls back to this row.
		_position = position;
		// The id supplied by the list or grid adapter is passed on as the game id.
		startActivity(new Intent(this, GameDetails.class).putExtra("net.beldavel.gameid", id));
	}
}
