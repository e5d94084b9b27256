/*
 * Downloads a queue of images on a worker thread and hands each bitmap to ImageHash under its key.
 * Callers push key and URL pairs, then run the object; run pops both stacks together, so the last
 * pair pushed is fetched first. After each item it adds the byte count to the Downloads preference
 * and posts a RESULT_OK message whose arg1 is the number still queued. A failed fetch also posts a
 * RESULT_CANCELED message with the error text and stores a warning icon instead.
 */
package net.beldavel.mamedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

public class DownloadImage implements Runnable {

	String _url;
	String _key;
	Context _ctx;
	int length = 0;
	private boolean debugData = false;
	SharedPreferences prefs;
	Handler _handler;
	Message msg;
	final int RESULT_OK = -1;
	final int RESULT_CANCELED = 0;

	Stack<String> keyStack = new Stack<String>();
	Stack<String> urlStack = new Stack<String>();
	Bitmap bmImg;

	public DownloadImage(Context co, Handler handler) {
		_ctx = co;
		prefs = PreferenceManager.getDefaultSharedPreferences(co);
		_handler = handler;
		debugData = prefs.getBoolean("debugData", false);
	}

	public void run() {

		while (!keyStack.isEmpty()) {

			_key = keyStack.pop();
			_url = urlStack.pop();

			System.out.println("Receiving " + _key + " with url " + _url);

			// With the debugData preference on, no network is used: each item waits five seconds
			// and gets the warning icon with a fixed length of 1003.
			if (debugData) {
				try {
					System.out.println("sleeping/downloading...");
					Thread.sleep(5000);
					bmImg = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.ic_action_warning);
					length = 1003;
				} catch (InterruptedException e) {
					System.out.println("interrupted");
					return;
				}
			} else {
				try {
					URL myFileUrl = new URL(_url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();

					length = conn.getContentLength();

					InputStream is = conn.getInputStream();
					bmImg = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					toastError(e.getMessage());
					// nothing was downloaded
					length = 0;
					bmImg = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.ic_action_warning);
				}
			}

			// Byte total is kept as a string; for example "2000" plus 1003 is stored as "3003". An
			// unknown length (-1) counts as 0.
			int old = Integer.parseInt(prefs.getString("Downloads", "0"));
			prefs.edit().putString("Downloads", "" + (Math.max(length, 0) + old)).commit();

			// decodeStream returns null for data that is not an image; then nothing is stored
			// under the key, but the progress message is still sent.
			if (bmImg != null) {
				ImageHash.putImage(_key, bmImg);
			}

			msg = _handler.obtainMessage(RESULT_OK);
			msg.arg1 = keyStack.size();
			System.out.println(msg.arg1 + " downloads to go");
			_handler.sendMessage(msg);

		}

	}

	private void toastError(String message) {
		if (_handler != null) {
			msg = _handler.obtainMessage(RESULT_CANCELED);
			msg.obj = message;
			msg.arg1 = 3;
			_handler.sendMessage(msg);
		}
	}

	/**
	 * Keys and URLs sit on separate stacks and must be pushed as pairs so that the pops in run
	 * stay matched.
	 */
	public void push(String key, String url) {
		keyStack.push(key);
		urlStack.push(url);
	}
}
