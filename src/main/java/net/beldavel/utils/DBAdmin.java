/*
 * An activity for browsing and administering the app's SQLite databases, or a single database file
 * picked from storage. init reads table and view names from sqlite_master and builds one menu row
 * per table. Each row's widgets get ids in per-action ranges of 100, which onClick decodes back to
 * a table index; refreshData then fills in row counts. Picking a table swaps the content to a
 * paged grid built by showTable, and isMenuShown records which of the two screens is up, steering
 * onClick, the options menu and Back. Whole-file backup and restore run in InternalDatabaseCopier
 * and table CSV export and import in two runnables, all reporting to their dialogs through Handler
 * messages keyed by arg1, while table reads and writes go through the DatabaseHelperInt in
 * dbHelper, which init replaces on each refresh.
 */
package net.beldavel.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is the single click listener for every generated menu-row widget and grid header;
 * onClick tells them apart only by view id.
 */
public class DBAdmin extends ActionBarActivity implements OnClickListener {
	final String TAG = "DBAdmin";
	/**
	 * Table export and import separate fields with it. The export follows every field, including
	 * the last, with one.
	 */
	String delimiter = ";";

	/**
	 * Index into Context.databaseList() of the internal database being shown; it is saved in
	 * onSaveInstanceState and used again by onResume to pick INT_DB_NAME.
	 */
	int chosenDB = 0;
	/**
	 * Version read from the database file in init and handed to DatabaseHelperInt, so the helper
	 * is opened with the version the file already reports.
	 */
	int dbVersion = 0;

	/**
	 * Directory of the internal databases, set in onCreate and always ending in a slash, so
	 * INT_DB_NAME can be appended directly to form the full file path used by backup, restore and
	 * share.
	 */
	String INT_DB_PATH = "";
	String INT_DB_NAME = "";
	/**
	 * Column for showTable's ORDER BY; an empty value means no ordering, and init clears it on
	 * every refresh.
	 */
	String SORT_FIELD = "";
	/**
	 * Indexed by sortId, so 0 selects DESC and 1 selects ASC.
	 */
	String[] SORT_ORDER = {
			"DESC", "ASC"
	};
	/**
	 * Toggled between 0 and 1 on each header click in the grid.
	 */
	int sortId = 0;

	TableLayout mainmenu;
	ScrollView sv;
	ScrollView settingsView;

	SimpleDateFormat sdfS = new SimpleDateFormat("yyyyMMdd HHmmss");
	SimpleDateFormat fmtDates = new SimpleDateFormat("dd.MM.yyyy");
	SimpleDateFormat fmtDatesImp = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Stamp appended after an underscore to backup and share file names, so each copy of a
	 * database gets its own name.
	 */
	SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yy-MM-dd_HHmmss");
	
	LayoutInflater inflater;
	ImportTableThread impThread;
	ExportTableThread expThread;
	Thread importThread;
	ProgressDialog dialog;
	DatabaseHelperInt dbHelper;
	SQLiteDatabase extDB;
	/**
	 * Parallel to table_count, tablesView, entriesView and the four button arrays: index i in all
	 * of them is the i-th menu row, and in the same sqlite_master order.
	 */
	String[] tables;
	int[] table_count;
	/**
	 * Table the last click referred to; onActivityResult reads it after the file browser returns,
	 * so it must still hold the table chosen when the export or import was started.
	 */
	String table;
	TextView[] tablesView;
	TextView[] entriesView;
	String query;
	Button[] btn_deleteView;
	Button[] btn_dropView;
	Button[] btn_expView;
	Button[] btn_impView;
	/**
	 * Column names of the last grid query; showSettings and header clicks index into it.
	 */
	String[] colnames;
	/**
	 * Visibility flag per column of the grid, kept across pages and reset to all-visible when the
	 * column count changes.
	 */
	Boolean[] checkedCols;
	int sortCol;
	String extDBPath;

	
	final int VALUES = 0;
	final int TRADES = 1;
	private final int IMPORT_DATA_ID = 0;
	private final int EXPORT_DATA_ID = 1;
	private final int IMPORT_DB_ID = 2;
	private final int EXPORT_DB_ID = 3;
	private final int LOAD_DB_ID = 4;
	private final int ANALYZE_DB_ID = 5;
	boolean isMenuShown = true;

	/**
	 * When true, DatabaseHelperInt opens extDBPath directly instead of the internal database named
	 * INT_DB_NAME.
	 */
	boolean isExtDB = false;

	AlertDialog exportTableDialog;
	Handler _importHandler;

	////////////////////// navigation stuff /////////////////////////
	long offset = 0;
	/**
	 * Row count of the selected table, taken from table_count when it is opened; used as the upper
	 * bound when paging.
	 */
	long maxCursor = 0;
	/**
	 * Page size, used both as the LIMIT count and as the paging step.
	 */
	long numberOfEntries = 50;

	////////////////////// sort stuff //////////////////////////
	String sortOrder = "";
	String sortDir = "ASC";

	/////////////// internal DB copy stuff /////////////////////////
	AlertDialog internalDBCopyDialog;
	/**
	 * The current backup or restore task; its status decides whether onResume refreshes and
	 * whether cancelling the dialog is refused.
	 */
	InternalDatabaseCopier internalDBTask;
	/**
	 * Drives the backup or restore dialog from InternalDatabaseCopier. arg1 selects the step: 0
	 * shows the source path, 1 sets the size in kB as the progress maximum and wires the cancel
	 * button, 2 moves the progress bar, 3 reports completion or failure, and 4 reports
	 * cancellation.
	 */
	Handler internalDBCopyHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case 0: // filename to copy
					// Each step checks isShowing, so messages that arrive after the dialog has
					// been dismissed change nothing.
					if (internalDBCopyDialog.isShowing())
						((TextView) internalDBCopyDialog.findViewById(R.id.file)).setText("" + msg.obj);
					break;
				case 1: //init + filesize
					if (internalDBCopyDialog.isShowing()) {
						((TextView) internalDBCopyDialog.findViewById(R.id.size)).setText(msg.obj + " kB");
						((ProgressBar) internalDBCopyDialog.findViewById(R.id.progressBar1)).setMax((Integer) msg.obj);
						// The cancel button is wired only once the size message arrives, so it has
						// no effect before the copy has started reading.
						Button cancel = (Button) internalDBCopyDialog.findViewById(R.id.btn_cancel);
						cancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// cancel(true) interrupts the task; the copy loop then stops on
								// isCancelled and onCancelled runs instead of onPostExecute.
								if (internalDBTask != null && internalDBTask.getStatus() == Status.RUNNING) {
									internalDBTask.cancel(true);
								}
							}
						});

					}
					break;
				case 2: // progress
					if (internalDBCopyDialog.isShowing()) {
						((ProgressBar) internalDBCopyDialog.findViewById(R.id.progressBar1)).setProgress((Integer) msg.obj);
					}
					break;
				case 3: // close dialog
					if (internalDBCopyDialog.isShowing()) {
						((TextView) internalDBCopyDialog.findViewById(R.id.message)).setText("" + msg.obj);
						Button cancel = (Button) internalDBCopyDialog.findViewById(R.id.btn_cancel);
						cancel.setEnabled(false);
						Button ok = (Button) internalDBCopyDialog.findViewById(R.id.btn_ok);
						// OK becomes usable only at the end, and pressing it reloads the table
						// list so the restored or backed-up file is shown.
						ok.setEnabled(true);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								internalDBCopyDialog.dismiss();
								refreshData();
							}
						});
					}
					break;
				case 4: // close dialog on cancel
					if (internalDBCopyDialog.isShowing()) {
						((TextView) internalDBCopyDialog.findViewById(R.id.message)).setText("" + msg.obj);
						Button cancel = (Button) internalDBCopyDialog.findViewById(R.id.btn_cancel);
						cancel.setEnabled(false);
						Button ok = (Button) internalDBCopyDialog.findViewById(R.id.btn_ok);
						ok.setEnabled(true);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								internalDBCopyDialog.dismiss();
								refreshData();
							}
						});
					}
					break;
			}
		}
	};

	/**
	 * Shared by table export and import. arg1 0 means finished and 1 means error, while 2 is a
	 * progress step sent every 10 imported rows; arg2 carries the row count so far.
	 */
	Handler exportHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case 0: // finished
					((TextView) exportTableDialog.findViewById(R.id.message)).setText(msg.arg2 + " entries ex-/imported.");
					Button cancel = (Button) exportTableDialog.findViewById(R.id.btn_cancel);
					cancel.setEnabled(false);
					Button ok = (Button) exportTableDialog.findViewById(R.id.btn_ok);
					ok.setEnabled(true);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							exportTableDialog.dismiss();
						}
					});
					Toast.makeText(DBAdmin.this, msg.arg2 + " entries ex-/imported.", Toast.LENGTH_SHORT).show();
					break;
				case 1: // error
					Toast.makeText(DBAdmin.this, "error while ex-/importing", Toast.LENGTH_SHORT).show();
					Button cancel1 = (Button) exportTableDialog.findViewById(R.id.btn_cancel);
					cancel1.setEnabled(false);
					Button ok1 = (Button) exportTableDialog.findViewById(R.id.btn_ok);
					ok1.setEnabled(true);
					ok1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							exportTableDialog.dismiss();
						}
					});
					break;
				case 2: // progress
					((TextView) exportTableDialog.findViewById(R.id.message)).setText(msg.arg2 + " entries ex-/imported.");
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the menu screen but leaves loading to onResume, which always follows onCreate.
		super.onCreate(savedInstanceState);
		setTitle("DB Admin");
		inflater = getLayoutInflater();
		sv = (ScrollView) inflater.inflate(R.layout.dbadmin_layout, null);
		mainmenu = (TableLayout) sv.findViewById(R.id.TableLayout01);

		// A caller can open a database file by path through this extra; a null or empty value
		// keeps the internal database.
		extDBPath = getIntent().getStringExtra("net.beldavel.extDBPath");
		if (extDBPath != null && !extDBPath.equals("")) {
			isExtDB = true;
			System.out.println("using ext path " + extDBPath);
		}

		setContentView(sv);

		// From API 17 the data directory is taken from ApplicationInfo; older devices use the
		// conventional /data/data/<package>/databases/ path.
		if (Build.VERSION.SDK_INT >= 17) {
			INT_DB_PATH = getApplicationContext().getApplicationInfo().dataDir + "/databases/";
		} else {
			INT_DB_PATH = "/data/data/" + getApplicationContext().getPackageName() + "/databases/";
		}

		System.out.println("dbpath " + INT_DB_PATH);

	}

	/**
	 * In the grid view, Back returns to the table menu and restores its title and subtitle instead
	 * of leaving the activity.
	 */
	public void onBackPressed() {
		if (!isMenuShown) {
			setContentView(sv);
			getSupportActionBar().setTitle("DB Admin");
			if (isExtDB) {
				getSupportActionBar().setSubtitle(extDBPath);
			} else {
				getSupportActionBar().setSubtitle(INT_DB_NAME);
			}
			isMenuShown = true;
			invalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Two different menus depending on the visible screen; invalidateOptionsMenu after a
		// switch makes this run again.
		if (isMenuShown) {
			inflater.inflate(R.menu.dbadmin_menu, menu);
			menu.add(0, EXPORT_DB_ID, 0, "Backup DB").setAlphabeticShortcut('b');
			menu.add(0, IMPORT_DB_ID, 0, "Restore DB").setAlphabeticShortcut('r');
			menu.add(0, ANALYZE_DB_ID, 0, "Analyze DB").setAlphabeticShortcut('a');
		} else {
			inflater.inflate(R.menu.dbtable_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// Items from the XML menus are matched by resource id first; the switch below handles the
		// items added in code with small ids, and every other id falls through to super.
		if (item.getItemId() == R.id.menu_action_dblist) {
			chooseDB();
		} else if (item.getItemId() == R.id.menu_action_dbLoad) {
			startActivityForResult(new Intent(this, FileBrowser.class), LOAD_DB_ID);
		} else if (item.getItemId() == R.id.menu_action_displayCols) {
			showSettings();
		} else if (item.getItemId() == R.id.menu_action_sort) {
			showSort();
		}

		switch (item.getItemId()) {
			case IMPORT_DB_ID:
				startActivityForResult(new Intent(this, FileBrowser.class), IMPORT_DB_ID);
				break;
			case EXPORT_DB_ID:
				Spinner exportDestination = new Spinner(this);
				ArrayAdapter<String> spinnerDestinationsArrayAdapter = new ArrayAdapter<String>(
						this,
						android.R.layout.simple_spinner_dropdown_item,
						getResources().getStringArray(R.array.exportDestinations));
				exportDestination.setAdapter(spinnerDestinationsArrayAdapter);
				final CharSequence[] items = getResources().getStringArray(R.array.exportDestinations);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Export");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
						switch (item) {
							// Case 0 asks the file browser for a target directory; its answer
							// comes back through onActivityResult as EXPORT_DB_ID.
							case 0:
								startActivityForResult(new Intent(DBAdmin.this, FileBrowser.class)
								                               .putExtra("net.beldavel.type", "directory"), EXPORT_DB_ID);
								break;
							case 1:
								try {
									Intent share = new Intent(Intent.ACTION_SEND);
									share.setType("application/octet-stream");
									File sourcefile = new File(INT_DB_PATH
											                           + INT_DB_NAME);
									Date now = new Date(System.currentTimeMillis());
									String timestamp = sdfTimestamp.format(now);
									File destinationfile = new File(Environment
											                                .getExternalStorageDirectory(), 
											                                INT_DB_NAME + "_" + timestamp);
									System.out.println(sourcefile.getPath());
									System.out.println(Environment
											                   .getExternalStorageDirectory().getPath());
									System.out.println(destinationfile.getPath());
									FileUtils.copyFile(sourcefile, destinationfile);
									share.putExtra(
											Intent.EXTRA_STREAM,
											Uri.parse("file://"
													          + destinationfile.getPath()));
									startActivity(Intent.createChooser(share,
									                                   "Senden"));

								} catch (ActivityNotFoundException e) {
									e.printStackTrace();

								} catch (IOException ie) {
									ie.printStackTrace();

								}
								break;
						}
					}
				});
				builder.show();
				break;
			case ANALYZE_DB_ID:
				// SQLite's ANALYZE gathers table and index statistics for the query planner; the
				// list is then reloaded.
				dbHelper.execSQL("ANALYZE main;");
				Toast.makeText(DBAdmin.this, "analyzing...", Toast.LENGTH_SHORT).show();
				refreshData();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The file browser returns the chosen path in the intent's action string; when no intent
		// comes back, the final else shows a toast.
		if (requestCode == IMPORT_DATA_ID && data != null) {
			String file = data.getAction();

			System.out.println("file chosen: " + file);
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.import_dialog, null);
			exportTableDialog = new AlertDialog.Builder(DBAdmin.this).setTitle("Import table")
			                                                         .setView(ll).show();
			exportTableDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (expThread != null) {
						Toast.makeText(DBAdmin.this,
						               "Im-/Export is still running! Abortion may result in a corrupt db file.",
						               Toast.LENGTH_LONG).show();
						exportTableDialog.dismiss();
					}
				}
			});
			exportTableDialog.show();
			impThread = new ImportTableThread(table, file, exportHandler);
			// run() is called directly, so the import executes synchronously on the calling thread
			// before this method returns, and the handler's queued messages are processed
			// afterwards.
			impThread.run();
		} else if (requestCode == EXPORT_DATA_ID && data != null) {
			String path = data.getAction();
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.import_dialog, null);
			exportTableDialog = new AlertDialog.Builder(DBAdmin.this).setTitle("Export table")
			                                                         .setView(ll).show();
			exportTableDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (expThread != null) {
						Toast.makeText(DBAdmin.this,
						               "Im-/Export is still running! Abortion may result in a corrupt db file.",
						               Toast.LENGTH_LONG).show();
						exportTableDialog.dismiss();
					}
				}
			});
			exportTableDialog.show();

			expThread = new ExportTableThread(table, path, exportHandler);

			expThread.run();
		} else if (requestCode == IMPORT_DB_ID && data != null) {
			String importDB = data.getAction();

			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.import_dialog, null);
			internalDBCopyDialog = new AlertDialog.Builder(DBAdmin.this).setTitle("Import DB")
			                                                            .setView(ll).show();
			internalDBCopyDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					System.out.println("...cancel button is pressed");
					if (internalDBTask != null && internalDBTask.getStatus() == Status.RUNNING) {
						Toast.makeText(DBAdmin.this,
						               "Im-/Export is still running! Abortion may result in a corrupt db file.",
						               Toast.LENGTH_LONG).show();
						internalDBCopyDialog.show();
					}
				}
			});
			// A path that does not end in a slash makes InternalDatabaseCopier treat it as a file
			// to restore over the internal database.
			internalDBTask = new InternalDatabaseCopier(internalDBCopyHandler, INT_DB_PATH, INT_DB_NAME);
			internalDBTask.execute(importDB);
		} else if (requestCode == EXPORT_DB_ID && data != null) {
			String path = data.getAction();

			// The trailing slash is what InternalDatabaseCopier uses to recognise an export, e.g.
			// /sdcard/backup becomes /sdcard/backup/.
			if (!path.endsWith("/"))
				path += "/";

			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.import_dialog, null);
			internalDBCopyDialog = new AlertDialog.Builder(DBAdmin.this).setTitle("Export DB")
			                                                            .setView(ll).show();
			internalDBCopyDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (internalDBTask != null && internalDBTask.getStatus() == Status.RUNNING) {
						Toast.makeText(DBAdmin.this,
						               "Im-/Export is still running! Abortion may result in a corrupt db file.",
						               Toast.LENGTH_LONG).show();
						internalDBCopyDialog.show();
					}
				}
			});
			internalDBTask = new InternalDatabaseCopier(internalDBCopyHandler, INT_DB_PATH, INT_DB_NAME);
			internalDBTask.execute(path);
		} else if (requestCode == LOAD_DB_ID && data != null) {
			// From now on DatabaseHelperInt opens this file instead of the internal database,
			// until chooseDB clears isExtDB.
			extDBPath = data.getAction();
			isExtDB = true;
			getSupportActionBar().setSubtitle(extDBPath);
			refreshData();
		} else {
			Toast.makeText(this, "No file chosen", Toast.LENGTH_SHORT).show();
		}
	}

	//#### activity lifecycle stuff ####
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume");
		// While a backup or restore is running, the open helper is left alone so the file being
		// copied is not reopened.
		if (internalDBTask != null && internalDBTask.getStatus() == Status.RUNNING) {
			System.out.println("copy is running - do nothing");
		} else {
			String[] dbList = getApplicationContext().databaseList();	
			// Reselects the internal database by its remembered index each time the activity
			// resumes.
			INT_DB_NAME = dbList[chosenDB];			

			if (isExtDB) {
				getSupportActionBar().setSubtitle(extDBPath);
			} else {
				getSupportActionBar().setSubtitle(INT_DB_NAME);
			}
			refreshData();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("db", chosenDB);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		chosenDB = savedInstanceState.getInt("db");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The helper is closed whenever the activity leaves the foreground; onResume builds a new
		// one through refreshData and init.
		dbHelper.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	////// db table stuff ///////
	@Override
	public void onClick(View view) {
		System.out.println("clicked Button " + view.getId());

		// The same ids are read differently per screen, so the grid's 600+i checkbox ids cannot be
		// confused with the menu's 600+i export buttons.
		if (!isMenuShown) {
			if (view.getId() == R.id.btnStart) {
				offset = 0;
				showTable();
			} else if (view.getId() == R.id.btnBack) {
				// Example with 50 per page: from offset 30, Back gives -20, which is clamped to 0.
				offset -= numberOfEntries;
				offset = Math.max(0, offset);
				showTable();
			} else if (view.getId() == R.id.btnForw) {
				offset += numberOfEntries;
				// Example with maxCursor 120: from offset 50, Forward gives 100, capped at max(0,
				// 120 - 50) = 70, so the last page still shows 50 rows.
				offset = Math.min(Math.max(0, maxCursor - numberOfEntries), offset);
				showTable();
			} else if (view.getId() == R.id.btnEnd) {
				offset = Math.max(0, maxCursor - numberOfEntries);
				showTable();
			} else if (view.getId() >= 500 && view.getId() < 600) {
				final int i = view.getId() - 500;
				String colname = colnames[i];
				System.out.println(colname + " clicked");
				// toggle sort order and sort by the clicked column
				sortId = (sortId + 1) % 2;
				// Starting from sortId 0, the first click sorts ascending and the next click
				// descending.
				SORT_FIELD = colname;
				showTable();
			}
		} else {
			// show Table
			if (view.getId() >= 100 && view.getId() < 200) {
				// Ids 100+i belong to the table-name cells; e.g. id 102 opens tables[2] and takes
				// its row count from table_count[2].
				table = tables[view.getId() - 100];
				maxCursor = table_count[view.getId() - 100];
				System.out.println("should view table " + table + " " + maxCursor);
				showTable();
			} else if (view.getId() >= 300 && view.getId() < 400) {
				table = tables[view.getId() - 300];
				new AlertDialog.Builder(DBAdmin.this)
						.setTitle("Delete").setMessage("Delete all entries in table " + table + "?")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// deleteEntries returns 0 on success and 1 when execSQL threw.
								if (dbHelper.deleteEntries(table) == 0) {
									Toast.makeText(DBAdmin.this, "Table " + table + " deleted.", Toast.LENGTH_SHORT).show();
									refreshData();
								} else {
									Toast.makeText(DBAdmin.this, "Error while deleteing entries from table " + table + ".", Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			} else if (view.getId() >= 400 && view.getId() < 500) {
				// i is captured as final so the confirm callback can reset that row's count cell
				// after the drop.
				final int i = view.getId() - 400;
				final String dropTable = tables[i];
				System.out.println("dropping table " + dropTable);
				new AlertDialog.Builder(DBAdmin.this)
						.setTitle("Delete")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (dbHelper.drop(dropTable) == 0) {
									entriesView[i].setText("0");
									Toast.makeText(DBAdmin.this, "Table " + dropTable + " deleted.", Toast.LENGTH_SHORT).show();
									refreshData();
								} else {
									Toast.makeText(DBAdmin.this, "Error while dropping table " + dropTable + ".", Toast.LENGTH_SHORT)
											.show();
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();

			} else if (view.getId() >= 600 && view.getId() < 700) {
				// Only the table is remembered here; the export starts in onActivityResult once a
				// directory is chosen.
				table = tables[view.getId() - 600];
				System.out.println("export table " + table);
				startActivityForResult(new Intent(this, FileBrowser.class).putExtra(
						"net.beldavel.type", "directory"), EXPORT_DATA_ID);
			} else if (view.getId() >= 700 && view.getId() < 800) {
				// Ids 700+i ask the file browser for a single file to import into tables[i].
				table = tables[view.getId() - 700];
				System.out.println("import table " + table);
				startActivityForResult(new Intent(this, FileBrowser.class).putExtra(
						"net.beldavel.type", "file"), IMPORT_DATA_ID);
			}
		}
	}

	private void showTable() {


		String orderBy = "";
		// The sort column and direction are concatenated into the SQL text, since column names
		// cannot be bound as parameters.
		if (!SORT_FIELD.equals("")) {
			orderBy = " ORDER BY " + SORT_FIELD + " " + SORT_ORDER[sortId]; //ASC, DESC
		}
		// SQLite's LIMIT offset,count form; e.g. offset 50 with 50 per page returns rows 51 to
		// 100.
		String query = "SELECT * FROM " + table
				               + orderBy
				               + " LIMIT " + offset + "," + numberOfEntries + ";";
		System.out.println(query);
		Cursor tableCursor = dbHelper.query(query);
		System.out.println(tableCursor.getCount() + " entries of table " + table
				                   + " found");
		getSupportActionBar().setTitle(table); //Entries-View
		getSupportActionBar().setSubtitle(maxCursor + " entries");

		colnames = tableCursor.getColumnNames();

		// A column count that differs from before, as after switching tables, resets every column
		// to visible.
		if (checkedCols == null || checkedCols.length != colnames.length) {
			checkedCols = new Boolean[colnames.length];
			for (int i = 0; i < colnames.length; i++) {
				checkedCols[i] = true;
			}
		}

		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dbview_layout,
		                                                  null);
		TextView navigator = (TextView) ll.findViewById(R.id.navigator);
		navigator.setText(offset + "/" + maxCursor);

		Button btnStart = (Button) ll.findViewById(R.id.btnStart);
		Button btnBack = (Button) ll.findViewById(R.id.btnBack);
		Button btnForw = (Button) ll.findViewById(R.id.btnForw);
		Button btnEnd = (Button) ll.findViewById(R.id.btnEnd);
		btnStart.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnForw.setOnClickListener(this);
		btnEnd.setOnClickListener(this);
		TableLayout tl = (TableLayout) ll.findViewById(R.id.tl_dbview);

		// The column-choice view is rebuilt on each page, and showSettings later reads its
		// checkboxes from this field.
		settingsView = (ScrollView) inflater.inflate(R.layout.displaycols_layout, null);
		LinearLayout ll_displaycols = (LinearLayout) settingsView.findViewById(R.id.CheckBoxLL);
		ScrollView sv_sort = (ScrollView) inflater.inflate(R.layout.display_layout, null);
		RadioGroup rg_sort = (RadioGroup) sv_sort.findViewById(R.id.RadioGroup01);

		TableRow tr = new TableRow(this);
		// Header Row
		for (int i = 0; i < colnames.length; i++) {

			if (checkedCols[i]) {
				TextView tv = new TextView(this);
				tv.setText(colnames[i]);
				tv.setPadding(0, 0, 5, 0);
				tv.setTextColor(Color.CYAN);
				// Clickable header ids start at 500 so onClick can map a click back to colnames.
				tv.setId(i + 500);
				tv.setOnClickListener(this);
				tr.addView(tv);
			}
			//for sort
			RadioButton rb = new RadioButton(this);
			rb.setText(colnames[i]);
			rg_sort.addView(rb);
			//for displaycols
			CheckBox cb = new CheckBox(this);
			cb.setText(colnames[i]);
			// showSettings finds these checkboxes by id 600+i, so that numbering must stay in step
			// with its lookup.
			cb.setId(i + 600);
			ll_displaycols.addView(cb);
		}
		tl.addView(tr);

		while (tableCursor.moveToNext()) {
			TableRow tr1 = new TableRow(this);

			// data row
			for (int i = 0; i < colnames.length; i++) {
				if (checkedCols[i]) {
					TextView tv = new TextView(this);
					// The cursor's string form of each cell is shown; hidden columns are skipped
					// in the same way as in the header row.
					tv.setText(tableCursor.getString(i));
					tv.setPadding(0, 0, 5, 0);
					tr1.addView(tv);
				}
			}
			tl.addView(tr1);
		}

		setContentView(ll);
		// Marks the grid screen as active, which switches onClick to paging and sorting, and
		// invalidateOptionsMenu then loads the table menu.
		isMenuShown = false;
		invalidateOptionsMenu();
		tableCursor.close();

	}

	private void exportDB() {

		startActivityForResult(new Intent(this, FileBrowser.class).putExtra(
				"net.beldavel.type", "directory"), EXPORT_DB_ID);

	}

	/**
	 * Rebuilds the table list through init, then counts the rows of each table or view with one
	 * query each.
	 */
	private void refreshData() {
		init();

		for (int i = 0; i < tables.length; i++) {
			String query = "SELECT count(*) as count from " + tables[i] + ";";

			// A table whose count query throws is skipped, leaving its count 0 and its row showing
			// the inflated defaults.
			try {
				Cursor dbTablesCursor = dbHelper.query(query);
				if (dbTablesCursor.moveToFirst()) {
					table_count[i] = dbTablesCursor.getInt(0);
					System.out.println(tables[i] + ": " + table_count[i]);
					tablesView[i].setText(tables[i]);
					entriesView[i].setText("" + table_count[i]);
				}

				dbTablesCursor.close();

			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the file's version first, then replaces dbHelper so the new helper opens with that
	 * version and, when isExtDB is set, on the external file.
	 */
	private void init() {

		String query = "SELECT name FROM sqlite_master WHERE type in ('table', 'view') ORDER BY name ASC;";
		// openOrCreateDatabase creates an empty internal file if INT_DB_NAME does not exist.
		SQLiteDatabase db = openOrCreateDatabase(INT_DB_NAME, Context.MODE_PRIVATE, null);
		dbVersion = db.getVersion();
		db.close();
		System.out.println("DB Version: " + dbVersion);
		if (dbHelper != null) dbHelper.close();
		dbHelper = new DatabaseHelperInt(this);
		// Paging and sorting restart from scratch, since the table list may now belong to another
		// database.
		maxCursor = 0;
		offset = 0;
		SORT_FIELD = "";

		Cursor tableCursor = dbHelper.query(query);
		tables = new String[tableCursor.getCount()];
		table_count = new int[tableCursor.getCount()];
		btn_deleteView = new Button[tableCursor.getCount()];
		btn_dropView = new Button[tableCursor.getCount()];
		btn_expView = new Button[tableCursor.getCount()];
		btn_impView = new Button[tableCursor.getCount()];
		tablesView = new TextView[tableCursor.getCount()];
		entriesView = new TextView[tableCursor.getCount()];

		mainmenu.removeAllViews();

		// Each row's widgets get ids by range: 100+i name, 200+i count, 300+i delete, 400+i drop,
		// 600+i export and 700+i import, so each range holds 100 indexes.
		for (int i = 0; i < tableCursor.getCount(); i++) {

			TableRow tr = (TableRow) inflater.inflate(R.layout.dbadmin_tr_layout,
			                                          null);
			tr.setId(i);
			tableCursor.moveToPosition(i);
			tables[i] = tableCursor.getString(tableCursor.getColumnIndex("name"));

			tablesView[i] = (TextView) tr.findViewById(R.id.table);
			tablesView[i].setId(i + 100);
			tablesView[i].setOnClickListener(this);
			tablesView[i].setPaintFlags(tablesView[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			entriesView[i] = (TextView) tr.findViewById(R.id.tableentries);
			entriesView[i].setId(i + 200);

			btn_deleteView[i] = (Button) tr.findViewById(R.id.btn_delete);
			btn_deleteView[i].setOnClickListener(this);
			btn_deleteView[i].setId(i + 300);

			btn_dropView[i] = (Button) tr.findViewById(R.id.btn_drop);
			btn_dropView[i].setOnClickListener(this);
			btn_dropView[i].setId(i + 400);

			btn_expView[i] = (Button) tr.findViewById(R.id.btn_export);
			btn_expView[i].setOnClickListener(this);
			btn_expView[i].setId(i + 600);

			btn_impView[i] = (Button) tr.findViewById(R.id.btn_import);
			btn_impView[i].setOnClickListener(this);
			btn_impView[i].setId(i + 700);

			mainmenu.addView(tr);
		}

		tableCursor.close();

	}

	/**
	 * With several internal databases, the user picks one from a dialog; with exactly one, it is
	 * loaded directly.
	 */
	private void chooseDB() {
		String[] dbList = getApplicationContext().databaseList();
		if (dbList.length > 1) {
			Spinner dbListSpinner = new Spinner(this);
			ArrayAdapter<String> spinnerDbListArrayAdapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_spinner_dropdown_item,
					dbList);
			dbListSpinner.setAdapter(spinnerDbListArrayAdapter);
			final CharSequence[] items = dbList;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Databases");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
					INT_DB_NAME = (String) items[item];
					// The index is kept so onResume and a recreated activity select the same
					// database.
					chosenDB = item;
					isExtDB = false;
					getSupportActionBar().setSubtitle(INT_DB_NAME);
					if (!isMenuShown) {
						setContentView(sv);
						getSupportActionBar().setTitle("DB Admin");
						getSupportActionBar().setSubtitle("");
						isMenuShown = true;
					}
					refreshData();
				}
			});
			builder.show();
		} else {
			INT_DB_NAME = dbList[0];
			getSupportActionBar().setSubtitle(dbList[0]);
			refreshData();
		}
	}

	private void showSort() {
		// T.B.D.
	}

	/**
	 * Needs a prior showTable, since settingsView, colnames and checkedCols are all filled there.
	 */
	private void showSettings() {
		LinearLayout llcb = (LinearLayout) settingsView.findViewById(R.id.CheckBoxLL);
		final CheckBox[] cbs = new CheckBox[colnames.length];

		for (int i = 0; i < colnames.length; i++) {
			cbs[i] = (CheckBox) llcb.findViewById(i + 600);
			cbs[i].setChecked(checkedCols[i]);
		}

		new AlertDialog.Builder(DBAdmin.this).setView(settingsView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int pos) {
				for (int i = 0; i < colnames.length; i++) {
					// The dialog's checkbox states become the new visibility flags, and the page
					// is redrawn with them.
					checkedCols[i] = cbs[i].isChecked();
				}
				showTable();
			}
		}).create().show();
	}

	/**
	 * Wraps either the internal database opened through SQLiteOpenHelper or an external file
	 * opened by path, and keeps the connection in db for every query and change.
	 */
	private class DatabaseHelperInt extends SQLiteOpenHelper {
		SQLiteDatabase db;

		public DatabaseHelperInt(Context context) {
			// The helper is always built around INT_DB_NAME and dbVersion, even when db is then
			// taken from the external path.
			super(context, INT_DB_NAME, null, dbVersion);
			Log.w(TAG, "DatabaseHelper Constructor");
			if (isExtDB) {
				db = SQLiteDatabase.openDatabase(extDBPath, null, SQLiteDatabase.OPEN_READWRITE);
				System.out.println("opened user-defined DB: " + extDBPath + " " + db.getVersion());
			} else {
				db = this.getWritableDatabase();
			}
		}

		@Override
		public void close() {
			super.close();
			// an external file is opened directly, so the helper's own close leaves it open
			if (db.isOpen()) db.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		/**
		 * Returns 0 when the statement ran and 1 when it threw; IF EXISTS keeps a missing table
		 * from counting as an error.
		 */
		public int drop(String tablename) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + tablename + ";");
			} catch (Exception ex) {
				ex.printStackTrace();
				return 1;
			}
			return 0;
		}

		public int deleteEntries(String tablename) {
			try {
				db.execSQL("DELETE FROM " + tablename + ";");
			} catch (Exception ex) {
				ex.printStackTrace();
				return 1;
			}
			return 0;
		}

		/**
		 * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		 */
		public long insert(String table, ContentValues cv) {
			long ret = db.insert(table, null, cv);
			return ret;
		}

		public Cursor query(String query) {
			return db.rawQuery(query, null);
		}

		public void execSQL(String query) {
			db.execSQL(query);
		}
	}

	/**
	 * Copies a whole database file in 1 kB blocks on a background thread. The argument decides the
	 * direction: a directory path ending in a slash exports the internal file there under a
	 * timestamped name, and any other path is restored over the internal file.
	 */
	public class InternalDatabaseCopier extends AsyncTask<String, Integer, String> {

		final int IMPORT = 0;
		final int EXPORT = 1;
		Handler _internalDBCopyHandler;
		File input;
		File output;
		boolean stopImport = false;
		String INTERNAL_DB_PATH;
		String INTERNAL_DB_NAME;
		int type;

		public InternalDatabaseCopier(Handler handler, String dbpath, String dbname) {
			_internalDBCopyHandler = handler;
			INTERNAL_DB_PATH = dbpath;
			INTERNAL_DB_NAME = dbname;
		}

		@Override
		protected String doInBackground(String... args) {
			Date now = new Date(System.currentTimeMillis());
			String timestamp = sdfTimestamp.format(now);
			
			// a directory means export, a file means import
			if (args[0].endsWith("/")) {
				type = EXPORT;
				input = new File(INTERNAL_DB_PATH + INTERNAL_DB_NAME);
				output = new File(args[0] + INTERNAL_DB_NAME + "_" + timestamp);
			} else {
				type = IMPORT;
				input = new File(args[0]);
				output = new File(INTERNAL_DB_PATH + INTERNAL_DB_NAME);
			}
			Log.i("DBAdmin", "Background thread InternalDatabaseCopier starting with " + args[0]);
			try {
				// File length in bytes, reported in whole kB as the progress maximum; e.g. 5000
				// bytes gives 4.
				long size = input.length();

				Message msg = _internalDBCopyHandler.obtainMessage();
				msg.arg1 = 0;
				msg.obj = args[0];
				// sendMessage queues the step for the handler's own (main) thread, which owns the
				// dialog's views.
				_internalDBCopyHandler.sendMessage(msg); //filename
				msg = _internalDBCopyHandler.obtainMessage();
				msg.arg1 = 1;
				msg.obj = (int) (size / 1024);
				_internalDBCopyHandler.sendMessage(msg); //size in kb
				InputStream myInput;
				OutputStream myOutput;
				if (type == IMPORT) {
					myInput = new FileInputStream(args[0]);
					myOutput = new FileOutputStream(INTERNAL_DB_PATH + INTERNAL_DB_NAME);
				} else {
					myInput = new FileInputStream(INTERNAL_DB_PATH + INTERNAL_DB_NAME);
					myOutput = new FileOutputStream(args[0] + INTERNAL_DB_NAME + "_" + timestamp);
				}

				byte[] buffer = new byte[1024];
				int length;
				int pos = 0;

				// stopImport is set by onCancelled, and isCancelled turns true as soon as cancel
				// is called, so either ends the loop after the current block.
				while (!stopImport && !isCancelled()) {
					length = myInput.read(buffer);
					if (length <= 0) {
						break;
					}
					myOutput.write(buffer, 0, length);
					// Integer kB count: a full 1024-byte read adds 1 and a short final read adds
					// 0, so a 5000-byte file ends at 4, matching the maximum of 4.
					pos += (length / 1024);
					publishProgress(pos);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The message must begin with "Process failed" so onPostExecute can pass it on
				// unchanged.
				return "Process failed: " + e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				return "Process failed: " + e.getMessage();
			}

			return args[0] + " copied";
		}

		@Override
		protected void onCancelled() {
			Log.d("DatabaseHelper", "copy DB cancelled");
			stopImport = true;
			Message msg = _internalDBCopyHandler.obtainMessage();
			msg.arg1 = 4;
			msg.obj = "Process cancelled";
			// onCancelled runs on the main thread, so dispatchMessage handles step 4 right away
			// instead of queueing it.
			_internalDBCopyHandler.dispatchMessage(msg);

			// remove the partially written backup
			if (type == EXPORT && output.exists()) {
				output.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			Message msg = _internalDBCopyHandler.obtainMessage();
			msg.arg1 = 2;
			msg.obj = progress[0];
			// Progress steps are relayed from the main thread, where onProgressUpdate runs, by
			// calling the handler directly.
			_internalDBCopyHandler.dispatchMessage(msg); //progress
		}

		@Override
		protected void onPostExecute(String result) {
			Message msg = _internalDBCopyHandler.obtainMessage();
			msg.arg1 = 3;
			// Any result not starting with "Process failed" is reported as a plain success.
			msg.obj = result.startsWith("Process failed") ? result : "Process finished";
			_internalDBCopyHandler.dispatchMessage(msg); //finished
		}

	}

	private class ImportThreadIB implements Runnable {

		Handler _handler;
		String _file;
		int _type;

		public ImportThreadIB(String file, int type, Handler handler) {
			_handler = handler;
			_file = file;
			_type = type;
		}

		@Override
		public void run() {
		}
	}

	/**
	 * Reads a delimiter-separated text file whose first line holds column names and inserts each
	 * later line as one row, sending a progress message every 10 rows and a final count.
	 */
	private class ImportTableThread implements Runnable {

		Handler _handler;
		String _file;
		int _type;
		String _table;

		public ImportTableThread(String table, String file, Handler handler) {
			_handler = handler;
			_file = file;
			_table = table;
			// The constructor replaces the shared dbHelper, so the import writes through a freshly
			// opened connection.
			dbHelper.close();
			dbHelper = new DatabaseHelperInt(DBAdmin.this);
		}

		@Override
		public void run() {
			// The path is turned into a file URI (spaces and other characters encoded) and then
			// back into a File.
			URI uri = new File(_file).toURI();
			File newfile = new File(uri);

			try {
				BufferedReader in = new BufferedReader(new FileReader(
						newfile));

				String s = "";
				int counter = 0;
				// The export ends every line with the delimiter and split drops trailing empty
				// strings, so a header "id;name;" yields cols {"id", "name"}.
				s = in.readLine();
				if (s != null) {
					System.out.println("read col: " + s);
					// Empty fields keep their place: "a;;c" puts c into the third column.
					String[] cols = s.split(delimiter);
					int i = 0;

					while ((s = in.readLine()) != null) {
						System.out.println("read: " + s);
						String[] result = s.split(delimiter);
						ContentValues cv = new ContentValues(result.length);

						//insert
						for (i = 0; i < result.length; i++) {
							cv.put(cols[i], result[i]);
						}

						counter++;
						// Each line is inserted as text values into the table remembered in the
						// activity's table field.
						dbHelper.insert(table, cv);

						// Every tenth row sends arg1 2, e.g. rows 10, 20 and 30, and the dialog
						// shows the running count.
						if (counter % 10 == 0) {
							Message msg = _handler.obtainMessage();
							msg.arg1 = 2;
							msg.arg2 = counter;
							_handler.sendMessage(msg);
						}
					
					}

				}
				in.close();
				// Sent once reading ends, with arg1 0 and the number of data lines read.
				Message msg = _handler.obtainMessage();
				msg.arg1 = 0;
				msg.arg2 = counter;
				_handler.sendMessage(msg);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = _handler.obtainMessage();
				msg.arg1 = 1;
				_handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Writes a whole table to <directory>/<table>.csv: a header line of column names, then one
	 * line per row, each field followed by the delimiter.
	 */
	private class ExportTableThread implements Runnable {

		Handler _handler;
		String _table;
		String _path;

		public ExportTableThread(String table, String path, Handler handler) {
			_handler = handler;
			_table = table;
			_path = path;
			dbHelper.close();
			dbHelper = new DatabaseHelperInt(DBAdmin.this);
		}

		@Override
		public void run() {

			try {
				// An existing file with that name is overwritten, since FileWriter opens it
				// without append.
				FileWriter fw = new FileWriter(_path + "/" + _table + ".csv");

				String query = "SELECT * FROM " + table;
				Cursor tableCursor = dbHelper.query(query);
				int count = tableCursor.getCount();

				String[] cols = tableCursor.getColumnNames();

				for (int i = 0; i < cols.length; i++) {
					System.out.print(cols[i] + delimiter);
					fw.write(cols[i] + delimiter);
				}
				fw.write("\n");
				System.out.println();

				while (tableCursor.moveToNext()) {

					// data row
					for (int i = 0; i < cols.length; i++) {

						System.out.print(tableCursor.getString(tableCursor.getColumnIndex(cols[i]))
								                 + delimiter);
						// A NULL cell comes back as null from getString, and string concatenation
						// writes it as the text "null".
						fw.write(tableCursor.getString(tableCursor.getColumnIndex(cols[i])) + delimiter);

					}
					System.out.println();
					fw.write("\n");

				}

				tableCursor.close();
				fw.flush();
				fw.close();

				Message msg = _handler.obtainMessage();
				msg.arg1 = 0;
				// The cursor's row count is reported as the number of entries exported.
				msg.arg2 = count;
				_handler.sendMessage(msg);

			} catch (Exception ex1) {

				ex1.printStackTrace();
				Message msg = _handler.obtainMessage();
				msg.arg1 = 1;
				_handler.sendMessage(msg);

			}

		}

	}

	/**
	 * Pages the grid on horizontal flings longer than 120 pixels and faster than 200 pixels per
	 * second.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		                       float velocityY) {

			Log.d(TAG, "fling distance: " + ((e1.getX() - e2.getX())));
			Log.d(TAG, "fling velocity: " + Math.abs(velocityX));

			if (!isMenuShown) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A right-to-left swipe moves one page forward; unlike the Forward button,
					// this step is not limited by maxCursor.
					offset += numberOfEntries;
					Log.d(TAG, "swipe r to l: " + table + " " + offset);
					showTable();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					offset -= numberOfEntries;
					offset = Math.max(0, offset);
					Log.d(TAG, "swipe l to r: " + table + " " + offset);
					showTable();
				}
			}
			// Returning false leaves the event unconsumed for other listeners.
			return false;
		}

	}
}
