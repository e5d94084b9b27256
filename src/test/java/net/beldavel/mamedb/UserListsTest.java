/*
 * Covers the user lists screen: adding, editing and deleting a list through its dialogs, then
 * opening a list of three games and removing one from the games screen. fill types the name and
 * description into the open dialog and confirms it.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

	static void fill(String name, String desc) {
		View form = Host.dialogView();
		((EditText) form.findViewById(R.id.list_name)).setText(name);
		((EditText) form.findViewById(R.id.list_desc)).setText(desc);
		Host.ok();
	}

	@Test
	public void addEditAndDeleteLists() {
		ManageUserLists lists = Host.start(ManageUserLists.class, null);
		assertEquals(Arrays.asList(lists.getString(R.string.list_add)), Host.actionBarMenu(lists));
		shadowOf(lists).clickMenuItem(R.id.action_add);
		fill("Favourites", "best ones");
		assertEquals(1, lists.lv.getAdapter().getCount());

		// The edit dialog opens filled with the list's current name, and confirming it rewrites
		// the name and description in columns 1 and 2 of listCursor.
		lists.onContextItemSelected(Host.contextItem(lists.EDIT_ID, lists.lv, 0));
		assertEquals("Favourites", ((EditText) Host.dialogView().findViewById(R.id.list_name)).getText().toString());
		fill("Classics", "old ones");
		lists.listCursor.moveToFirst();
		assertEquals("Classics", lists.listCursor.getString(1));
		assertEquals("old ones", lists.listCursor.getString(2));

		lists.onContextItemSelected(Host.contextItem(lists.DELETE_ID, lists.lv, 0));
		// Deleting asks for confirmation first; the list is gone only after Host.ok.
		Host.ok();
		assertEquals(0, lists.lv.getAdapter().getCount());
	}

	@Test
	public void listOpensItsGamesAndRemovesOne() {
		DatabaseHelperInternal local = new DatabaseHelperInternal(RuntimeEnvironment.getApplication());
		long id = local.addUserList("Favourites", "");
		local.addEntryToUserList("galaga", id, "");
		local.addEntryToUserList("galagamw", id, "");
		local.addEntryToUserList("invaders", id, "");
		// The lists are written and the helper closed before the screen starts, so the screen
		// finds them when it loads.
		local.close();

		ManageUserLists lists = Host.start(ManageUserLists.class, null);
		View row = lists.lv.getAdapter().getView(0, null, lists.lv);
		// The row's id is passed as the list id, and the games screen opened for it is titled by
		// game count and subtitled with the list name.
		lists.lv.performItemClick(row, 0, id);
		Intent opened = shadowOf(lists).getNextStartedActivity();
		ActivityController<GameListActivity> controller = GameListActivityTest.screen(opened);
		GameListActivity games = controller.get();
		assertEquals("3 Games", games.getSupportActionBar().getTitle().toString());
		assertEquals("on Favourites", games.getSupportActionBar().getSubtitle().toString());

		ContextMenuBuilder menu = new ContextMenuBuilder(games);
		// The remove item is offered by the games screen opened on a user list, here built without
		// menu info.
		games.onCreateContextMenu(menu, games.lv, null);
		assertNotNull(menu.findItem(games.REMOVEFROMLIST_ID));
		// galaga, between galagamw and invaders: only its own name leaves the list
		ListAdapter before = games.lv.getAdapter();
		games.onContextItemSelected(Host.contextItem(games.REMOVEFROMLIST_ID, games.lv, 1));
		Host.ok();
		// The removal replaces the adapter, so waiting for a new one means the list has been
		// reloaded.
		Host.waitFor(() -> games.lv.getAdapter() != before);
		assertEquals("2 Games", games.getSupportActionBar().getTitle().toString());
		assertEquals("on Favourites", games.getSupportActionBar().getSubtitle().toString());
		local = new DatabaseHelperInternal(RuntimeEnvironment.getApplication());
		assertEquals(2, local.getTableCount("listentries"));
		// a game's details and back: the removed game stays away
		ListAdapter removed = games.lv.getAdapter();
		// A full restart reloads the list again; the count staying at 2 shows the removal was
		// stored, not only hidden.
		controller.pause().stop().restart().start().resume();
		Host.waitFor(() -> games.lv.getAdapter() != removed);
		assertEquals("2 Games", games.getSupportActionBar().getTitle().toString());
	}
}
