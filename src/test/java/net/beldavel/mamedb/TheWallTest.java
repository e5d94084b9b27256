/*
 * Tests the cover wall started from the games list: flinging pages through the twelve games,
 * drawing covers onto a surface, tapping covers to enlarge them, and the column and row settings.
 * PageSurface replaces the SurfaceView's holder, so the drawing threads draw into a bitmap the
 * test owns and can inspect.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.concurrent.Semaphore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class TheWallTest {

	@Rule
	public Pictures pictures = new Pictures();

	/** The wall as the games list's menu item starts it, with all twelve set names. */
	static TheWall open() {
		GameListActivity list = GameListActivityTest.start(null);
		shadowOf(list).clickMenuItem(list.WALL_ID);
		return Host.start(TheWall.class, shadowOf(list).getNextStartedActivity());
	}

	/** A surface whose canvases draw into page once it is set; as on a device, one canvas at a time, and a posted one draws no more. */
	@Implements(SurfaceView.class)
	public static class PageSurface extends ShadowSurfaceView {
		/**
		 * Volatile, because drawing threads read it while the test thread sets it.
		 */
		static volatile Bitmap page;
		/**
		 * lockCanvas acquires the single permit and unlockCanvasAndPost releases it, so a canvas
		 * that is never posted would block every later lock.
		 */
		static final Semaphore lock = new Semaphore(1);

		@Implementation
		protected SurfaceHolder getHolder() {
			return new FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					if (page == null) {
						return null;
					}
					lock.acquireUninterruptibly();
					return new Canvas(page);
				}

				@Override
				public Canvas lockCanvas(Rect dirty) {
					return lockCanvas();
				}

				@Override
				public void unlockCanvasAndPost(Canvas canvas) {
					canvas.setBitmap(null);
					lock.release();
				}
			};
		}
	}

	@Test
	@Config(shadows = PageSurface.class)
	public void flingsPageThroughCoversAndDrawsThem() throws Exception {
		Host.picture(new File(pictures.web, "titles/sf2.png"), Color.BLUE);
		final TheWall wall = open();
		wall.onFling(null, null, -1000, 0);
		// A page here holds nine covers, three per row, so one forward fling from 0 moves to 9.
		assertEquals(9, wall.offset);
		// the surface comes up: the drawing thread draws the page, each loader its cover
		Bitmap page = Bitmap.createBitmap(wall.panel.width, wall.panel.height, Bitmap.Config.ARGB_8888);
		PageSurface.page = page;
		Host.waitFor(() -> wall.progressBar.getVisibility() == View.GONE);
		// Covers sit in cells of cover_width by cover_height, so game 10 starts at x = cell on the
		// top row.
		final int cell = wall.panel.cover_width;
		// files 9 to 11 sit in the first row; file 9 is sf2
		Host.waitFor(() -> Host.hasColor(Bitmap.createBitmap(page, 0, 0, cell, wall.panel.cover_height), Color.BLUE));
		// file 10 has no cover on the server: the warning icon
		Host.waitFor(() -> Host.hasColor(Bitmap.createBitmap(page, cell, 0, cell, wall.panel.cover_height), Color.rgb(0xf5, 0xc5, 0x18)));
		// a tap on a cover enlarges what its cell shows, a tap on the picture closes it
		tap(wall, 0);
		AlertDialog cover = Host.dialog();
		assertTrue(Host.hasColor(Host.shown(Host.dialogView()), Color.BLUE));
		Host.dialogView().performClick();
		assertFalse(cover.isShowing());
		tap(wall, 1);
		assertTrue(Host.shown(Host.dialogView()).sameAs(Host.drawable(R.drawable.ic_action_warning)));
		AlertDialog warning = Host.dialog();
		// past the last game: nothing opens
		tap(wall, 3);
		assertSame(warning, Host.dialog());

		wall.onFling(null, null, -1000, 0);
		// A forward fling from the last page wraps to 0, while a backward fling from 0 stays at 0.
		assertEquals(0, wall.offset);
		wall.onFling(null, null, 1000, 0);
		assertEquals(0, wall.offset);
		wall.panel.surfaceDestroyed(wall.panel.getHolder());
	}

	static void tap(TheWall wall, int cell) {
		// Aims one pixel inside a cell, at column cell % x_items and row cell / x_items. With
		// three columns, cell 3 gives x = 1 and y = cover_height + 1.
		wall.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell % wall.x_items * wall.panel.cover_width + 1,
				cell / wall.x_items * wall.panel.cover_height + 1, 0));
	}

	@Test
	public void settingsSetColumnsAndRows() {
		TheWall wall = open();
		assertEquals(3, wall.x_items);
		shadowOf(wall).clickMenuItem(wall.SETTINGS_ID);
		Intent settings = shadowOf(wall).getNextStartedActivity();
		TheWall.TheWallPreferences prefs = Host.start(TheWall.TheWallPreferences.class, settings);
		assertEquals("Covers per row: 3", prefs.findPreference("wallX").getSummary().toString());
		PreferenceManager.getDefaultSharedPreferences(prefs).edit().putString("wallX", "4").putString("wallY", "2").commit();
		assertEquals("Covers per row: 4", prefs.findPreference("wallX").getSummary().toString());
		assertEquals("Rows of covers: 2", prefs.findPreference("wallY").getSummary().toString());
		// onResume reads the new wallX and wallY, giving four columns and two rows.
		wall.onResume();
		assertEquals(4, wall.x_items);
		assertEquals(2, wall.y_items);
		wall.onFling(null, null, -1000, 0);
		// Four by two makes eight covers per page, so a forward fling lands on 8.
		assertEquals(8, wall.offset);
		wall.panel.surfaceDestroyed(wall.panel.getHolder());
	}
}
