package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void nineButtonsOpenTheirScreens() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		LinearLayout root = (LinearLayout) menu.findViewById(R.id.btn_games).getParent();
		assertEquals(9, root.getChildCount());

		int[] buttons = { R.id.btn_category, R.id.btn_genres, R.id.btn_maincpu, R.id.btn_manuf, R.id.btn_status,
				R.id.btn_version, R.id.btn_bios };
		for (int role = 0; role < buttons.length; role++) {
			((Button) menu.findViewById(buttons[role])).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(ListTables.class.getName(), started.getComponent().getClassName());
			assertEquals(role, started.getIntExtra("net.beldavel.role", -1));
		}
		menu.findViewById(R.id.btn_games).performClick();
		assertEquals(GameListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btn_userlists).performClick();
		assertEquals(ManageUserLists.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
