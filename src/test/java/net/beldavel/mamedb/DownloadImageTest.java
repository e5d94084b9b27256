/*
 * Runs DownloadImage on its own thread for two queued names. One name has a picture on the test
 * web folder and one has none. Every handler message is recorded in order, and then the test
 * checks what ImageHash holds for each name. The main looper is idled by Host.waitFor, so messages
 * posted from the download thread reach the handler on the test thread.
 */
package net.beldavel.mamedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageTest {

	@Rule
	public Pictures pictures = new Pictures();

	@Test
	public void pushedPicturesFillTheCacheWithAMessageEach() throws Exception {
		// Only dkong gets a file, so the gone URL below has nothing to return.
		Host.picture(new File(pictures.web, "titles/dkong.png"), Color.BLUE);
		final List<Message> messages = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a message after dispatch, so a copy is kept instead of the
				// original.
				messages.add(Message.obtain(msg));
			}
		};
		// The instance is never used: it is built only for its effect, and the test then works
		// through ImageHash's static methods.
		new ImageHash(RuntimeEnvironment.getApplication());
		DownloadImage download = new DownloadImage(RuntimeEnvironment.getApplication(), handler);
		download.push("gone", "http://www.mamedb.com/titles/gone.png");
		download.push("dkong", "http://www.mamedb.com/titles/dkong.png");
		new Thread(download).start();
		// Three messages are expected for two pushes, and the asserts below fix their order and
		// fields exactly.
		Host.waitFor(() -> messages.size() == 3);

		assertEquals(-1, messages.get(0).what);
		assertEquals(1, messages.get(0).arg1);
		assertEquals(0, messages.get(1).what);
		assertEquals(-1, messages.get(2).what);
		assertEquals(0, messages.get(2).arg1);
		assertTrue(Host.hasColor(ImageHash.getImage("dkong", false), Color.BLUE));
		assertTrue(ImageHash.containsImage("gone"));
		// A picture that could not be downloaded is still cached, as the warning icon, so later
		// lookups find an entry instead of retrying.
		assertTrue(ImageHash.getImage("gone", false).sameAs(Host.drawable(R.drawable.ic_action_warning)));
	}
}
