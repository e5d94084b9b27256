/*
 * Main menu screen of the app: its buttons open list screens, and its options menu opens admin,
 * about and settings screens or a file browser. A file chosen in the browser comes back in
 * onActivityResult, which shows an import or export dialog. Confirming the dialog starts an
 * ImportTask or ExportTask with a mode constant, the file path and a fresh progress layout. Export
 * reads its rows through dbHelper, which onCreate must have set before any dialog can run.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.beldavel.utils.DBAdmin;
import net.beldavel.utils.FileBrowser;

public class MenuActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Holds the most recently started import; each OK in the import dialog replaces it with a new
	 * task.
	 */
	ImportTask importTask; 
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * an import pick from an export pick.
	 */
	final int IMPORT_FILE=0;
	final int EXPORT_FILE=1;

	/**
	 * Mode constants handed to ImportTask and ExportTask; AVAILABLEIMPORT serves both the
	 * available and the missing lists, and a separate boolean or query tells them apart.
	 */
	final int AVAILABLEIMPORT = 0;
	final int CATVERIMPORT = 1;
	final int CATEGORYIMPORT = 2;
	final int VERSIONIMPORT = 3;

	
	/**
	 * Created in onCreate and used by the export dialog to fetch the games cursor.
	 */
	DatabaseHelper dbHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dbHelper = new DatabaseHelper(this);
        
        // The layout must be set before the findViewById calls below, or they would find no
        // buttons.
        setContentView(R.layout.activity_menu);

        Button btn_games = (Button)findViewById(R.id.btn_games);
        btn_games.setOnClickListener(this);
        
        Button btn_genres = (Button)findViewById(R.id.btn_genres);
        btn_genres.setOnClickListener(this);
        
        Button btn_category = (Button)findViewById(R.id.btn_category);
        btn_category.setOnClickListener(this);

        Button btn_maincpu = (Button)findViewById(R.id.btn_maincpu);
        btn_maincpu.setOnClickListener(this);
        
        Button btn_manuf = (Button)findViewById(R.id.btn_manuf);
        btn_manuf.setOnClickListener(this);
        
        Button btn_status = (Button)findViewById(R.id.btn_status);
        btn_status.setOnClickListener(this);

        Button btn_version = (Button)findViewById(R.id.btn_version);
        btn_version.setOnClickListener(this);

        Button btn_bios = (Button)findViewById(R.id.btn_bios);
        btn_bios.setOnClickListener(this);

        Button btn_userlists = (Button)findViewById(R.id.btn_userlists);
        btn_userlists.setOnClickListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean isDebuggable = false;
        switch (item.getItemId()) {
        case R.id.action_dbadmin:
        	// The flags field is a bit set; masking with FLAG_DEBUGGABLE leaves a nonzero value
        	// only when the app is built debuggable.
        	isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        	if (isDebuggable) {
        		startActivity(new Intent(this, DBAdmin.class));
        	} else {
        		Toast.makeText(this, "Not available in prod. version", Toast.LENGTH_LONG).show();
        	}
            return true;
        case R.id.action_load_miss_avail:
        	startActivityForResult(new Intent(this, FileBrowser.class), IMPORT_FILE);
            return true;
		case R.id.action_export:
			// The "directory" extra asks the browser for a folder; the chosen path comes back as
			// the returned Intent's action.
			startActivityForResult(new Intent(this, FileBrowser.class).putExtra("net.beldavel.type", "directory"), EXPORT_FILE);
			return true;
        case R.id.action_about:
        	startActivity(new Intent(this, About.class));
        	return true;
		case R.id.action_settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
        default:
            // Unknown items are also reported as handled.
            return true;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the request code and a non-null Intent decide which dialog opens; the result code
    	// is not consulted.
    	if (requestCode == IMPORT_FILE && data != null) {
    		// The browser returns the selected file path in the Intent's action string.
    		final String file = data.getAction();
    		
    		LayoutInflater inflater = getLayoutInflater();
    		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.import_file, null);
    		TextView path = (TextView)ll.findViewById(R.id.path);
    		path.setText(file);
    		// Final so the OK listener can read which radio button is checked when the dialog is
    		// confirmed.
    		final RadioGroup rg = (RadioGroup)ll.findViewById(R.id.rg_importtype);
    		
    		new AlertDialog.Builder(this)
    		  .setTitle("Import")
    		  .setView(ll)
    		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		     public void onClick(DialogInterface dialog, int whichButton) {
    		    	 // Starts false and only rb_avail sets it true, so the catver, category and
    		    	 // version imports always receive false.
    		    	 boolean available = false;
    		    	 LayoutInflater inflater = getLayoutInflater();
    		    	 // A new progress layout is inflated on every OK and given to the task, so
    		    	 // each import owns its own view.
    		    	 LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.import_dialog, null);
    		    	 // With no button checked the id is -1, no case matches and nothing is
    		    	 // imported.
    		    	 switch(rg.getCheckedRadioButtonId()) {
    		    	 case R.id.rb_avail:
    		    		available = true; 
    		   			importTask = new ImportTask(MenuActivity.this, available, AVAILABLEIMPORT, ll);
    		   			// execute takes varargs, so the single path is wrapped in a one-element
    		   			// array.
    		   			importTask.execute(new String[] {file});
   			    		break;
    		    	 case R.id.rb_miss:
    		    		available = false; 
    		   			importTask = new ImportTask(MenuActivity.this, available, AVAILABLEIMPORT, ll);
    		   			importTask.execute(new String[] {file});
    		    		break;
    		    	 case R.id.rb_catver:
    		    		 importTask = new ImportTask(MenuActivity.this, available, CATVERIMPORT, ll);
    		    		 importTask.execute(new String[] {file});
    		    		 break;
    		    	 case R.id.rb_category:
    		    		 importTask = new ImportTask(MenuActivity.this, available, CATEGORYIMPORT, ll);
    		    		 importTask.execute(new String[] {file});
    		    		 break;
    		    	 case R.id.rb_version:
    		    		 importTask = new ImportTask(MenuActivity.this, available, VERSIONIMPORT, ll);
    		    		 importTask.execute(new String[] {file});
    		    		 break;
    		    	 }
    		     }
    		  })
    		  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int whichButton) {
    		      // Ignore.
    		    }
    		  }).show();
    	} else if( requestCode == EXPORT_FILE && data != null ) {
    		// The slash lets the typed name be appended directly, e.g. "/sdcard" becomes
    		// "/sdcard/" and with "avail.txt" gives "/sdcard/avail.txt".
    		final String path = data.getAction() + "/";
    		
    		LayoutInflater inflater = getLayoutInflater();
    		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.export_file, null);
    		TextView text_path = (TextView)ll.findViewById(R.id.path);
    		text_path.setText(path);
    		final RadioGroup rg = (RadioGroup)ll.findViewById(R.id.rg_exporttype);
    		final EditText file = (EditText)ll.findViewById(R.id.file);
    		
    		new AlertDialog.Builder(this)
    		  .setTitle("Export")
    		  .setView(ll)
    		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		     public void onClick(DialogInterface dialog, int whichButton) {
    		    	 // An empty name field leaves just the directory path with its trailing slash.
    		    	 String fileName = path + file.getText().toString();
    		    	 LayoutInflater inflater = getLayoutInflater();
    		    	 LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.import_dialog, null);
    		    	 
    		    	 switch(rg.getCheckedRadioButtonId()) {
    		    	 case R.id.rb_avail:
    		    		 // The string is a where clause; games are sorted by name in ascending
    		    		 // order.
    		    		 Cursor cursor = dbHelper.getGames(" available=1", "name", "ASC");
    		    		 ExportTask exportTask = new ExportTask(MenuActivity.this, AVAILABLEIMPORT, cursor, ll);
    		    		 exportTask.execute(new String[]{fileName});
    		    		 break;
    		    	 case R.id.rb_miss:
     		    		 cursor = dbHelper.getGames(" available=0", "name", "ASC");
    		    		 exportTask = new ExportTask(MenuActivity.this, AVAILABLEIMPORT, cursor, ll);
    		    		 exportTask.execute(new String[]{fileName});
    		    		 break;
    		    	 case R.id.rb_catver:
     		    		 // A where clause of "1" is true for every row, so all games are exported.
     		    		 cursor = dbHelper.getGames("1", "name", "ASC");
    		    		 exportTask = new ExportTask(MenuActivity.this, CATVERIMPORT, cursor, ll);
    		    		 exportTask.execute(new String[]{fileName});
    		    		 break;	    		    		 
    		    	 }
    		     }
    		  })
    		  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int whichButton) {
    		      // Ignore.
    		    }
    		  }).show();    		
    	}
    }
    
	/**
	 * Each menu button opens a screen; the ListTables buttons differ only in the role extra that
	 * picks the table to list.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_games:
			startActivity(new Intent(this, GameListActivity.class));
			break;
		case R.id.btn_category:
			// Role numbers: category 0, genres 1, maincpu 2, manuf 3, status 4, version 5, bios 6;
			// the cases below are not in role order.
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 0));
			break;
		case R.id.btn_genres:
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 1));
			break;
		case R.id.btn_manuf:
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 3));
			break;
		case R.id.btn_maincpu:
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 2));
			break;
		case R.id.btn_status:
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 4));
			break;
		case R.id.btn_version:
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 5));
			break;
		case R.id.btn_bios:
			startActivity(new Intent(this, ListTables.class).putExtra("net.beldavel.role", 6));
			break;
		case R.id.btn_userlists:
			startActivity(new Intent(this, ManageUserLists.class));
			break;
		}
	}
	
}
