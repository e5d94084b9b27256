package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest {

	static GameListActivity start(Intent intent) {
		final GameListActivity list = Host.start(GameListActivity.class, intent);
		Host.waitFor(() -> ((ListView) list.findViewById(R.id.lv_list)).getAdapter() != null);
		return list;
	}

	static ListView games(GameListActivity list) {
		return (ListView) list.findViewById(R.id.lv_list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsAllShippedGames() {
		GameListActivity list = start(null);
		ListView lv = games(list);
		assertEquals("12 Games", list.getActionBar().getTitle().toString());
		assertEquals(12, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Daytona USA (Japan, Revision A)", text(row, R.id.game_name));
		assertEquals("Driving", text(row, R.id.game_genre));
		assertEquals("Sega (1993)", text(row, R.id.game_manuf));
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_status)).getDrawable()).getBitmap();
		assertTrue(icon.sameAs(BitmapFactory.decodeResource(list.getResources(), R.drawable.available_orange)));
	}

	@Test
	public void wallItemStartsTheWallWithListedNames() {
		GameListActivity list = start(null);
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertEquals(list.getString(R.string.menu_thewall), menu.findItem(3).getTitle().toString());
		shadowOf(list).clickMenuItem(3);
		Intent wall = shadowOf(list).getNextStartedActivity();
		assertEquals(TheWall.class.getName(), wall.getComponent().getClassName());
		assertEquals(12, wall.getStringArrayListExtra("net.beldavel.filelist").size());
		assertEquals("daytona", wall.getStringArrayListExtra("net.beldavel.filelist").get(0));
	}
}
