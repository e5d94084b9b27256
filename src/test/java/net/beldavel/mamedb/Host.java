/*
 * Shared helpers for the Robolectric tests. They start activities, pump the main looper until
 * background work shows its result, and drive dialogs and context menus. They also write test
 * pictures and read the app database directly. Most waiting goes through waitFor, which runs
 * posted main-thread work between checks. Dialog helpers always act on the latest alert dialog, so
 * a test must open the dialog it means to answer just before calling them.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.DrawableInflater;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


/** Test helpers: waiting for background tasks, dialogs, context menu items, database reads. */
public class Host {

	static {
		// appcompat 23.2.1 wraps an activity's resources in TintResources, whose drawable inflater
		// loads framework classes through the JVM's class loader; in Robolectric that holds android-all
		// without the sandbox's instrumentation, so a ProgressBar's spinner fails to inflate. Hand the
		// inflater the sandbox's class instead.
		try {
			Class<?> spinner = Class.forName("com.android.internal.graphics.drawable.AnimationScaleListDrawable");
			Map<String, Constructor<?>> constructors = ReflectionHelpers.getStaticField(DrawableInflater.class,
					"CONSTRUCTOR_MAP");
			// The constructor is registered under the class name, so the inflater finds it in its
			// map.
			constructors.put(spinner.getName(), spinner.getConstructor());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return controller(activity, intent).get();
	}

	/** Creates, starts and resumes the activity, after this class's set-up above. */
	public static <T extends Activity> ActivityController<T> controller(Class<T> activity, Intent intent) {
		// setup runs create, start, post-create, resume and visible in order, and the static block
		// has run before any activity exists because this class must load first.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 20 seconds, and any condition still false after that fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Background threads post their results to the main looper, so idling it on each pass
			// delivers them before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The short sleep gives worker threads time to progress between polls.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Answers the activity's last request to FileBrowser with a path, as FileBrowser returns it. */
	public static void answer(Activity activity, String path) {
		// This takes the next started-for-result intent off the shadow's queue and returns the
		// path as the action of a new intent, answered with RESULT_OK.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent(path));
		// Idling runs whatever onActivityResult posted, such as opening the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an import or export task's dialog to say it has finished. */
	public static void waitForFinish() {
		final AlertDialog task = dialog();
		// Import and export tasks both show this text when they end, so the same wait serves both.
		waitFor(() -> "Import finished".equals(((TextView) task.findViewById(R.id.message)).getText().toString()));
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static View dialogView() {
		return shadowOf(dialog()).getView();
	}

	public static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click runs the work the positive button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the options items that the activity's action bar shows, as a user finds them. */
	public static List<String> actionBarMenu(Activity activity) {
		// Idling first applies any pending menu invalidation before the toolbar's items are read.
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < bar.getMenu().size(); i++) {
			titles.add(bar.getMenu().getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** A context menu item for the row at position of the list. */
	public static RoboMenuItem contextItem(int id, final AdapterView<?> list, final int position) {
		// The target view is null, and only position and row id are filled, taken from the
		// adapter.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
				list.getAdapter().getItemId(position));
		// The context menu info is supplied by overriding getMenuInfo, because the handler reads
		// it from there.
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		return item;
	}

	/** Writes a one-colour PNG picture. */
	public static void picture(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		// A 40 by 30 bitmap filled with a single colour, so any pixel shows that colour.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The picture an ImageView shows. */
	public static Bitmap shown(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	/** Whether the centre of the bitmap has the colour (JPEG may shift it a little). */
	public static boolean hasColor(Bitmap bitmap, int color) {
		// Only the centre pixel is tested, and each channel may differ by up to 15. For example, a
		// decoded pixel of 3, 2, 250 still matches pure blue.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.green(pixel) - Color.green(color)) < 16
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
	}

	public static Bitmap drawable(int id) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
	}

	/** The first column of every row that the query gives, as text. */
	public static List<String> column(String sql) {
		// A new helper is opened and closed for each call, so the read sees what the app has
		// already written.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.query(sql);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			// getString turns numeric columns into text, so available 0 comes back as the string
			// 0.
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return values;
	}
}
