/*
 * Keeps the app's SQLite game catalogue and answers its queries. The constructor makes sure a
 * database file exists in the app's database folder, copying the bundled asset when no copy is
 * recorded or when the stored timestamp is older than a fixed cutoff. It then opens that file, or
 * a user-chosen external file, into the shared gameDB field. Almost every other method builds SQL,
 * runs it on gameDB, and returns either an open Cursor the caller must close or one value read
 * from the first row. The link methods find or insert a lookup row and then add a join row for a
 * game id, while deleteAllLinks, deleteEntries and the deleteEmpty methods remove those joins and
 * orphans.
 */
package net.beldavel.mamedb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.beldavel.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends SQLiteOpenHelper so that getReadableDatabase and getWritableDatabase run onUpgrade
 * whenever the file's stored user version is lower than DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	//The Android's default system path of your application database; the constructor sets the real one.
	private static String 
	DATABASE_PATH = "/data/data/net.beldavel.mamedb/databases/";
	/**
	 * Path of the external database from the "dbPath" preference. An empty string means none was
	 * chosen, so the constructor opens the internal file. Being static, each new instance
	 * overwrites it.
	 */
	private static String dbPath; 
	/**
	 * Copy of the "useExtDB" preference, refreshed by every constructor call and readable by other
	 * classes afterwards.
	 */
	public static boolean useExtDB = false;

	private static final String DATABASE_NAME = "mame.db";
	/**
	 * With this at 8, onUpgrade is called with newVersion 8 no matter how old the file is, so only
	 * its last branch runs.
	 */
	private static final int DATABASE_VERSION = 8;
	
	final String TAG = "MameDB_DatabaseHelper";
	
	SimpleDateFormat sdfT = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
	/**
	 * The only format the shown code uses; it parses the lastmodified strings of the version and
	 * books tables.
	 */
	SimpleDateFormat sdfDT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",Locale.getDefault());
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.getDefault());
	SimpleDateFormat sdfS = new SimpleDateFormat("yyyy",Locale.getDefault());
	SimpleDateFormat sdfM = new SimpleDateFormat("MMMMM yyyy",Locale.getDefault());
	SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

	private final Context myContext;

	/**
	 * Schema of the games table. The available column holds the 0/1 flag that
	 * toggleAvailabilityStatus and setAvailabilityStatus change.
	 */
	private final String createGamesTable =
		"CREATE TABLE IF NOT EXISTS games (" +
	    "_id INTEGER PRIMARY KEY AUTOINCREMENT, "  +
	    "name TEXT, "  +
	    "cloneof TEXT, "  +
	    "desc TEXT, "  +
	    "year TEXT, "  +
	    "manuf TEXT, "  +
	    "maincpu TEXT, "  +
	    "status TEXT, "  +
	    "stat_emu TEXT, "  +
	    "stat_col TEXT, "  +
	    "stat_sound TEXT, "  +
	    "stat_graph TEXT, "  +
	    "genre TEXT, "  +
	    "category TEXT, " +
	    "version TEXT, "  +
	    "size DOUBLE, " +
	    "available BOOLEAN DEFAULT 0" +
		");";

	/**
	 * getMAMEVersion reads column 0 and getDBTimestamp reads column 1 of the newest row here,
	 * ordered by lastmodified.
	 */
	private final String createVersionTable =
	    "CREATE TABLE IF NOT EXISTS version ("  +
	    "version TEXT, "  +
	    "lastmodified TIMESTAMP" +
	    ");";
	    
	/**
	 * Makes name unique, so updates keyed by name touch at most one row, and replace() in update()
	 * swaps out the row that has the same name.
	 */
	private final String createGamesIndex =
		"CREATE UNIQUE INDEX IF NOT EXISTS game_idx ON games (name);";
	
	/**
	 * Each of these views returns one row per distinct value together with its row count, and
	 * getView reads them by name.
	 */
	private final String createGenreView =
		"CREATE VIEW IF NOT EXISTS v_genres AS SELECT genre, count(*) AS genrecount FROM games GROUP BY genre;"; 
	
	private final String createCategoryView =
			"CREATE VIEW IF NOT EXISTS v_category AS SELECT category, count(*) AS categorycount FROM games GROUP BY category;";
	
	private final String createVersionView =
			"CREATE VIEW IF NOT EXISTS v_version AS SELECT version, count(*) AS versioncount FROM games GROUP BY version;";
	
	private final String createManufacturerView =
			"CREATE VIEW IF NOT EXISTS v_manufacturer AS SELECT manuf, count(*) AS manufcount FROM games GROUP BY manuf;";
	
	private final String createMainCPUView =
			"CREATE VIEW IF NOT EXISTS v_maincpu AS SELECT maincpu, count(*) AS maincpucount FROM games GROUP BY maincpu;";
	
	private final String createStatusView =
			"CREATE VIEW IF NOT EXISTS v_status AS SELECT status, count(*) AS statuscount FROM games GROUP BY status;";
	
	/**
	 * SQLite counts string positions from 1, so a start of 0 with length 4 yields only the first
	 * three characters. For example, "1985" becomes "198", which groups years by decade.
	 */
	private final String createDecadeView =
			"CREATE VIEW IF NOT EXISTS v_decades AS SELECT substr(year, 0,4) as decade, count(*) AS statuscount FROM games GROUP BY decade;";
	
	/**
	 * Self-join: each row g1 is paired with every row g2 whose romof equals g1.name, and each
	 * group reports g1's desc with the number of paired rows.
	 */
	private final String createBiosView =
			"CREATE VIEW IF NOT EXISTS v_bios AS SELECT  g1.desc as bios, COUNT(g2.name) as bioscount, g1.name as name FROM games g1, games g2 WHERE g1.isbios AND g1.name=g2.romof GROUP BY g2.romof;";

    /**
     * Set to true only when the external file opened; it stays false when that open failed and the
     * internal file was used instead.
     */
    boolean isExternalDB = false;
    
	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.w(TAG, "DatabaseHelper Constructor");
		this.myContext = context;
		// Replaces the static default with the device's real database folder. The trailing slash
		// is needed because later code appends DATABASE_NAME directly.
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
		useExtDB = prefs.getBoolean("useExtDB", false);
		dbPath = prefs.getString("dbPath", "");
		// Set to true after each successful asset copy. On a first run it is false, which forces
		// the else branch below to copy.
		boolean dbCopied = prefs.getBoolean("dbCopied", false);
		
		boolean internalDBexists = new File(DATABASE_PATH+DATABASE_NAME).exists();
		if (internalDBexists && dbCopied) {
			//check version
			Log.d(TAG,"internal DB exists, checking version");
			// Assigned here because getDBTimestamp queries gameDB. Opening the file can also run
			// onUpgrade if the file's stored version is lower.
			gameDB = getReadableDatabase();
			String timestamp = getDBTimestamp();
			try {
				// If the version table has no rows, timestamp is "" and parse throws. The catch
				// below then skips the copy and the existing file is kept.
				Date dbTimeStamp = sdfDT.parse(timestamp);
				String currentDateStr = "2016-02-12 06:00:00";
				Date currentTimeSamp = sdfDT.parse(currentDateStr);
				// Only a file stamped before the cutoff is replaced. Later timestamps keep the
				// user's data, such as the available flags.
				if (dbTimeStamp.before(currentTimeSamp)) {
					try {
						Log.d(TAG,"internal DB is old version: "+timestamp+" - updating");
						Toast.makeText(myContext, "Updating database. All individual settings will be lost.", Toast.LENGTH_LONG).show();
						// the file is replaced, so the connection opened on it above is closed first
						close();
						copyDataBase();
						
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("dbCopied", true);
						// commit writes the flag synchronously, so the next constructor call sees
						// it even if the process ends soon after.
						edit.commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("internal DB timestamp is up to date - nothing to do");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			// Reached when the file is missing or no copy was ever recorded. The copy overwrites
			// any file already at that path.
			Log.d(TAG,"internal DB doesn't exist or copy forced");
			try {
				Toast.makeText(myContext, "Updating database. All individual settings will be lost.", Toast.LENGTH_LONG).show();
				copyDataBase();

				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("dbCopied", true);
				edit.commit();
			} catch (IOException e) {
				// A failed copy leaves dbCopied unchanged, so the next construction tries again.
				e.printStackTrace();
			}
		}

		// The external file is used only when the flag is on and a path is stored. In every other
		// case the internal file is opened.
		if (useExtDB & (!dbPath.equals(""))) {
			try {
				// Without OPEN_CREATE this fails on a missing or unreadable path instead of
				// creating a file, and the catch falls back to the internal file.
				gameDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				System.out.println("opened user-defined DB: " + dbPath +" " +gameDB.getVersion());
				isExternalDB = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
				gameDB = getWritableDatabase();
			}
		} else {
			// The helper caches this connection, so later getWritableDatabase calls return the
			// same object that gameDB holds.
			gameDB = getWritableDatabase();
			System.out.println("opened system DB: " + (DATABASE_PATH+DATABASE_NAME));
			isExternalDB = false;
		}
	}
	
	SharedPreferences prefs;
	
	/**
	 * Checks whether the internal database can be opened.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		boolean exist = false;
		try{
			checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH+DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
		}catch(Exception e){
			//database does't exist yet.
			Log.v("db log", "database doesn't exist");
		}

		if(checkDB != null){
			exist = true;
			checkDB.close();
		}
		return exist;
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 */
	private void copyDataBase() throws IOException {
		//Open your local db as the input stream
		
		File databaseFile = new File(DATABASE_PATH);
		// FileOutputStream does not create parent folders, so on a first run the database folder
		// is made before writing.
		if(!databaseFile.exists()){
			databaseFile.mkdirs();
		}
		
		InputStream myInput = myContext.getAssets().open("mame.db");
		// Path to the just created empty db
		String outFileName = DATABASE_PATH + DATABASE_NAME;
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the asset, which ends the loop. Each pass writes only the
		// bytes actually read.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		System.out.println("database copy finished");
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Overwrites the internal file with the file at path. It changes neither gameDB nor the
	 * dbCopied preference.
	 */
	public void copyDataBase(String path) throws IOException {
		FileUtils.copyFile(new File(path), new File(DATABASE_PATH + DATABASE_NAME));
		System.out.println("copy finished");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w(TAG, "Creating DB");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading DB from " + oldVersion + " to " + newVersion);
		if (newVersion==2) {
			db.execSQL(createDecadeView);
		}
		
		if (newVersion==3) {
			db.execSQL(createBiosView);
		}
		
		if (newVersion==8) {
			db.execSQL("DROP VIEW v_bios;");
			db.execSQL(createBiosView);
		}
	}

	/**
	 * where, orderby and dir are pasted in as written, and where must be a complete boolean
	 * expression. For example, name "v_genres", where "1", orderby "genrecount" and dir "DESC"
	 * give SELECT 0 AS _id, * FROM v_genres WHERE 1 AND 1 ORDER BY genrecount DESC; — the constant
	 * 0 supplies the _id column that Android's CursorAdapter needs.
	 */
	public Cursor getView(String name, String where, String orderby, String dir) {
		String query =
			"SELECT 0 AS _id, * FROM " + name + " WHERE 1 AND " + where + " ORDER BY " + orderby + " " + dir + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	/**
	 * group is a column name pasted into the SQL, while groupvalue is bound as a parameter. For
	 * example, group "genre" returns all games with that genre.
	 */
	public Cursor getViewChildren(String group, String groupvalue) {
		String query =
			"SELECT * FROM games WHERE " + group + "=?;";
		System.out.println(query);
		return gameDB.rawQuery(query, new String[]{groupvalue});
	}

	public Cursor getGames(String where, String orderby, String direction) {
		String query =
			"SELECT *,substr(version,2,3) as v FROM games WHERE " + where + " ORDER BY " + orderby + " "+ direction + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	/**
	 * NOT turns 1 into 0 and 0 into 1. A NULL available stays NULL.
	 */
	public void toggleAvailabilityStatus(long gameId) {
		String query = 
			"UPDATE games SET available=NOT available WHERE _id=" + gameId + ";";
		System.out.println(query);
		gameDB.execSQL(query);
	}
	
	public void setAvailabilityStatus(String name, boolean available) {
		int stat = 0;
		if (available) {
			stat = 1;
		}
		String query = 
			"UPDATE games SET available=" + stat + " WHERE name = ?;";
		System.out.println(query);
		gameDB.execSQL(query, new Object[]{name});
	}

	public Cursor getGameDetails(long id) {
		String query = 
			"SELECT * FROM games WHERE _id=" + id + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	/**
	 * Returns "" when the version table is empty.
	 */
	public String getMAMEVersion() {
		String query = 
			"SELECT * FROM version ORDER BY lastmodified DESC;";
		String version = "";
		Cursor c = gameDB.rawQuery(query, null);
		if (c.moveToFirst()) {
			version = c.getString(0);
		}
		c.close();
		return version;
	}
	
	public String getDBTimestamp() {
		String query = 
			"SELECT * FROM version ORDER BY lastmodified DESC;";
		String version = "";
		Cursor c = gameDB.rawQuery(query, null);
		if (c.moveToFirst()) {
			version = c.getString(1);
		}
		c.close();
		return version;
	}
	
	/**
	 * Runs the same query and reads the same column as getDBTimestamp, so both return the same
	 * string.
	 */
	public String getDBVersion() {
		String query = 
			"SELECT * FROM version ORDER BY lastmodified DESC;";
		String version = "";
		Cursor c = gameDB.rawQuery(query, null);
		if (c.moveToFirst()) {
			version = c.getString(1);
		}
		c.close();
		return version;
	}

	public long updateGame(String name, ContentValues cv) {
	// Returns the number of rows changed, which is 0 when no game has that name.
	return gameDB.update("games" , cv, "name=?",new String[]{name});
	}
	
	/**
	 * Always returns 1. SQL errors surface as exceptions from execSQL.
	 */
	public long execSQL(String sql) {
		gameDB.execSQL(sql);
		return 1;
	}

	public Cursor getDeveloperCursor(String where, String orderby, String direction) {
		// Grouping by display_name merges people whose last and first names match into one row,
		// and counter counts their link rows.
		String query =
			"SELECT DISTINCT _id,lastname||\", \"||firstname AS display_name,lastname,firstname, COUNT(pgl.personid) as counter" +
			" FROM persons p LEFT JOIN personsgamelinks pgl ON _id=personid WHERE type=0 AND "+
			where + " GROUP BY display_name ORDER BY " + orderby + " " + direction + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}

	public Cursor getDeveloperGamesChildren(long id) {
		String query = 
			"SELECT b._id AS _id,title,published,played,subtitle,rating FROM games b,persons p,personsgamelinks pbl WHERE p._id="+id+" AND pbl.personid=p._id AND pbl.gameid=b._id ORDER BY published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getDeveloperGamesChildren(String displayname) {
		// Doubling each apostrophe keeps the name one SQL string literal. For example, O'Brien
		// becomes 'O''Brien'.
		String displaynameEsc = displayname.replace("'", "''");
		String query = 
			"SELECT b._id AS _id,title,published,firstname||' '||lastname as displayname FROM games b,persons p,personsgamelinks pbl WHERE displayname='"+displaynameEsc+"' AND pbl.personid=p._id and pbl.gameid=b._id ORDER BY published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getGameGenres(long id) {
		String query = 
			"SELECT genre FROM games b,genres g, genresgamelinks gbl WHERE b._id="+id+" AND b._id=gbl.gameid AND gbl.genreid=g._id;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getSeries(String where, String orderby, String dir) {
		String query =
			"SELECT _id,seriesname,COUNT(sgl.seriesid) as counter FROM series s,seriesgamelinks sgl WHERE s._id = sgl.seriesid AND " + where +
			" GROUP BY seriesname ORDER BY " + orderby + " " + dir + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getSeriesChildren(long id) {
		String query = 
			"SELECT b._id AS _id,title,published,seriesname,volume,played,subtitle,rating FROM games b,series s,seriesgamelinks sbl WHERE s._id="+id+" AND sbl.seriesid=s._id AND sbl.gameid=b._id ORDER BY seriesid, CAST(volume as integer),published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getSeriesChildren(String setname) {
		String setnameEsc = setname.replace("'", "''");
		String query = 
			"SELECT b._id as _id,title,published,seriesname,volume,subtitle FROM games b,series s,seriesgamelinks sbl WHERE s.seriesname='"+setnameEsc+"' AND sbl.seriesid=s._id AND sbl.gameid=b._id ORDER BY seriesid, cast(volume as integer),published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}

	public Cursor getGenres(String where, String orderby, String dir) {
		String query =
			"SELECT _id,genre,COUNT(ggl.genreid) as counter FROM genres g,genresgamelinks ggl WHERE g._id = ggl.genreid AND " + where +
			" GROUP BY genre ORDER BY " + orderby + " " + dir + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getGenresChildren(long id) {
		String query = 
			"SELECT b._id AS _id,title,published,genre,played,subtitle,rating FROM games b,genres g, genresgamelinks ggl WHERE g._id="+id+" AND ggl.genreid=g._id AND ggl.gameid=b._id ORDER BY published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getStudios(String where, String orderby, String dir) {
		String query =
			"SELECT _id,studio, COUNT(sgl.studioid) as counter FROM studio s, studiogamelinks sgl WHERE s._id = sgl.studioid AND " + where +
			" GROUP BY studio ORDER BY " + orderby + " " + dir + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getStudioChildren(long id) {
		String query = 
			"SELECT b._id as _id,title,published,studio,played,subtitle,rating FROM games b,studio c,studiogamelinks cbl WHERE c._id="+id+" AND cbl.studioid=c._id AND cbl.gameid=b._id ORDER BY published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getStudioGames(String studio) {
		String studioEsc = studio.replace("'", "''");
		String query = 
			"SELECT gameid FROM studiogamelinks sgl, studio s WHERE sgl.studioid=s._id AND s.studio LIKE '%"+studioEsc+"%';";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getPublisher(String where, String orderby, String dir) {
		String query =
			"SELECT _id,publisher, COUNT(pgl.publisherid) as counter  FROM publisher p, publishergamelinks pgl WHERE p._id = pgl.publisherid AND " + where +
			" GROUP BY publisher ORDER BY " + orderby + " " + dir + ";";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getPublisherChildren(long id) {
		String query = 
			"SELECT b._id as _id,title,published,publisher,played,subtitle,rating FROM games b,publisher c,publishergamelinks cbl WHERE c._id="+id+" AND cbl.publisherid=c._id AND cbl.gameid=b._id ORDER BY published;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getPublisherGames(String publisher) {
		String publisherEsc = publisher.replace("'", "''");
		String query = 
			"SELECT gameid FROM publishergamelinks sgl, publisher s WHERE sgl.publisherid=s._id AND s.publisher LIKE '%"+publisherEsc+"%';";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}

	public Cursor getGamePersons(long id) {
		String query =
			"SELECT p._id,firstname||' '||lastname AS name,type FROM games b,persons p,personsgamelinks pbl WHERE pbl.personid=p._id AND pbl.gameid=b._id AND b._id="+id+" ORDER BY type,lastname;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	/**
	 * If several studios are linked, only the first row's name is returned; with none, the result
	 * is "".
	 */
	public String getGameStudio(long id) {
		String query = "SELECT studio FROM studio s,studiogamelinks sgl WHERE sgl.gameid="+id+" AND sgl.studioid=s._id;";
		System.out.println(query);
		Cursor sC = gameDB.rawQuery(query, null);
		String studio = "";
		if (sC.moveToFirst()) {
			studio = sC.getString(sC.getColumnIndex("studio"));
		}
		sC.close();
		return studio;
	}
	
	public String getGamePublisher(long id) {
		String query = "SELECT publisher FROM publisher s,publishergamelinks sgl WHERE sgl.gameid="+id+" AND sgl.publisherid=s._id;";
		System.out.println(query);
		Cursor sC = gameDB.rawQuery(query, null);
		String publisher = "";
		if (sC.moveToFirst()) {
			publisher = sC.getString(sC.getColumnIndex("publisher"));
		}
		sC.close();
		return publisher;
	}
	
	public Cursor getBookCharacters(long id) {
		String query = 
			"select c._id,firstname||' '||lastname as name from books b,characters c,charactersbooklinks cbl where cbl.characterid=c._id and cbl.bookid=b._id and b._id="+id+" order by lastname,firstname;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getGameSeries(long id) {
		String query = 
			"SELECT s._id,seriesname,volume from games b,series s,seriesgamelinks sbl WHERE sbl.seriesid=s._id AND sbl.gameid=b._id AND b._id="+id+" ORDER BY seriesname;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getGenres() {
		String query = 
			"SELECT _id,genre FROM genres ORDER BY genre;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getFormats() {
		String query = 
			"SELECT DISTINCT format FROM games WHERE format!='' ORDER BY format;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	public Cursor getPlatforms() {
		String query = 
			"SELECT DISTINCT platform FROM games WHERE platform!='' ORDER BY platform;";
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	/**
	 * where is pasted after the join conditions. With withEmpty, UNION adds games that have no
	 * genre link and drops duplicate ids.
	 */
	public Cursor getGenreGames(String where, boolean withEmpty) {
		String query = 
			"SELECT DISTINCT b._id FROM games b,genres g,genresgamelinks gbl WHERE b._id=gbl.gameid AND gbl.genreid = g._id AND " + where;
		if (withEmpty) {
			query= query + " UNION SELECT DISTINCT b._id FROM games b WHERE b._id NOT IN (SELECT gameid FROM genresgamelinks);";	
		} else {
			query= query + ";";
		}
		System.out.println(query);
		return gameDB.rawQuery(query, null);
	}
	
	/**
	 * With playedonly, only games whose played value is above 0 are counted.
	 */
	public int getGameCount(boolean playedonly) {
		String where="";
		if (playedonly) {
			where = "WHERE played>0";
		}
		String query = 
			"SELECT COUNT(*) FROM games "+where+";";
		System.out.println(query);
		Cursor count = gameDB.rawQuery(query, null);
		int c = 0;
		if(count.moveToFirst()){
			c = count.getInt(0);	
		}
		count.close();
		return c;
	}
	
	public int getDeveloperCount() {
		String query = 
			"SELECT COUNT(DISTINCT personid) FROM personsgamelinks WHERE type=0;";
		System.out.println(query);
		Cursor count = gameDB.rawQuery(query, null);
		int c = 0;
		if(count.moveToFirst()){
			c = count.getInt(0);	
		}
		count.close();
		return c;
	}
	
	/**
	 * table is pasted into the SQL as written; the result is 0 only if the cursor has no row.
	 */
	public int getTableCount(String table) {
		String query = 
			"SELECT COUNT(*) FROM "+table+";";
		System.out.println(query);
		Cursor count = gameDB.rawQuery(query, null);
		int c = 0;
		if(count.moveToFirst()){
			c = count.getInt(0);	
		}
		count.close();
		return c;
	}
	
	public Cursor getUserListEntries(long listId) {
		// The returned database is discarded; the query runs on gameDB.
		getWritableDatabase();
		return gameDB.rawQuery("Select bookid from listentries where listid="+listId+";", null);
	}
	
	public long updateUserList(long _id, String name, String description) {
		
		// the helper's cached database, which gameDB may be too, so it stays open
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		// When an external file is open, this update goes to the helper's internal connection,
		// while the other list methods write through gameDB.
		long ret = db.update("userlists" , values, "_id=?",new String[]{""+_id});
		return ret;
	}
	
	public long deleteUserList(long _id) {
		// Returns the number of rows deleted.
		return gameDB.delete("userlists" , "_id=?", new String[]{""+_id});
	}
	
	public long addUserList(String name, String description) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return gameDB.insert("userlists","_id",values);
	}
	
	public long addEntryToUserList(long bookid, long listId, String comment) {
		System.out.println("book " + bookid + " ->" + listId);
		ContentValues values = new ContentValues();
		values.put("listid", listId);
		values.put("bookid", bookid);
		values.put("comment", comment);
		return gameDB.insert("listentries",null,values);
	}
	
	public long deleteEntryFromUserList(long bookid, long listId) {
		System.out.println("movie " + bookid + " ->" + listId);
		return gameDB.delete("listentries",
				"listid=? AND bookid=?", new String[]{""+listId,""+bookid});
	}
	
	public long getLastBookID() {
		String query = 
			"SELECT MAX(_id) FROM books;";
		System.out.println(query);
		Cursor count = gameDB.rawQuery(query, null);
		long c = 0;
		if(count.moveToFirst()){
			c = count.getLong(0);	
		}
		count.close();
		return c;
	}
	
	/**
	 * Returns -1 if the insert fails, for example on a duplicate name under game_idx.
	 */
	public long insertGame(ContentValues cv) {
		return gameDB.insert("games", null, cv);
	}
	
	public long update(ContentValues cv) {
		// REPLACE removes any row that clashes on a unique column before inserting, and it returns
		// the new row id.
		return gameDB.replace("games", null, cv);
	}
	
	public Cursor getLocalIds(String table, String index) {
		// The result is discarded; the query runs on gameDB, and the caller must close the
		// returned cursor.
		getReadableDatabase();
		String query = 
			"SELECT "+index+",lastmodified FROM "+table+" order by "+index+" ASC;";
		Cursor c = gameDB.rawQuery(query, null);
		return c;
	}
	
	/**
	 * Deletes games whose oldid is a key of hashedIds, together with their link rows. It acts only
	 * when table is "games" and always returns 0.
	 */
	public long deleteEntries(String table,HashMap<String,String> hashedIds ) {
		long ret = 0;
		String id;
		Iterator<String> iter = hashedIds.keySet().iterator();
		String inStr = "('";
		while (iter.hasNext()) {
			id = iter.next();
			// For keys "5" and "7" this builds ('','5','7'): the opening quote plus each "','"
			// prefix leaves an extra empty entry first.
			inStr += "','" + id;
		}
		inStr += "')";
		if (table.equals("games")) {
			Log.d("DatabaseHelper", "deleting games "+inStr);
		} else {
			return ret;
		}
		
		gameDB.beginTransaction();
		
		String[] tables = new String[]{"genresgamelinks",
				"personsgamelinks","seriesgamelinks","studiogamelinks","publishergamelinks"};
		// The link rows go first because their subquery finds games by oldid, and once the games
		// rows are deleted it would match nothing.
		for (String t : tables) {
			System.out.println("deleting "+t);
			gameDB.delete(t,
					"gameid IN (SELECT _id FROM " + table + " WHERE oldid IN " + inStr + ")", null);
		}
		gameDB.delete(table,
				"oldid IN " + inStr, null);
		
	    // All six deletes are committed together when the transaction ends.
	    gameDB.setTransactionSuccessful();
	    gameDB.endTransaction();
		
		return ret;
	}
	
	public String getId(String oldid) {
		// oldid is pasted unquoted, so a numeric string is compared as a number. Returns "" if no
		// game matches.
		Cursor cursor = gameDB.rawQuery("SELECT _id FROM games WHERE oldid="+oldid+";", null);
		String _id ="";
		if (cursor.moveToFirst()) {
			_id = cursor.getString(0);
		}
		cursor.close();
		return _id;
	}
	
	public String getOldId(String id) {
		// Returns "" when no game has this _id.
		Cursor cursor = gameDB.rawQuery("SELECT oldid FROM games WHERE _id="+id+";", null);
		String oldid="";
		if (cursor.moveToFirst()) {
			oldid = cursor.getString(0);
		}
		cursor.close();
		return oldid;
		
	}
	
	SQLiteDatabase gameDB;
	
	@Override
	public void close() {
		// super.close closes the helper's own cached connection. gameDB is then closed separately,
		// which covers an external connection the helper does not own.
		super.close();
		System.out.println("closing db in dbhelper");
		if (gameDB!=null) {
			if (gameDB.isOpen()) {
				gameDB.close();
			}
		}
	}
	
	public void linkGenres(JSONArray genres, long _id) {
		// Each element is handled on its own. An SQLite or JSON error on one is printed and the
		// loop moves on to the next genre.
		for (int i=0;i<genres.length();i++){
			try {
				String genreStr = (String) genres.get(i);
				String genreid="";
				// Finds the genre id by exact name. If the name is not there, it is inserted and
				// the new row id is used as the link's genreid.
				String sql = "SELECT _id FROM genres WHERE genre='"+genreStr.replace("'", "''")+"';";
				Cursor c = gameDB.rawQuery(sql, null);
				if (c.moveToFirst()) {
					genreid = c.getString(0);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("genre",genreStr);
					//insert
					genreid = ""+gameDB.insert("genres", null, cv);
				}
				c.close();
				
				ContentValues cv = new ContentValues();
				cv.put("gameid",_id);
				cv.put("genreid", genreid);
				gameDB.insert("genresgamelinks", null, cv);
			} catch (SQLiteException e) {
				//prob added already
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the same five link tables as deleteEntries, for one game id, leaving the games row
	 * itself in place.
	 */
	public void deleteAllLinks(long _id) {
		gameDB.delete(
				"genresgamelinks","gameid=?", new String[]{""+_id});
		gameDB.delete(
				"personsgamelinks","gameid=?", new String[]{""+_id});
		gameDB.delete(
				"seriesgamelinks","gameid=?", new String[]{""+_id});
		gameDB.delete(
				"studiogamelinks","gameid=?", new String[]{""+_id});
		gameDB.delete(
				"publishergamelinks","gameid=?", new String[]{""+_id});
	}
	
	public long deleteEmptyPublishers() {
		long ret=0;
		// Removes publishers that have no row in publishergamelinks; the method always returns 0.
		String sql = "DELETE FROM publisher WHERE _id IN (SELECT _id FROM publisher WHERE _id NOT IN (SELECT DISTINCT publisherid FROM publishergamelinks));";
		gameDB.execSQL(sql);
		return ret;
	}
	
	public long deleteEmptyTables(String table) {
		String linkTable="";
		String tableId="";
		// Maps each lookup table to its link table and id column, and the DELETE then removes
		// lookup rows that no link references.
		if (table.equals("studio")) {
			linkTable="studiogamelinks";
			tableId="studioid";
		} else if (table.equals("publisher")) {
			linkTable="publishergamelinks";
			tableId="publisherid";
		} else if (table.equals("persons")) {
			linkTable="personsgamelinks";
			tableId="personid";
		} else if (table.equals("series")) {
			linkTable="seriesgamelinks";
			tableId="seriesid";
		}
		long ret=0;
		// An empty table name skips the delete, and the method always returns 0.
		if (!table.equals("")) {
			String sql = "DELETE FROM "+table+" WHERE _id IN (SELECT _id FROM "+table+" WHERE _id NOT IN (SELECT DISTINCT "+tableId+" FROM "+linkTable+"));";
			gameDB.execSQL(sql);
		}
		return ret;
	}
	
	public void linkSeries(String series, long _id) {
		try {
			String seriesEsc = series.replace("'", "''");
			// volume is always stored as an empty string by this method.
			String volume="";
			// An empty series name adds nothing. Otherwise the series is found or created and then
			// linked to the game.
			if (!series.equals("")) {
				String setid="";
				String sql = "SELECT _id from series WHERE seriesname='"+seriesEsc+"';";
				Cursor c = gameDB.rawQuery(sql, null);
				if (c.moveToFirst()) {
					setid = c.getString(0);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("seriesname", series);
					setid = ""+gameDB.insert("series", null, cv);
				}
				c.close();
				
				ContentValues cv = new ContentValues();
				cv.put("gameid",_id);
				cv.put("seriesid", setid);
				cv.put("volume", volume);
				gameDB.insert("seriesgamelinks", null, cv);
			}
		} catch (SQLiteException e) {
			//prob added already
			e.printStackTrace();
		}
	}
	
	public void linkStudio(String studio, long _id) {
		try {
			// An empty studio name adds nothing. A failing insert, such as a duplicate link, is
			// printed and ignored.
			if (!studio.equals("")) {
				String sql = "SELECT _id FROM studio WHERE studio='"+studio.replace("'", "''")+"';";
				Cursor c = gameDB.rawQuery(sql, null);
				String studioid;
				if (c.moveToFirst()) {
					studioid = c.getString(0);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("studio",studio);
					//insert
					studioid = ""+gameDB.insert("studio", null, cv);
				}
				c.close();
				
				ContentValues cv = new ContentValues();
				cv.put("gameid",_id);
				cv.put("studioid", studioid);
				gameDB.insert("studiogamelinks", null, cv);
			}
		} catch (SQLiteException e) {
			//prob added already
			e.printStackTrace();
		}
	}
	
	public void linkPublisher(String publisher, long _id) {
		try {
			// Same find-or-insert-then-link pattern as linkStudio, applied to the publisher
			// tables.
			if (!publisher.equals("")) {
				String sql = "SELECT _id FROM publisher WHERE publisher='"+publisher.replace("'","''")+"';";
				Cursor c = gameDB.rawQuery(sql, null);
				String publisherid;
				if (c.moveToFirst()) {
					publisherid = c.getString(0);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("publisher",publisher);
					//insert
					publisherid = ""+gameDB.insert("publisher", null, cv);
				}
				c.close();

				ContentValues cv = new ContentValues();
				cv.put("gameid",_id);
				cv.put("publisherid", publisherid);
				gameDB.insert("publishergamelinks", null, cv);
			}
		} catch (SQLiteException e) {
			//prob added already
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when books has no rows (MAX gives NULL) or when the stored text does not match
	 * sdfDT.
	 */
	public Date getLastModifiedBook() {
		Date date = null;
		String sql = "SELECT MAX(lastmodified) AS lastmodified FROM books;";
		Cursor c = gameDB.rawQuery(sql, null);
		if (c.moveToFirst()) {
			String str = c.getString(c.getColumnIndex("lastmodified"));
			try {
				date = sdfDT.parse(str);
			} catch (Exception e) {
				System.out.println("unparsable date, returning null");
			}
		}
		c.close();
		return date;
	}
	
	/**
	 * Returns 0 on success and 1 if the DROP threw. IF EXISTS keeps a missing table from counting
	 * as a failure.
	 */
	public int drop(String tablename) {
		int ret = 0;
		try {
			gameDB.execSQL("DROP TABLE IF EXISTS "+tablename+";");
		} catch (Exception ex) {
			ret = 1;
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Runs any SQL on gameDB; the caller must close the cursor.
	 */
	public Cursor query(String query) {
		return gameDB.rawQuery(query, null);
	}

	/**
	 * Includes the trailing slash, so callers can append getInternalDBName directly.
	 */
	public String getInternalDBPath() {
		return DATABASE_PATH;
	}

	public String getInternalDBName() {
		return DATABASE_NAME;
	}

}
