/*
 * Tests of the game details screen, opened either from the list or by a game id extra. show waits
 * until both pictures are set, because they load in the background. The first test covers the text
 * fields, the cached snapshot, the downloaded title and its stored thumbnail, full-size viewing
 * across a lifecycle round trip, and the web buttons. The second checks a parent's clone table and
 * the fallback icon when no picture exists.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {

	@Rule
	public Pictures pictures = new Pictures();

	static ActivityController<GameDetails> show(Intent intent) {
		final ActivityController<GameDetails> details = Host.controller(GameDetails.class, intent);
		// Both fields stay null until their loads finish, so reading them earlier would give a
		// false failure.
		Host.waitFor(() -> details.get().imageSnap != null && details.get().imageTitle != null);
		return details;
	}

	static String text(GameDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedGameShowsFieldsCachedAndDownloadedPictures() throws Exception {
		// The snapshot is found in the local pictures folder as s_<name>.tbn, while the title has
		// to come from the web folder under mameDB/titles.
		Host.picture(new File(pictures.pics, "s_dkong.tbn"), Color.GREEN);
		Host.picture(new File(pictures.web, "mameDB/titles/dkong.png"), Color.BLUE);
		GameListActivity list = GameListActivityTest.start(null);
		// In the default name order, row 1 is dkong, and the started intent is replayed into a new
		// details activity.
		list.lv.performItemClick(list.lv.getAdapter().getView(1, null, list.lv), 1, list.lv.getAdapter().getItemId(1));
		ActivityController<GameDetails> controller = show(shadowOf(list).getNextStartedActivity());
		GameDetails details = controller.get();

		assertEquals("Donkey Kong (US set 1)", text(details, R.id.b_title));
		assertEquals("Nintendo of America (1981)", text(details, R.id.b_subtitle));
		assertEquals("Platform / Climb", text(details, R.id.b_genres));
		assertEquals("40.00kB", text(details, R.id.b_size));
		assertEquals("dkong", text(details, R.id.g_name));
		assertTrue(Host.shown(details.findViewById(R.id.status_available)).sameAs(Host.drawable(R.drawable.available_green)));
		assertTrue(Host.hasColor(details.imageSnap, Color.GREEN));
		assertTrue(Host.hasColor(details.imageTitle, Color.BLUE));
		// Downloading the title also stores it locally as t_dkong.tbn, so the next visit can skip
		// the download.
		assertTrue(new File(pictures.pics, "t_dkong.tbn").exists());
		Bitmap thumbnail = Host.shown(details.iv_imageTitle);
		// The shown thumbnail is 85 by 126 even though the source is 40 by 30, so its size comes
		// from the screen's settings and not from the picture.
		assertEquals(85, thumbnail.getWidth());
		assertEquals(126, thumbnail.getHeight());

		details.iv_imageTitle.performClick();
		View full = ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
		// Tapping the thumbnail replaces the content view with the full-size bitmap, and tapping
		// that restores ll_gamedetails.
		assertTrue(Host.shown(full) == details.imageTitle);
		full.performClick();
		assertEquals(details.ll_gamedetails, ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0));
		// the home key while the full-size snapshot shows, then back to the app
		details.iv_imageSnap.performClick();
		// The full-size snapshot is left showing across pause, stop, restart and resume, and the
		// screen must come back with the detail layout.
		controller.pause().stop().restart().start().resume();
		assertEquals(details.ll_gamedetails, ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("Donkey Kong (US set 1)", text(details, R.id.b_title));

		details.findViewById(R.id.btn_mamedb).performClick();
		assertEquals("http://www.mamedb.com/game/dkong", shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.btn_screenshots).performClick();
		// The search query joins the game name with mame and screenshot using plus signs.
		assertTrue(shadowOf(details).getNextStartedActivity().getDataString().contains("q=dkong+mame+screenshot"));
	}

	@Test
	public void parentListsItsClonesAndMissingPicturesGiveTheWarningIcon() {
		// Row ids depend on the database, so the galaga id is looked up instead of hard-coded.
		long galaga = Long.parseLong(Host.column("SELECT _id FROM games WHERE name='galaga'").get(0));
		GameDetails details = show(new Intent().putExtra("net.beldavel.gameid", galaga)).get();
		assertEquals("Clones:", text(details, R.id.b_cloneof));
		TableLayout clones = (TableLayout) details.findViewById(R.id.tl_clones);
		assertEquals(1, clones.getChildCount());
		assertEquals("Galaga (Midway set 1)", ((TextView) ((TableRow) clones.getChildAt(0)).getChildAt(0)).getText().toString());
		// No picture exists for galaga in either folder, so both loads end on the warning icon.
		assertTrue(details.imageSnap.sameAs(Host.drawable(R.drawable.ic_action_warning)));
		assertTrue(details.imageTitle.sameAs(Host.drawable(R.drawable.ic_action_warning)));
	}
}
