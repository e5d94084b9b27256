/*
 * Draws a grid of game cover images on a SurfaceView, x_items by y_items cells sized from the
 * display. A ViewThread locks the surface canvas and calls doDraw, which paints a placeholder per
 * cell for the files starting at _offset and starts an ImageLoader per cell. Each loader downloads
 * a PNG in the background and paints it into its cell on the UI thread. After one pass doDraw
 * stops the thread and sends STAT_OK to the handler. initialize must run before the surface is
 * created, since surfaceCreated reads mThread.
 */
package net.beldavel.mamedb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PanelView extends SurfaceView implements SurfaceHolder.Callback {
	int _offset = 0;
	ViewThread mThread; 
	ArrayList<String> _files;
	int x_items,y_items;
	int width,height;
	int cover_width,cover_height;
	String coverPath;
	Handler _handler;
	
	Display display;
	
	final String TAG = "PanelView";
	final int TITLE = 0;
	final int SNAP = 1;
	final int STAT_OK = 0;
	
	public PanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this constructor registers the view as its holder's callback.
	 */
	public PanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void initialize(Context context, ArrayList<String> files, String _coverPath, 
			int offset, Handler handler, int x, int y) {
		_offset = offset;
		_files = files;
		coverPath = _coverPath;
		_handler = handler;
		x_items = x;
		y_items = y;

		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// Integer division, e.g. a 1080-pixel width with 4 columns gives 270-pixel cells; leftover
		// pixels stay black, and zero columns or rows would throw ArithmeticException.
		cover_width = width / x_items;
		cover_height = height / y_items;

		mThread = new ViewThread(this);
	}

	/**
	 * A running thread picks up the new offset on its next pass; a new thread is started only once
	 * the old one has finished, because an ended Thread cannot be restarted.
	 */
	public void setOffset(int offset) {
		_offset = offset;
		if( !mThread.isAlive() ) {
			mThread = new ViewThread(this);
			mThread.setRunning(true);
			mThread.start();			
		}		
	}
	
	public void doDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		// Files are taken in row order from the offset, e.g. offset 12 on a 4 by 3 grid fills
		// cells with files 12 to 23.
		int i = _offset;
		for(int y=0; y<y_items; y++) {
			for(int x=0; x<x_items; x++) {
				// This leaves only the inner loop; each later row breaks at once as well.
				if( i >= _files.size() ) {
					break;
				}
				// The loader draws the downloaded cover onto the surface at the cell's top-left
				// corner.
				ImageLoader il = new ImageLoader(TITLE, x*cover_width, y*cover_height, this);	
		    	String cover = _files.get(i);
	    		il.execute(new String[] {cover});
	    		// placeholder drawn until the cover has been loaded
	    		Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_download);
	    		// Scaled to the exact cell size, so the aspect ratio is not kept.
	    		Bitmap bmp = Bitmap.createScaledBitmap(placeholder, cover_width, cover_height, false);
				canvas.drawBitmap(bmp, x*cover_width, y*cover_height, null);
				i++;
			}
		}
		// Clearing the flag ends ViewThread's loop after this frame, so each started thread draws
		// just once.
		if( mThread.isAlive() ) {
			mThread.setRunning(false);
		}
		Message msg = _handler.obtainMessage();
		msg.arg1 = STAT_OK;
		_handler.sendMessage(msg);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		if( !mThread.isAlive() ) {
			mThread = new ViewThread(this);
			mThread.setRunning(true);
			mThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		if( mThread.isAlive() ) {
			mThread.setRunning(false);
		}
	}
	
	public class ViewThread extends Thread {
		private PanelView mPanel;
		private SurfaceHolder mHolder;
		// volatile: cleared from the UI thread in surfaceDestroyed while this thread loops
		private volatile boolean mRun = false;
		
		public ViewThread(PanelView panel) {
			mPanel = panel;
			mHolder = mPanel.getHolder();
		}
		
		public void setRunning(boolean run) {
			mRun = run;
		}		
		
		@Override
		public void run() {
			while(mRun) {
				// lockCanvas gives null while the surface is unavailable; the loop then tries
				// again as long as mRun holds.
				Canvas c = mHolder.lockCanvas();
	            if (c != null) {
	                mPanel.doDraw(c);
	                mHolder.unlockCanvasAndPost(c);
	            }			}
		}	
	}
	
	/**
	 * Fetches one image off the UI thread and paints it into the cell at _left and _top when done.
	 */
	private class ImageLoader extends AsyncTask<String, Bitmap, Bitmap> {
	    String urlTitle = "http://www.mamedb.com/titles/";
	    String urlSnap = "http://www.mamedb.com/snap/";
		int _type;
		View _view;
		float _left,_top;
		
		public ImageLoader(int type, float left, float top, View view) {
			_type = type;
			_left = left;
			_top = top;
			_view = view;
		}
		
		@Override
		protected Bitmap doInBackground(String... args) {
			String fname = args[0];
			Bitmap bitmap;

			Log.i(TAG, "Background thread ImageLoader starting with " + fname);

			try {
				URL url = null;
				// The type picks the base URL; doDraw only ever creates loaders with TITLE.
				switch(_type) {
				case TITLE:
					url = new URL(this.urlTitle + fname + ".png");
					break;
				case SNAP:
					url = new URL(this.urlSnap + fname + ".png");
					break;
				}

				HttpURLConnection connection;

				connection = (HttpURLConnection) url.openConnection();
			    connection.setDoInput(true);
			    connection.connect();
			    InputStream input = connection.getInputStream();
			    bitmap = BitmapFactory.decodeStream(input);
			    input.close();
			    connection.disconnect();
			    // The downloaded bitmap is also stored in ImageHash under the file name.
			    ImageHash.putImage(fname, bitmap);

			    return bitmap;
			}
			catch (FileNotFoundException e) {
				Log.d(TAG, "not found: " + e.getMessage());
			}
			catch (MalformedURLException me) {
				me.printStackTrace();
			}
			catch (IOException ie) {
				ie.printStackTrace();
			}			

			// Every caught failure falls through to here, so the cell shows the warning icon.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_warning);
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if( result != null ) {
	    		Bitmap bmp = Bitmap.createScaledBitmap(result, cover_width, cover_height, false);
				// The frame's canvas has been posted by now, so the cell is drawn on a new one.
				Canvas canvas = getHolder().lockCanvas(new Rect((int)_left, (int)_top, (int)(_left+cover_width), (int)(_top+cover_height)));
				if (canvas != null) {
					canvas.drawBitmap(bmp, _left, _top, null);
					getHolder().unlockCanvasAndPost(canvas);
				}
				System.out.println("drawing at " + _left + " " + _top + " with size " + cover_width +
						" " + cover_height);
				// Requests a redraw of just this cell's rectangle.
				_view.postInvalidate((int)_left, (int)_top, (int)(_left+cover_width), (int)(_top+cover_height));
		    } else {
		    	Log.d(TAG, "result bitmap is null");
		    }
		}		
	}
}
