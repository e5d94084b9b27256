/*
 * Robolectric tests of the game list screen. start and screen wait until the list adapter exists,
 * because the query runs in the background. reload confirms a dialog and waits for a new adapter
 * instance, since every reload replaces it. Sort and filter settings live on the activity and
 * carry from one dialog to the next within a test, so the steps of filterNarrowsTheList build on
 * each other in order. Expected counts refer to the twelve games in the shipped database.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest {

	static GameListActivity start(Intent intent) {
		return screen(intent).get();
	}

	static ActivityController<GameListActivity> screen(Intent intent) {
		final ActivityController<GameListActivity> screen = Host.controller(GameListActivity.class, intent);
		// Checking only for a non-null adapter means the first load has finished, and nothing
		// more.
		Host.waitFor(() -> ((ListView) screen.get().findViewById(R.id.lv_list)).getAdapter() != null);
		return screen;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsAllShippedGames() {
		GameListActivity list = start(null);
		ListView lv = list.lv;
		// The title is the row count followed by Games, for example 12 rows give 12 Games.
		assertEquals("12 Games", list.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Sort", "Filter", "Export", "Picture overview", "The wall"), Host.actionBarMenu(list));
		assertEquals(12, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Daytona USA (Japan, Revision A)", text(row, R.id.game_name));
		assertEquals("Driving", text(row, R.id.game_genre));
		assertEquals("Sega (1993)", text(row, R.id.game_manuf));
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_status)).getDrawable()).getBitmap();
		// Daytona is first by name, and its orange available icon is compared pixel by pixel.
		assertTrue(icon.sameAs(BitmapFactory.decodeResource(list.getResources(), R.drawable.available_orange)));
	}

	@Test
	public void listComesFromTheExternalDatabaseOfTheSettingsOnceItOpens() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File ext = new File(folder.getRoot(), "ext.db");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useExtDB", true)
				.putString("dbPath", ext.getPath()).commit();
		// The external file does not exist yet, so the screen still lists the 12 built-in games.
		assertEquals("12 Games", start(null).getSupportActionBar().getTitle().toString());
		Files.copy(app.getDatabasePath("mame.db").toPath(), ext.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ext.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.delete("games", "name=?", new String[] { "sf2" });
		db.close();
		// Once the copied file opens, the list comes from it, and the deleted sf2 row drops the
		// count to 11.
		assertEquals("11 Games", start(null).getSupportActionBar().getTitle().toString());
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Answers the open dialog and waits for the list to load again. */
	static void reload(final GameListActivity list, AlertDialog dialog) {
		// The old adapter is kept so the wait can detect that a new one has been set.
		final ListAdapter before = list.lv.getAdapter();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> list.lv.getAdapter() != before);
	}

	static String first(GameListActivity list) {
		return text(list.lv.getAdapter().getView(0, null, list.lv), R.id.game_name);
	}

	@Test
	public void sortByFieldAndDirectionAndSaveAsDefault() {
		GameListActivity list = start(null);
		shadowOf(list).clickMenuItem(R.id.action_sort);
		View form = Host.dialogView();
		assertTrue(((RadioButton) form.findViewById(R.id.rb_name)).isChecked());
		((RadioGroup) form.findViewById(R.id.rg_sort)).check(R.id.rb_year);
		((RadioGroup) form.findViewById(R.id.rg_sortdir)).check(R.id.descending);
		((CheckBox) form.findViewById(R.id.cb_save)).setChecked(true);
		reload(list, Host.dialog());
		assertEquals("The King of Fighters '98 - The Slugfest", first(list));
		assertEquals("Space Invaders / Space Invaders M", text(list.lv.getAdapter().getView(11, null, list.lv), R.id.game_name));

		// Save as default persists the year-descending sort, so a freshly started screen opens
		// with the same first game.
		assertEquals("The King of Fighters '98 - The Slugfest", first(start(null)));
	}

	static View filter(GameListActivity list) {
		shadowOf(list).clickMenuItem(R.id.action_filter);
		return Host.dialogView();
	}

	static void set(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	@Test
	public void filterNarrowsTheList() {
		GameListActivity list = start(null);
		View form = filter(list);
		set(form, R.id.title_filter, "galaga");
		reload(list, Host.dialog());
		assertEquals("2 Games", list.getSupportActionBar().getTitle().toString());
		assertEquals(list.getString(R.string.filtered), list.getSupportActionBar().getSubtitle().toString());

		form = filter(list);
		// Reopening the dialog shows the earlier input, which shows that filters accumulate across
		// dialogs.
		assertEquals("galaga", ((EditText) form.findViewById(R.id.title_filter)).getText().toString());
		((RadioGroup) form.findViewById(R.id.rg_avail)).check(R.id.rbstat_missing);
		reload(list, Host.dialog());
		// Adding missing-only availability to the galaga title filter leaves just the Midway set.
		assertEquals("Galaga (Midway set 1)", first(list));
		assertEquals(1, list.lv.getAdapter().getCount());

		form = filter(list);
		set(form, R.id.title_filter, "");
		set(form, R.id.manuf_filter, "Namco");
		((RadioGroup) form.findViewById(R.id.rg_avail)).check(R.id.rbstat_all);
		((RadioGroup) form.findViewById(R.id.rg_clones)).check(R.id.rbclone_clonesonly);
		reload(list, Host.dialog());
		// With the title cleared, manufacturer Namco combined with clones-only gives 2 games.
		assertEquals("2 Games", list.getSupportActionBar().getTitle().toString());

		form = filter(list);
		set(form, R.id.manuf_filter, "");
		((RadioGroup) form.findViewById(R.id.rg_clones)).check(R.id.rbclone_noclone);
		((CheckBox) form.findViewById(R.id.cb_bios)).setChecked(true);
		set(form, R.id.et_version, "106");
		((Spinner) form.findViewById(R.id.cmp_spinner)).setSelection(2);
		reload(list, Host.dialog());
		assertEquals("4 Games", list.getSupportActionBar().getTitle().toString());
		// the dialog reopens on '>' and its OK keeps the filter; Cancel keeps it for the next reload
		filter(list);
		reload(list, Host.dialog());
		assertEquals("4 Games", list.getSupportActionBar().getTitle().toString());
		filter(list);
		Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(list).clickMenuItem(R.id.action_sort);
		reload(list, Host.dialog());
		// Cancel on the filter dialog does not clear the filter, so the next reload from the sort
		// dialog still shows 4 games.
		assertEquals("4 Games", list.getSupportActionBar().getTitle().toString());

		form = filter(list);
		set(form, R.id.et_version, "");
		((RadioGroup) form.findViewById(R.id.rg_clones)).check(R.id.rbclone_all);
		((CheckBox) form.findViewById(R.id.cb_bios)).setChecked(false);
		reload(list, Host.dialog());
		assertEquals("12 Games", list.getSupportActionBar().getTitle().toString());
		// Clearing every field removes the filter, so the subtitle becomes empty and all 12 games
		// return.
		assertEquals("", list.getSupportActionBar().getSubtitle().toString());

		// The doubled apostrophe escapes the quote in SQL, so pacman gets the genre Beat'em Up.
		list.dbHelper.execSQL("UPDATE games SET genre='Beat''em Up' WHERE name='pacman'");
		form = filter(list);
		((CheckBox) form.findViewById(R.id.cb_genre)).setChecked(true);
		// checkNone clears every genre box first, so only the two matched below remain checked.
		Host.dialogView().findViewById(R.id.checkNone).performClick();
		for (CheckBox genre : list.genre_cb) {
			genre.setChecked(genre.getText().toString().matches("Fighter|Beat'em Up"));
		}
		// This confirms the genre chooser, which is the latest dialog, and the filter dialog is
		// then confirmed through the activity's own reference.
		Host.ok();
		reload(list, list.filterDialog);
		// The 3 fighters plus pacman make 4 games.
		assertEquals("4 Games", list.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void contextMenuTogglesAvailabilityAndAddsToAList() {
		GameListActivity list = start(null);
		// Row 0 is daytona, and the toggle writes to the database in the background, hence the
		// wait for the icon.
		list.onContextItemSelected(Host.contextItem(list.TOGGLEAVAILABILITY_ID, list.lv, 0));
		Host.waitFor(() -> Host.shown(list.lv.getAdapter().getView(0, null, list.lv).findViewById(R.id.img_status))
				.sameAs(Host.drawable(R.drawable.missing_orange)));
		assertEquals(Arrays.asList("0"), Host.column("SELECT available FROM games WHERE name='daytona'"));

		list.onContextItemSelected(Host.contextItem(list.ADDTOLIST_ID, list.lv, 0));
		// With no user lists, the add-to-list item shows a toast instead of a dialog.
		assertEquals("No lists found", ShadowToast.getTextOfLatestToast());
		list.dbHelperInternal.addUserList("Racers", "");
		list.onContextItemSelected(Host.contextItem(list.ADDTOLIST_ID, list.lv, 0));
		set(Host.dialogView(), R.id.comment, "sit-down cabinet");
		Host.ok();
		// The comment typed in the dialog is stored next to the rom name in listentries.
		Cursor entry = list.dbHelperInternal.query("SELECT romname, comment FROM listentries");
		assertTrue(entry.moveToFirst());
		assertEquals("daytona", entry.getString(0));
		assertEquals("sit-down cabinet", entry.getString(1));
		entry.close();
	}

	@Test
	public void exportWritesTheChosenList() throws IOException {
		GameListActivity list = start(null);
		String dir = folder.getRoot().getPath();
		// Each pass opens the export item, answers the folder request, names the file and picks
		// the export type.
		for (int type : new int[] { R.id.rb_miss, R.id.rb_catver }) {
			shadowOf(list).clickMenuItem(R.id.action_export);
			Host.answer(list, dir);
			View form = Host.dialogView();
			set(form, R.id.file, type == R.id.rb_miss ? "miss.txt" : "catver.ini");
			((RadioGroup) form.findViewById(R.id.rg_exporttype)).check(type);
			Host.ok();
			// The wait matches the finished text of the task dialog, which the export shares.
			Host.waitForFinish();
		}
		assertEquals(Arrays.asList("galagamw", "invaders", "kof98", "pacman", "sf2", "sfiii"),
				Files.readAllLines(new File(dir, "miss.txt").toPath()));
		assertEquals("[Category]", Files.readAllLines(new File(dir, "catver.ini").toPath()).get(0));
	}

	@Test
	public void wallItemStartsTheWallWithListedNames() {
		GameListActivity list = start(null);
		// The item is clicked by the literal id 3, and no resource constant is used.
		shadowOf(list).clickMenuItem(3);
		Intent wall = shadowOf(list).getNextStartedActivity();
		assertEquals(TheWall.class.getName(), wall.getComponent().getClassName());
		assertEquals(12, wall.getStringArrayListExtra("net.beldavel.filelist").size());
		// The wall receives every listed rom name in list order, 12 names starting with daytona.
		assertEquals("daytona", wall.getStringArrayListExtra("net.beldavel.filelist").get(0));
	}
}
