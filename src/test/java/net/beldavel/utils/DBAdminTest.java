/*
 * Exercises DBAdmin on the app's database: table counts, paged and sorted rows, hidden columns,
 * and CSV export, delete, import and drop. It also covers backup, share and restore, loading
 * another database, and analysis. DBAdmin is built through an ActivityController kept in screen,
 * so tests can run it through pause and resume. The helpers map a table name to its position in
 * tables, entriesView and the button arrays, and read the navigator text and table cells.
 */
package net.beldavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.beldavel.mamedb.DatabaseHelper;
import net.beldavel.mamedb.DatabaseHelperInternal;
import net.beldavel.mamedb.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DBAdminTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ActivityController<DBAdmin> screen;
	DBAdmin admin;

	@Before
	public void open() {
		new DatabaseHelper(RuntimeEnvironment.getApplication()).close();
		screen = Host.controller(DBAdmin.class, null);
		admin = screen.get();
	}

	int index(String table) {
		// indexOf gives -1 for a table that is no longer listed, which the drop check relies on.
		return Arrays.asList(admin.tables).indexOf(table);
	}

	String count(String table) {
		return admin.entriesView[index(table)].getText().toString();
	}

	String navigator() {
		return ((TextView) admin.findViewById(R.id.navigator)).getText().toString();
	}

	TableLayout rows() {
		return (TableLayout) admin.findViewById(R.id.tl_dbview);
	}

	String cell(int row, int column) {
		// Row 0 of the table layout holds the column headers, so data starts at row 1.
		return ((TextView) ((TableRow) rows().getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void tableRowsPageSortAndHideColumns() {
		assertEquals("12", count("games"));
		assertEquals("1", count("version"));
		admin.numberOfEntries = 5;
		admin.tablesView[index("games")].performClick();
		assertEquals("games", admin.getSupportActionBar().getTitle().toString());
		assertEquals("0/12", navigator());
		assertEquals(6, rows().getChildCount());
		assertEquals("puckman", cell(1, 1));

		int[] buttons = { R.id.btnForw, R.id.btnForw, R.id.btnEnd, R.id.btnBack, R.id.btnBack, R.id.btnStart };
		// Traced with 12 rows and pages of 5: forward goes from 0 to 5, then to 7, the last start
		// that still fills a page. End stays at 7, back goes to 2 and then to 0, not below, and
		// start stays at 0.
		String[] shown = { "5/12", "7/12", "7/12", "2/12", "0/12", "0/12" };
		for (int i = 0; i < buttons.length; i++) {
			admin.findViewById(buttons[i]).performClick();
			assertEquals(shown[i], navigator());
		}

		// The first click on view 501 sorts by name ascending, giving daytona; the second sorts
		// descending, giving sfiii.
		admin.findViewById(501).performClick();
		assertEquals("daytona", cell(1, 1));
		admin.findViewById(501).performClick();
		assertEquals("sfiii", cell(1, 1));

		shadowOf(admin).clickMenuItem(R.id.menu_action_displayCols);
		View columns = Host.dialogView();
		// Checkbox 600 + i stands for column i; only desc is left checked.
		for (int i = 0; i < admin.colnames.length; i++) {
			((CheckBox) columns.findViewById(600 + i)).setChecked(admin.colnames[i].equals("desc"));
		}
		Host.ok();
		assertEquals(1, ((TableRow) rows().getChildAt(0)).getChildCount());
		assertEquals("Street Fighter III: New Generation (Europe 970204)", cell(1, 0));

		admin.onBackPressed();
		// Back from a table view returns to the table menu instead of closing.
		assertTrue(admin.isMenuShown);
	}

	@Test
	public void exportTableToCsvDeleteImportItBackAndDrop() throws Exception {
		// every column but size: a cursor gives REAL values as text with six significant digits
		String all = "SELECT _id||'|'||name||'|'||cloneof||'|'||desc||'|'||year||'|'||manuf||'|'||maincpu||'|'||status||'|'||stat_emu"
				+ "||'|'||stat_col||'|'||stat_sound||'|'||stat_graph||'|'||genre||'|'||category||'|'||version"
				+ "||'|'||available||'|'||romof||'|'||isbios FROM games ORDER BY _id";
		List<String> before = Host.column(all);
		String dir = folder.newFolder("csv files").getPath();
		// as on a device: paused and stopped while the file browser runs, the result before onResume
		admin.btn_expView[index("games")].performClick();
		screen.pause().stop().restart().start();
		Host.answer(admin, dir);
		screen.resume();
		File csv = new File(dir, "games.csv");
		assertEquals("12 entries ex-/imported.", ((TextView) admin.exportTableDialog.findViewById(R.id.message)).getText().toString());
		assertTrue(Files.readAllLines(csv.toPath()).get(1).startsWith("1;puckman;;Puck Man (Japan set 1);1980;"));

		admin.btn_deleteView[index("games")].performClick();
		Host.ok();
		assertEquals("0", count("games"));

		admin.btn_impView[index("games")].performClick();
		Host.answer(admin, csv.getPath());
		assertEquals("12 entries ex-/imported.", ((TextView) admin.exportTableDialog.findViewById(R.id.message)).getText().toString());
		assertEquals(before, Host.column(all));

		admin.btn_dropView[index("version")].performClick();
		Host.ok();
		// The dropped table leaves tables, so index returns -1.
		assertEquals(-1, index("version"));
		assertEquals("Table version deleted.", ShadowToast.getTextOfLatestToast());
	}

	void waitForCopy(String message) {
		final AlertDialog copy = admin.internalDBCopyDialog;
		// Polls until the copy dialog's message starts with the expected prefix, then closes the
		// dialog with its OK button.
		Host.waitFor(() -> ((TextView) copy.findViewById(R.id.message)).getText().toString().startsWith(message));
		copy.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void backupShareAndRestoreTheDatabase() throws Exception {
		File dir = folder.newFolder("backup");
		// Menu item 3 opens a choice: item 0 backs up into a chosen directory, and item 1 shares
		// the backup.
		shadowOf(admin).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.answer(admin, dir.getPath());
		waitForCopy("Process finished");
		File backup = dir.listFiles()[0];
		assertTrue(backup.getName().startsWith("mame.db_"));
		File internal = RuntimeEnvironment.getApplication().getDatabasePath("mame.db");
		// The backup has the same byte length as the internal mame.db.
		assertEquals(internal.length(), backup.length());

		shadowOf(admin).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The started intent wraps an ACTION_SEND intent in EXTRA_INTENT, as a chooser does, and
		// its stream points at an existing file.
		Intent share = shadowOf(admin).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		// a backup that is gone when the copy starts
		shadowOf(admin).clickMenuItem(2);
		// Menu item 2 restores from a chosen file; a path that does not exist must end in the
		// failure message.
		Host.answer(admin, backup.getPath() + "-gone");
		waitForCopy("Process failed");

		admin.btn_deleteView[index("games")].performClick();
		Host.ok();
		assertEquals("0", count("games"));
		shadowOf(admin).clickMenuItem(2);
		Host.answer(admin, backup.getPath());
		waitForCopy("Process finished");
		// Restoring the backup made before the delete brings back all twelve games.
		assertEquals("12", count("games"));
	}

	@Test
	public void loadExternalFileChooseDatabaseAndAnalyze() throws Exception {
		File external = new File(folder.getRoot(), "other.db");
		SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(external, null);
		other.execSQL("CREATE TABLE scores (name TEXT, points INTEGER)");
		other.execSQL("INSERT INTO scores VALUES ('galaga', 20000), ('dkong', 31000)");
		other.close();
		shadowOf(admin).clickMenuItem(R.id.menu_action_dbLoad);
		Host.answer(admin, external.getPath());
		// A loaded external file is shown by its full path, and its own tables, here scores with
		// two rows, fill the list.
		assertEquals(external.getPath(), admin.getSupportActionBar().getSubtitle().toString());
		assertEquals("2", count("scores"));

		new DatabaseHelperInternal(RuntimeEnvironment.getApplication()).close();
		shadowOf(admin).clickMenuItem(R.id.menu_action_dblist);
		List<String> names = Arrays.asList(RuntimeEnvironment.getApplication().databaseList());
		// Items are picked by the name's position in databaseList, so the test does not depend on
		// a fixed order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(names.indexOf("mame_local.db"));
		assertEquals("mame_local.db", admin.getSupportActionBar().getSubtitle().toString());
		assertEquals("0", count("userlists"));
		// the choice survives a resume, whichever place the database has in the list
		screen.pause().stop().restart().start().resume();
		assertEquals("mame_local.db", admin.getSupportActionBar().getSubtitle().toString());
		shadowOf(admin).clickMenuItem(R.id.menu_action_dblist);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(names.indexOf("mame.db"));
		screen.pause().stop().restart().start().resume();
		assertEquals("mame.db", admin.getSupportActionBar().getSubtitle().toString());

		shadowOf(admin).clickMenuItem(5);
		assertEquals("analyzing...", ShadowToast.getTextOfLatestToast());
		// After menu item 5 shows its toast, sqlite_stat1, a table SQLite creates when analysing,
		// must appear in the list.
		assertTrue(index("sqlite_stat1") >= 0);
	}
}
