package net.beldavel.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists one directory at a time and returns the choice as the result intent's action string. With
 * type "directory", a select menu returns the current directory and files are refused. Otherwise
 * clicking a file asks for confirmation and returns its absolute path.
 */
public class FileBrowser extends ActionBarActivity implements AdapterView.OnItemClickListener {
	ListView lv;

	private enum DISPLAYMODE {
		ABSOLUTE, RELATIVE;
	}

	/**
	 * Rows hold full paths because the mode is ABSOLUTE. onItemClick rebuilds a File from the row
	 * text, so fill and onItemClick must agree on the mode.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.ABSOLUTE;
	private ArrayList<String> directoryEntries = new ArrayList<String>();
	private File currentDirectory = new File("/");
	private String initialPath = "";
	private String type = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		lv = new ListView(this);
		lv.setOnItemClickListener(this);
		setContentView(lv);

		/*
		 * receive two options from intent: initial path "net.beldavel.pathToBrowse"
		 * and type "net.beldavel.type" - either file or directory. if type is directory
		 * and you click select, choose directory
		 */
		initialPath = getIntent().getStringExtra("net.beldavel.pathToBrowse");
		type = getIntent().getStringExtra("net.beldavel.type");
		if (type == null)
			type = "";
		// A null or empty path starts at the root.
		if (initialPath == null || initialPath.equals("")) {
			browseToRoot();
		} else {
			browseTo(new File(initialPath));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (type.equals("directory")) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.filebrowser_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_action_select) {
			// Returns the directory being listed, not any row.
			setResult(RESULT_OK, new Intent().setAction(currentDirectory.toString()));
			FileBrowser.this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This function browses to the root-directory of the file-system.
	 */
	private void browseToRoot() {
		browseTo(new File("/"));
	}

	/**
	 * This function browses up one level according to the field: currentDirectory
	 */
	private void upOneLevel() {
		// getParent is null only at the root, so going up from "/" does nothing.
		if (this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
	}

	private void browseTo(final File aDirectory) {
		if (aDirectory.isDirectory()) {
			// listFiles gives null for an unreadable directory, which is then not entered.
			File[] files = aDirectory.listFiles();
			if (files == null) {
				Toast.makeText(this, aDirectory.getName() + " can't be read", Toast.LENGTH_LONG).show();
				return;
			}
			this.currentDirectory = aDirectory;
			fill(files);
		} else {
			if (!type.equals("directory")) {
				DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK, new Intent().setAction(aDirectory.getAbsolutePath()));
						FileBrowser.this.finish();
					}
				};
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				};
				new AlertDialog.Builder(this).setMessage("Do you want to open that file?\n" + aDirectory.getName())
						.setPositiveButton("OK", okButtonListener).setNegativeButton("Cancel", cancelButtonListener)
						.show();
			} else {
				Toast.makeText(this, aDirectory.getName() + " No valid directory", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void fill(File[] files) {
		// List the directory entries sorted by name
		if (files != null) {
			File[] sortedFiles = sortFiles(files, "name", "asc");
			
			// Rows are cleared only after sorting, and only when a listing exists.
			directoryEntries.clear();

			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Add the "." == "current directory"
			directoryEntries.add(".");
			// and the ".." == 'Up one level'
			if (this.currentDirectory.getParent() != null)
				this.directoryEntries.add("..");

			// "." is always row 0 and ".." is row 1 except at the root, so files start at row 1 or
			// 2.
			switch (this.displayMode) {
			case ABSOLUTE:
				for (File file : sortedFiles) {
					this.directoryEntries.add(file.getPath());
				}
				break;
			case RELATIVE: // On relative Mode, we strip the current-path
							// from the beginning
				int currentPathStringLength = this.currentDirectory.getAbsolutePath().length();
				for (File file : sortedFiles) {
					this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength));
				}
				break;

			}
			ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.file_row, directoryEntries);
			lv.setAdapter(directoryList);
		}
	}

	/**
	 * @param fList
	 *            the array you want to sort
	 * @param order
	 *            string name or lastModified
	 * @param direction
	 *            asc or desc
	 * @return the sorted File[] array
	 */
	public static File[] sortFiles(File[] fList, final String order, final String direction) {
		Arrays.sort(fList, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				// Any order other than "lastModified" sorts by name, and any direction other than
				// "desc" sorts ascending. The array is sorted in place and the same array is
				// returned.
				if (order.equals("lastModified")) {
					if (direction.equals("desc"))
						return Long.compare(file2.lastModified(), file1.lastModified());
					else
						return Long.compare(file1.lastModified(), file2.lastModified());
					// If asc or anything else is set, sort by date ascending
				} else {
					if (direction.equals("desc"))
						return file2.getName().compareTo(file1.getName());
					else
						return file1.getName().compareTo(file2.getName());
				}
			}
		});
		return fList;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		final String selectedFileString = this.directoryEntries.get(position);
		if (selectedFileString.equals(".")) {
			// Refresh
			this.browseTo(this.currentDirectory);
		} else if (selectedFileString.equals("..")) {
			this.upOneLevel();
		} else {
			File clickedFile = null;
			switch (this.displayMode) {
			case RELATIVE:
				clickedFile = new File(this.currentDirectory.getAbsolutePath() + this.directoryEntries.get(position));
				break;
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(position));
				break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}
}
