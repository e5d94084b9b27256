/*
 * Drives the main menu screen. Menu items and buttons are clicked on a set-up MenuActivity, paths
 * go back through Host.answer, and dialogs are filled and confirmed. Results are checked in
 * written files, in the games table through Host.column, or in the next started activity. export
 * and load share that sequence and end in Host.waitForFinish, so files and tables are read only
 * once the work is done.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.beldavel.utils.DBAdmin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static void export(MenuActivity menu, String dir, String file, int type) {
		shadowOf(menu).clickMenuItem(R.id.action_export);
		Host.answer(menu, dir);
		View form = Host.dialogView();
		// The path field ends the chosen directory with a slash, so "/tmp/x" shows as "/tmp/x/";
		// the file name is typed separately.
		assertEquals(dir + "/", ((TextView) form.findViewById(R.id.path)).getText().toString());
		((EditText) form.findViewById(R.id.file)).setText(file);
		((RadioGroup) form.findViewById(R.id.rg_exporttype)).check(type);
		Host.ok();
		Host.waitForFinish();
	}

	static void load(MenuActivity menu, File file, int type) {
		shadowOf(menu).clickMenuItem(R.id.action_load_miss_avail);
		Host.answer(menu, file.getPath());
		((RadioGroup) Host.dialogView().findViewById(R.id.rg_importtype)).check(type);
		Host.ok();
		Host.waitForFinish();
	}

	File write(String name, String text) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void exportsAvailableAndMissingLists() throws IOException {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		String dir = folder.getRoot().getPath();
		export(menu, dir, "avail.txt", R.id.rb_avail);
		assertEquals(Arrays.asList("daytona", "dkong", "galaga", "mslug", "neogeo", "puckman"), lines(new File(dir, "avail.txt")));
		export(menu, dir, "miss.txt", R.id.rb_miss);
		assertEquals(Arrays.asList("galagamw", "invaders", "kof98", "pacman", "sf2", "sfiii"), lines(new File(dir, "miss.txt")));
	}

	@Test
	public void catverExportReadsBackIntoTheSameGenresCategoriesAndVersions() throws IOException {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		String all = "SELECT name||'='||genre||'|'||category||'|'||version FROM games ORDER BY name";
		List<String> before = Host.column(all);
		export(menu, folder.getRoot().getPath(), "catver.ini", R.id.rb_catver);
		List<String> ini = lines(new File(folder.getRoot(), "catver.ini"));
		assertEquals("[Category]", ini.get(0));
		assertEquals("dkong=Platform / Climb", ini.get(2));
		assertEquals("[VerAdded]", ini.get(14));
		assertEquals("dkong=.37b5", ini.get(16));
		assertEquals(27, ini.size());

		// After blanking all three columns, every value compared below must come from the ini, so
		// equality with before proves the round trip.
		menu.dbHelper.execSQL("UPDATE games SET genre='', category='', version=''");
		load(menu, new File(folder.getRoot(), "catver.ini"), R.id.rb_catver);
		assertEquals(before, Host.column(all));
	}

	@Test
	public void importsListsAndIniFiles() throws IOException {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The leading space and the repeated kof98 must neither add names nor break the import, as
		// the check below shows.
		load(menu, write("avail.txt", "sf2\n kof98\nkof98\n"), R.id.rb_avail);
		load(menu, write("miss.txt", "puckman\n"), R.id.rb_miss);
		// puckman, listed as available by the export test, drops out once the missing list names
		// it.
		assertEquals(Arrays.asList("kof98", "sf2"), Host.column("SELECT name FROM games WHERE name IN ('sf2','kof98','puckman') AND available=1 ORDER BY name"));

		String head = "[FOLDER_SETTINGS]\nRootFolderIcon mame\nSubFolderIcon folder\n\n[ROOT_FOLDER]\n\n";
		load(menu, write("category.ini", head + "[Maze / Trace]\ndkong\ninvaders\n[Shooter]\nsf2\n"), R.id.rb_category);
		load(menu, write("version.ini", head + "[0.150]\ndkong\n[0.160]\nsf2\ninvaders\n"), R.id.rb_version);
		// A section "Maze / Trace" becomes genre Maze and category Trace, while "Shooter" has no
		// slash and leaves the category empty. Each version section sets the version of the names
		// beneath it.
		assertEquals(Arrays.asList("dkong|Maze|Trace|0.150", "invaders|Maze|Trace|0.160", "sf2|Shooter||0.160"),
				Host.column("SELECT name||'|'||genre||'|'||category||'|'||version FROM games WHERE name IN ('dkong','invaders','sf2') ORDER BY name"));
	}

	@Test
	public void dbAdminOnlyInDebuggableBuild() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		shadowOf(menu).clickMenuItem(R.id.action_dbadmin);
		assertEquals("Not available in prod. version", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());
		// The flag is changed on the object getApplicationInfo returns, and the next click sees
		// it.
		menu.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		shadowOf(menu).clickMenuItem(R.id.action_dbadmin);
		assertEquals(DBAdmin.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nineButtonsOpenTheirScreens() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals(Arrays.asList("DB admin", "Import", "Export", "About", "Settings"), Host.actionBarMenu(menu));
		LinearLayout root = (LinearLayout) menu.findViewById(R.id.btn_games).getParent();
		assertEquals(9, root.getChildCount());

		// A button's position in this array is the role it passes: btn_category sends 0, btn_bios
		// sends 6.
		int[] buttons = { R.id.btn_category, R.id.btn_genres, R.id.btn_maincpu, R.id.btn_manuf, R.id.btn_status,
				R.id.btn_version, R.id.btn_bios };
		for (int role = 0; role < buttons.length; role++) {
			((Button) menu.findViewById(buttons[role])).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(ListTables.class.getName(), started.getComponent().getClassName());
			assertEquals(role, started.getIntExtra("net.beldavel.role", -1));
		}
		// With the seven above, these two make up the nine buttons counted in root.
		menu.findViewById(R.id.btn_games).performClick();
		assertEquals(GameListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btn_userlists).performClick();
		assertEquals(ManageUserLists.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
