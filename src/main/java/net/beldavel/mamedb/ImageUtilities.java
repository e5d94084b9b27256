/*
 * Test-only helper that scales a bitmap to a given thumbnail size with filtering.
 */
package net.beldavel.mamedb;

import android.graphics.Bitmap;

/**
 * Picture helpers for the detail screen.
 */
public class ImageUtilities {

	/**
	 * Returns the picture scaled to the given thumbnail size, for example the picHeight and
	 * picWidth settings.
	 */
	public static Bitmap createThumbnail(Bitmap source, int height, int width) {
		// The method takes height before width, but the platform call takes width first, so
		// callers must keep the order as declared here.
		return Bitmap.createScaledBitmap(source, width, height, true);
	}
}
