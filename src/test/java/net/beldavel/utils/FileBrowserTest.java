/*
 * Robolectric tests for FileBrowser: each test starts the activity through Host.start with an
 * intent that names a TemporaryFolder root, reads the list through its adapter with rows and
 * drives it with click. They check listing and navigation, the confirm dialog that returns the
 * chosen path as the result intent's action, directory mode with its Select menu item, and the
 * ordering given by the static sortFiles.
 */
package net.beldavel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.beldavel.mamedb.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	FileBrowser browse(String type) {
		Intent intent = new Intent().putExtra("net.beldavel.pathToBrowse", folder.getRoot().getPath());
		// A null type leaves the type extra off, so the browser runs in its default mode, in which
		// a confirmed file is returned.
		return Host.start(FileBrowser.class, type == null ? intent : intent.putExtra("net.beldavel.type", type));
	}

	static List<Object> rows(FileBrowser browser) {
		// Items are read from the adapter, so the assertions compare against what it holds: the
		// strings "." and ".." first, then full paths.
		Object[] rows = new Object[browser.lv.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = browser.lv.getAdapter().getItem(i);
		}
		return Arrays.asList(rows);
	}

	static void click(FileBrowser browser, int row) {
		browser.lv.performItemClick(null, row, row);
	}

	@Test
	public void listsDirectoriesAndReturnsAConfirmedFile() throws Exception {
		String root = folder.getRoot().getPath();
		folder.newFolder("sub");
		folder.newFile("b.ini");
		FileBrowser browser = browse(null);
		assertEquals(Arrays.asList(".", "..", root + "/b.ini", root + "/sub"), rows(browser));
		// Row 3 is sub; entering it shows only the two dot rows, and row 1 ("..") goes back to the
		// root.
		click(browser, 3);
		assertEquals(Arrays.asList(".", ".."), rows(browser));
		click(browser, 1);
		assertEquals(4, rows(browser).size());
		folder.newFile("a.ini");
		// Row 0 (".") rereads the folder, so a.ini, created after the last listing, now appears;
		// it sorts ahead of b.ini at index 2 and pushes b.ini to row 3.
		click(browser, 0);
		assertEquals(root + "/a.ini", rows(browser).get(2));

		click(browser, 3);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Host.ok();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(root + "/b.ini", shadowOf(browser).getResultIntent().getAction());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void directoryModeSelectsTheCurrentDirectoryAndRefusesFiles() throws Exception {
		folder.newFile("b.ini");
		FileBrowser browser = browse("directory");
		assertEquals(Arrays.asList("Select"), Host.actionBarMenu(browser));
		click(browser, 2);
		assertEquals("b.ini No valid directory", ShadowToast.getTextOfLatestToast());
		shadowOf(browser).clickMenuItem(net.beldavel.utils.R.id.menu_action_select);
		assertEquals(folder.getRoot().getPath(), shadowOf(browser).getResultIntent().getAction());
	}

	@Test
	public void sortFilesByNameOrDateInEitherDirection() throws Exception {
		File a = folder.newFile("a");
		File b = folder.newFile("b");
		File c = folder.newFile("c");
		a.setLastModified(3000000);
		b.setLastModified(1000000);
		c.setLastModified(2000000);
		assertArrayEquals(new File[] { c, b, a }, FileBrowser.sortFiles(new File[] { a, c, b }, "name", "desc"));
		assertArrayEquals(new File[] { a, b, c }, FileBrowser.sortFiles(new File[] { c, a, b }, "name", "asc"));
		assertArrayEquals(new File[] { b, c, a }, FileBrowser.sortFiles(new File[] { a, b, c }, "lastModified", "asc"));
		assertArrayEquals(new File[] { a, c, b }, FileBrowser.sortFiles(new File[] { b, a, c }, "lastModified", "desc"));
	}
}
