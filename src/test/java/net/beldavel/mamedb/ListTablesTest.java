/*
 * Robolectric tests of ListTables, which groups games under a heading chosen by the role extra.
 * Role 1 groups by genre and role 6 by bios, as the titles show. start waits for the expandable
 * adapter, and reload confirms the latest dialog and waits for that adapter to be replaced. The
 * first test chains sort, lifecycle and filter steps whose state carries forward. The second
 * queues the background query to run after the screen is stopped.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListTablesTest {

	static ActivityController<ListTables> start(int role) {
		ActivityController<ListTables> screen = Host.controller(ListTables.class, new Intent().putExtra("net.beldavel.role", role));
		// The grouped query runs in the background, so the test waits for the adapter it installs.
		Host.waitFor(() -> screen.get().lv.getExpandableListAdapter() != null);
		return screen;
	}

	static String group(ListTables tables, int position) {
		View view = tables.lv.getExpandableListAdapter().getGroupView(position, false, null, tables.lv);
		// Each group row shows the heading followed by its game count in brackets.
		return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	}

	static void reload(final ListTables tables) {
		final ExpandableListAdapter before = tables.lv.getExpandableListAdapter();
		Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> tables.lv.getExpandableListAdapter() != before);
	}

	@Test
	public void genresGroupTheirGamesSortAndFilter() {
		ActivityController<ListTables> screen = start(1);
		ListTables tables = screen.get();
		assertEquals("6 Genres", tables.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Sort", "Filter"), Host.actionBarMenu(tables));
		assertEquals("Driving (1)", group(tables, 0));
		assertEquals("Fighter (3)", group(tables, 1));
		ExpandableListAdapter adapter = tables.lv.getExpandableListAdapter();
		assertEquals(3, adapter.getChildrenCount(1));
		View child = adapter.getChildView(1, 0, false, null, tables.lv);
		assertEquals("Street Fighter II: The World Warrior (World 910522)",
				((TextView) child.findViewById(R.id.game_name)).getText().toString());
		assertEquals("Capcom (1991)", ((TextView) child.findViewById(R.id.game_manuf)).getText().toString());
		tables.lv.expandGroup(1);
		// Group 0 stays collapsed and group 1 is expanded, so flat position 2 is the first child
		// of group 1, which is sf2.
		tables.lv.performItemClick(child, 2, adapter.getChildId(1, 0));
		Intent details = shadowOf(tables).getNextStartedActivity();
		assertEquals(GameDetails.class.getName(), details.getComponent().getClassName());
		// The id is compared as text, because Host.column returns strings.
		assertEquals(Host.column("SELECT _id FROM games WHERE name='sf2'").get(0), "" + details.getLongExtra("net.beldavel.gameid", 0));

		shadowOf(tables).clickMenuItem(R.id.action_sort);
		((RadioGroup) Host.dialogView().findViewById(R.id.rg_clones)).check(R.id.rb_count);
		((RadioGroup) Host.dialogView().findViewById(R.id.rg_sortdir)).check(R.id.descending);
		reload(tables);
		// Removing everything up to the last space leaves only the count, and sorting by count in
		// descending order puts 3 first and 1 last at index 5 of 6.
		assertEquals("(3)", group(tables, 0).replaceAll(".* ", ""));
		assertEquals("(1)", group(tables, 5).replaceAll(".* ", ""));
		// back from a game's details, the list keeps its sort by count
		ExpandableListAdapter sorted = tables.lv.getExpandableListAdapter();
		// The round trip makes the screen query again, which is why a new adapter is awaited, and
		// the sort chosen earlier must survive it.
		screen.pause().stop().restart().start().resume();
		Host.waitFor(() -> tables.lv.getExpandableListAdapter() != sorted);
		assertEquals("(3)", group(tables, 0).replaceAll(".* ", ""));

		shadowOf(tables).clickMenuItem(R.id.action_filter);
		((EditText) Host.dialogView().findViewById(R.id.nameText)).setText("ter");
		reload(tables);
		// The name filter ter leaves two genres, and the subtitle marks the list as filtered.
		assertEquals("2 Genres", tables.getSupportActionBar().getTitle().toString());
		assertEquals(tables.getString(R.string.filtered), tables.getSupportActionBar().getSubtitle().toString());

		shadowOf(tables).clickMenuItem(R.id.action_filter);
		// Cancel on the filter dialog keeps the filter, so a later sort reload still shows 2
		// genres.
		Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(tables).clickMenuItem(R.id.action_sort);
		reload(tables);
		assertEquals("2 Genres", tables.getSupportActionBar().getTitle().toString());

		shadowOf(tables).clickMenuItem(R.id.action_filter);
		((EditText) Host.dialogView().findViewById(R.id.nameText)).setText("");
		reload(tables);
		assertEquals("6 Genres", tables.getSupportActionBar().getTitle().toString());
		// An empty name text removes the filter and the filtered subtitle.
		assertEquals("", tables.getSupportActionBar().getSubtitle().toString());
	}

	@Test
	public void groupsLoadAlsoWhenTheScreenIsLeftDuringTheQuery() {
		List<Runnable> queued = new ArrayList<Runnable>();
		// Queuing the background work lets the screen be stopped before the query runs.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<ListTables> screen = Host.controller(ListTables.class, new Intent().putExtra("net.beldavel.role", 1));
		screen.pause().stop();
		queued.remove(0).run();
		// Idling delivers the queued task's result to the stopped activity, which must still fill
		// its groups.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Driving (1)", group(screen.get(), 0));
	}

	@Test
	public void biosGroupsTheGamesThatUseIt() {
		ListTables tables = start(6).get();
		assertEquals("1 Bios", tables.getSupportActionBar().getTitle().toString());
		// The bios group counts the two games that use it, and child 1 of that group is KOF 98.
		assertEquals("Neo-Geo MV-6F (2)", group(tables, 0));
		View child = tables.lv.getExpandableListAdapter().getChildView(0, 1, false, null, tables.lv);
		assertEquals("The King of Fighters '98 - The Slugfest", ((TextView) child.findViewById(R.id.game_name)).getText().toString());
	}
}
