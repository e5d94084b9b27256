/*
 * Writes the rows of a given cursor to a text file in the background while a dialog shows the
 * current name. onPreExecute builds the dialog from the supplied layout and links its cancel
 * button and dialog cancel to the stopExport flag. doInBackground writes the file named by the
 * first argument in the format chosen by the type, and onProgressUpdate and onPostExecute update
 * that same dialog. Type 0 writes one name per line; type 1 writes a [Category] section of
 * name=genre / category lines, then a [VerAdded] section of name=version lines.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExportTask extends AsyncTask<String, String, String> {

	AlertDialog exportTaskDialog;
	Context _context;
	Cursor _cursor;
	LinearLayout _ll;

	int type;
	boolean stopExport = false;

	/**
	 * The layout must contain btn_cancel, btn_ok, file and message views, and the cursor should
	 * sit before its first row, since each loop starts with moveToNext.
	 */
	public ExportTask(Context context, int type, Cursor cursor, LinearLayout ll) {
		_type = type;
		_context = context;
		_ll = ll;
		_cursor = cursor;
	}

	DatabaseHelper dbHelper;
	boolean _available;
	final int IMPORT = 0;
	final int EXPORT = 1;

	final int AVAILABLEIMPORT = 0;
	final int CATVERIMPORT = 1;

	final String TAG = "ImportTask";
	int _type;

	@Override
	protected void onPreExecute() {
		dbHelper = new DatabaseHelper(_context);

		Button cancel = (Button) _ll.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopExport = true;
			}
		});

		exportTaskDialog = new AlertDialog.Builder(_context).setTitle("Import File").setView(_ll)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						stopExport = true;
					}
				}).show();
	}

	@Override
	protected String doInBackground(String... args) {
		int counter = 0;

		File file = new File(args[0]);
		FileWriter fw;

		try {
			fw = new FileWriter(file);

			String name;
			switch (_type) {
			case AVAILABLEIMPORT:
				// single column
				while (_cursor.moveToNext() && !stopExport) {
					name = _cursor.getString(_cursor.getColumnIndex("name"));
					fw.write(name + "\n");
					publishProgress(name);
				}
				break;
			case CATVERIMPORT:
				fw.write("[Category]\n");
				while (_cursor.moveToNext() && !stopExport) {
					name = _cursor.getString(_cursor.getColumnIndex("name"));
					String genre = _cursor.getString(_cursor.getColumnIndex("genre"));
					String category = _cursor.getString(_cursor.getColumnIndex("category"));
					String value = genre;
					// A genre of Shooter with category Flying becomes name=Shooter / Flying, while
					// an empty category leaves just name=Shooter.
					if (!category.equals("")) {
						value += " / " + category;
					}
					fw.write(name + "=" + value + "\n");
					publishProgress(name);
				}
				fw.write("\n[VerAdded]\n");
				// Rewinds to before the first row so the second pass reads every row again.
				_cursor.moveToPosition(-1);
				while (_cursor.moveToNext() && !stopExport) {
					name = _cursor.getString(_cursor.getColumnIndex("name"));
					String version = _cursor.getString(_cursor.getColumnIndex("version"));
					fw.write(name + "=" + version + "\n");
					publishProgress(name);
				}
				break;
			}
			fw.flush();
			fw.close();
			_cursor.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "Export failed: " + e.getMessage();
		}
		return counter + " status imported";
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "Importtask cancelled");
		stopExport = true;
	}

	@Override
	protected void onProgressUpdate(String... message) {
		super.onProgressUpdate(message);
		((TextView) exportTaskDialog.findViewById(R.id.file)).setText("" + message[0]);

	}

	@Override
	protected void onPostExecute(String result) {

		// If the dialog was already dismissed, nothing changes; otherwise the message shows the
		// error text or a fixed finish text, and OK becomes the way to close it.
		if (exportTaskDialog.isShowing()) {
			((TextView) exportTaskDialog.findViewById(R.id.message)).setText(result.startsWith("Export failed") ? result : "Import finished");
			((Button) exportTaskDialog.findViewById(R.id.btn_cancel)).setEnabled(false);
			Button ok = (Button) exportTaskDialog.findViewById(R.id.btn_ok);
			ok.setEnabled(true);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exportTaskDialog.dismiss();
				}
			});
		}
	}

}
