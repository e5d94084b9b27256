/*
 * Tests ImportTask on small text files written to a temporary folder, using MenuActivity to host
 * the progress layout. The first test reads a catver-style file and checks which lines change the
 * games table. The second holds the background work in a queue so that cancel can be pressed
 * before any line is read, and then checks that nothing changed.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImportTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void catverLinesCountOnlyInsideTheirSection() throws Exception {
		File ini = folder.newFile("catver.ini");
		// The line before the Category header and the line with an empty name must be ignored, and
		// VerAdded lines set versions.
		Files.write(ini.toPath(), ("dkong=Before / Header\n[Category]\n=Nameless\ndkong=Maze\ngalaga=Shooter / Gallery / Fixed\n"
				+ "[VerAdded]\ndkong=.150\n").getBytes(StandardCharsets.UTF_8));
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		LinearLayout progress = (LinearLayout) menu.getLayoutInflater().inflate(R.layout.import_dialog, null);
		new ImportTask(menu, false, 1, progress).execute(ini.getPath());
		Host.waitForFinish();
		// The last slash splits genre from category, so galaga gets Shooter / Gallery and Fixed,
		// while dkong's single part leaves the category empty. galaga keeps its earlier version
		// .37b5 because no version line names it.
		assertEquals(Arrays.asList("dkong|Maze||.150", "galaga|Shooter / Gallery|Fixed|.37b5"),
				Host.column("SELECT name||'|'||genre||'|'||category||'|'||version FROM games WHERE name IN ('dkong','galaga') ORDER BY name"));
		assertEquals(Arrays.asList("0"), Host.column("SELECT count(*) FROM games WHERE genre IN ('Before', 'Nameless')"));
	}

	@Test
	public void cancelStopsCategoryAndVersionImports() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		List<Runnable> queued = new ArrayList<Runnable>();
		// The override queues each task's background work instead of running it, so cancel can be
		// clicked first.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		String[] files = { "[Maze / Trace]\ndkong\n", "[.999]\ndkong\n" };
		// Types 2 and 3 read bracketed section files, one for genre and category and one for
		// version.
		for (int type = 2; type <= 3; type++) {
			File ini = folder.newFile(type + ".ini");
			Files.write(ini.toPath(), files[type - 2].getBytes(StandardCharsets.UTF_8));
			LinearLayout progress = (LinearLayout) menu.getLayoutInflater().inflate(R.layout.import_dialog, null);
			new ImportTask(menu, false, type, progress).execute(ini.getPath());
			// cancelled before the first line is read
			progress.findViewById(R.id.btn_cancel).performClick();
			// The queued background work runs only after cancel, so it must stop without reading
			// the file.
			queued.remove(0).run();
			Host.waitForFinish();
		}
		// dkong keeps its shipped values, which shows that neither cancelled import wrote
		// anything.
		assertEquals(Arrays.asList("Platform|Climb|.37b5"), Host.column("SELECT genre||'|'||category||'|'||version FROM games WHERE name='dkong'"));
	}
}
