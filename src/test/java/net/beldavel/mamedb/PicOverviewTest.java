/*
 * Checks the picture overview grid started from the games list. It covers cached title and
 * snapshot thumbnails, switching the picture type from the menu, a full-size picture that swipes
 * between games, and downloads from the picture server. The helpers build a cell fresh from the
 * adapter, read which view fills android.R.id.content, and send a down/up touch pair.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicOverviewTest {

	@Rule
	public Pictures pictures = new Pictures();

	/** The overview as the games list's menu opens it. */
	static PicOverview open() {
		GameListActivity list = GameListActivityTest.start(null);
		shadowOf(list).clickMenuItem(R.id.action_picoverview);
		return Host.start(PicOverview.class, shadowOf(list).getNextStartedActivity());
	}

	static View cell(PicOverview overview, int position) {
		// Passing null as convertView makes the adapter build a new cell, so it reflects the
		// current picture type.
		return overview.mGrid.getAdapter().getView(position, null, overview.mGrid);
	}

	static View content(PicOverview overview) {
		// The first child of the content frame is either the grid or the enlarged picture, which
		// is how the tests tell which is shown.
		return ((ViewGroup) overview.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The touch goes down at fromX and up at toX 50 ms later, at the same height; equal x values
	 * make a tap with no swipe.
	 */
	static void touch(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void gridShowsCachedTitlesOrSnapsAndSwipesThroughGames() throws Exception {
		Host.picture(new File(pictures.pics, "t_dkong.tbn"), Color.BLUE);
		Host.picture(new File(pictures.pics, "s_dkong.tbn"), Color.GREEN);
		Host.picture(new File(pictures.pics, "s_galagamw.tbn"), Color.RED);
		PicOverview overview = open();
		assertEquals(12, overview.mGrid.getAdapter().getCount());
		assertTrue(Host.hasColor(Host.shown(cell(overview, 1).findViewById(R.id.entry_image)), Color.BLUE));
		// Cell 0 has no cached picture, so it shows the warning icon.
		assertTrue(Host.shown(cell(overview, 0).findViewById(R.id.entry_image)).sameAs(Host.drawable(R.drawable.ic_action_warning)));

		shadowOf(overview).clickMenuItem(R.id.action_type);
		assertEquals("Snapshots", overview.getSupportActionBar().getSubtitle().toString());
		View dkong = cell(overview, 1);
		assertTrue(Host.hasColor(Host.shown(dkong.findViewById(R.id.entry_image)), Color.GREEN));

		overview.onItemClick(overview.mGrid, dkong, 1, 6);
		View picture = content(overview);
		assertTrue(Host.hasColor(Host.shown(picture), Color.GREEN));
		assertEquals("Donkey Kong (US set 1)", overview.getSupportActionBar().getSubtitle().toString());
		// A leftward swipe from 500 to 100 moves to the next game, galagamw with its red snapshot;
		// 500 to 900 goes back.
		touch(picture, 500, 100);
		assertEquals("Galaga (Midway set 1)", overview.getSupportActionBar().getSubtitle().toString());
		assertTrue(Host.hasColor(Host.shown(picture), Color.RED));
		touch(picture, 500, 900);
		assertEquals("Donkey Kong (US set 1)", overview.getSupportActionBar().getSubtitle().toString());
		// A touch with no horizontal movement closes the picture and brings back the grid.
		touch(picture, 300, 300);
		assertEquals(overview.mGrid, content(overview));

		overview.onItemClick(overview.mGrid, dkong, 1, 6);
		// Back while a picture is open returns to the grid instead of finishing the activity.
		overview.onBackPressed();
		assertEquals(overview.mGrid, content(overview));
		assertFalse(overview.isFinishing());
	}

	@Test
	public void longPressAndMenuDownloadMissingPictures() throws Exception {
		// On the server, titles live under mameDB/titles/<name>.png; they are cached in the pics
		// folder as t_<name>.tbn.
		Host.picture(new File(pictures.web, "mameDB/titles/galaga.png"), Color.RED);
		Host.picture(new File(pictures.web, "mameDB/titles/dkong.png"), Color.BLUE);
		final PicOverview overview = open();
		final View galaga = cell(overview, 3);
		overview.onItemLongClick(overview.mGrid, galaga, 3, 3);
		Host.waitFor(() -> Host.hasColor(Host.shown(galaga.findViewById(R.id.entry_image)), Color.RED));
		assertTrue(new File(pictures.pics, "t_galaga.tbn").exists());

		shadowOf(overview).clickMenuItem(R.id.action_update);
		Host.ok();
		final File dkong = new File(pictures.pics, "t_dkong.tbn");
		// The update is over once t_dkong.tbn exists and the dialog has closed.
		Host.waitFor(() -> dkong.exists() && !Host.dialog().isShowing());
		// the grid on screen shows the fetched picture
		assertTrue(Host.hasColor(Host.shown(overview.mGrid.getChildAt(1).findViewById(R.id.entry_image)), Color.BLUE));
		// Only galaga and dkong are on the server, so exactly two files end up cached.
		assertEquals(2, pictures.pics.list().length);
	}
}
