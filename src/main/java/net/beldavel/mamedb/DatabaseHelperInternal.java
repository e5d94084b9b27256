/*
 * Keeps the app's own SQLite file of user-made ROM lists: a userlists table of named lists, and a
 * listentries table linking each list id to ROM names with a comment. The constructor opens a
 * writable handle at once and stores it in myDB, so the schema exists before first use and the
 * later methods work through that one handle. Methods either run raw SQL built from their
 * arguments or use ContentValues, and they return row counts, row ids or open cursors.
 */
package net.beldavel.mamedb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DatabaseHelperInternal extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "mame_local.db";

	private static String DATABASE_PATH = "/data/data/net.beldavel.mamedb/databases/";

	private final Context myContext;
	SharedPreferences prefs;
	public static boolean useExtDB;
	final String TAG = "MameDB_DatabaseHelperInternal";
	SQLiteDatabase myDB;

	public DatabaseHelperInternal(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.w(TAG, "DatabaseHelper Constructor");
		this.myContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// getWritableDatabase triggers onCreate when the file does not exist yet, so both tables
		// exist before any other method runs.
		myDB = this.getWritableDatabase();
		System.out.println("opened system DB: " + DATABASE_PATH + DATABASE_NAME);
		isExternalDB = false;
	}

	SimpleDateFormat sdfT = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
	SimpleDateFormat sdfDT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", java.util.Locale.getDefault());
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault());
	SimpleDateFormat sdfS = new SimpleDateFormat("yyyy", java.util.Locale.getDefault());
	SimpleDateFormat sdfM = new SimpleDateFormat("MMMMM yyyy", java.util.Locale.getDefault());
	SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());

	private final String createUserlistTable = "CREATE TABLE if not exists userlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT);";

	private final String createUserlistEntriesTable = "CREATE TABLE if not exists listentries (listid INTEGER, romname TEXT, comment TEXT);";

	private static String dbPath;

	/**
	 * SQLiteOpenHelper calls this only for a new file; with DATABASE_VERSION at 1 and onUpgrade
	 * only logging, these two statements are the whole schema.
	 */
	public void onCreate(SQLiteDatabase db) {

		Log.w(TAG, "Creating DB");

		db.execSQL(createUserlistTable);
		db.execSQL(createUserlistEntriesTable);
	}

	/**
	 * Only logs the version change; the schema is left as it is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading DB from " + oldVersion + " to " + newVersion);
	}

	/**
	 * Errors from the statement propagate as exceptions, so the returned 1 only means the call got
	 * past execSQL.
	 */
	public long execSQL(String query) {
		myDB.execSQL(query);
		return 1;
	}

	/**
	 * The table name is pasted into the SQL, so it must name an existing table; an empty result
	 * leaves the count at 0.
	 */
	public int getTableCount(String table) {
		int status = 0;
		String query = "SELECT COUNT(*) FROM " + table + ";";
		System.out.println(query);
		Cursor status_cursor = myDB.rawQuery(query, null);

		if (status_cursor.moveToFirst()) {
			status = status_cursor.getInt(0);
		}
		status_cursor.close();
		return status;
	}

	public Cursor getUserLists() {
		String query = "SELECT _id, name, description FROM userlists ORDER BY name ASC;";
		return myDB.rawQuery(query, null);
	}

	/**
	 * Returns an open cursor of ROM names in the list; the caller owns it and must close it.
	 */
	public Cursor getUserListEntries(long id) {
		String query = "SELECT romname FROM listentries WHERE listid=" + id + ";";
		return myDB.rawQuery(query, null);
	}

	public long updateUserList(long id, String name, String description) {
		// same cached instance as myDB, so it stays open
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("description", description);

		// Returns the number of rows changed, which is 0 when no list has this id.
		long ret = db.update("userlists", args, "_id=?", new String[] { "" + id });
		return ret;
	}

	public long deleteUserList(long id) {
		return myDB.delete("userlists", "_id=?", new String[] { "" + id });
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; _id is the column SQLite may fill with
	 * NULL if args were empty.
	 */
	public long addUserList(String name, String description) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("description", description);

		return myDB.insert("userlists", "_id", args);
	}

	public long addEntryToUserList(String romname, long listid, String comment) {

		System.out.println("romname " + romname + " ->" + listid);

		ContentValues args = new ContentValues();
		args.put("listid", listid);
		args.put("romname", romname);
		args.put("comment", comment);

		// There is no uniqueness check, so adding the same ROM to a list twice stores two rows,
		// and deleteEntryFromUserList then removes both.
		return myDB.insert("listentries", null, args);
	}

	public long deleteEntryFromUserList(String romname, long listid) {

		System.out.println("romname " + romname + " ->" + listid);

		return myDB.delete("listentries", "listid=? AND romname=?", new String[] { "" + listid, "" + romname });
	}

	@Override
	public void close() {
		// super.close closes the cached handle that myDB also refers to, so the isOpen check below
		// keeps this from closing it a second time.
		super.close();
		System.out.println("closing db in dbhelper");
		if (myDB != null && myDB.isOpen()) {
			myDB.close();
		}
	}

	/**
	 * Returns 0 when the statement ran and 1 when it threw; the initial -1 is never returned.
	 */
	public int drop(String table) {
		int status = -1;
		try {
			myDB.execSQL("DROP TABLE IF EXISTS " + table + ";");
			status = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			status = 1;
		}
		return status;
	}

	public Cursor query(String query) {
		return myDB.rawQuery(query, null);
	}

	public String getInternalDBPath() {
		return DATABASE_PATH;
	}

	public String getInternalDBName() {
		return DATABASE_NAME;
	}

	public boolean isExternalDB = false;

}
