/*
 * Lists the user's own game lists from the internal database and lets the user add, edit or delete
 * lists, or open one as a game list. Each change goes through dbHelper and then showList, which
 * queries all lists again into listCursor and sets a fresh adapter. The helper is created in
 * onResume and closed in onPause, so the dialogs and list callbacks rely on the activity being
 * resumed. Tapping a row builds a SQL IN clause from the list's entry names and hands it to
 * GameListActivity.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ManageUserLists extends ActionBarActivity implements AdapterView.OnItemClickListener {
	
	ListView 	lv;
	LayoutInflater inflater;
	DatabaseHelperInternal dbHelper;
	/**
	 * Cursor behind the current adapter. The edit action reads a row's name and description from
	 * its columns 1 and 2.
	 */
	Cursor 		listCursor; 

	/**
	 * Ids for the context menu items, compared in onContextItemSelected.
	 */
	final int	ADD_ID		= 0;
	final int	EDIT_ID		= 1;
	final int	DELETE_ID	= 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole content view is this ListView, inflated from the managelist layout.
        inflater = LayoutInflater.from(this);
        lv = (ListView) inflater.inflate(R.layout.managelist, null);
        setTitle(getString(R.string.userlists));
        registerForContextMenu(lv);
        lv.setOnItemClickListener(this);
        setContentView(lv);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // A new helper is made on every resume, because onPause closed the previous one.
        dbHelper = new DatabaseHelperInternal(this);
        showList();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	System.out.println("pausing");
    	// The cursor and the helper are closed on pause and opened again in onResume.
    	if(listCursor != null)
    		if(!listCursor.isClosed())
    			listCursor.close();
    	dbHelper.close();
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	System.out.println("destroying");
    	// The helper is closed on pause as well; closing it again does nothing.
    	dbHelper.close();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.userlists_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
 
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
	    switch(item.getItemId()){
	    case R.id.action_add:
            View ll = inflater.inflate(R.layout.managelist_layout, null);
            final EditText nameField = (EditText) ll.findViewById(R.id.list_name);
            final EditText descField = (EditText) ll.findViewById(R.id.list_desc);
            
            new AlertDialog.Builder(ManageUserLists.this)
            .setTitle(getString(R.string.list_add))
            .setView(ll)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   String name = nameField.getText().toString();
                   String desc = descField.getText().toString();
                   // Name and description are stored exactly as typed, including empty text.
                   dbHelper.addUserList(name, desc);
                   showList();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
	    	break;
	    default:
	    	ret = super.onOptionsItemSelected(item);
	    	break;
	    }
		return ret;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, DELETE_ID, 0, R.string.list_delete).setAlphabeticShortcut('d');
        menu.add(0, EDIT_ID, 0, R.string.list_edit).setAlphabeticShortcut('e');
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // For a SimpleCursorAdapter, info.id is the row's _id column. It is held final so the
        // dialog callbacks can still use it after the menu closes.
        final long id = info.id;
        boolean ret = true;
        switch (item.getItemId()) {
        case EDIT_ID:
            View ll = inflater.inflate(R.layout.managelist_layout, null);
            final EditText nameField = (EditText) ll.findViewById(R.id.list_name);
            final EditText descField = (EditText) ll.findViewById(R.id.list_desc);
            // the adapter leaves the cursor on the last bound row
            listCursor.moveToPosition(info.position);
            nameField.setText(listCursor.getString(1));
            descField.setText(listCursor.getString(2));
            
            new AlertDialog.Builder(ManageUserLists.this)
            .setTitle(getString(R.string.list_edit))
            .setView(ll)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   String name = nameField.getText().toString();
                   String desc = descField.getText().toString();
                   dbHelper.updateUserList(id, name, desc);
                   showList();
                }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
        	break;
        case DELETE_ID:
            new AlertDialog.Builder(ManageUserLists.this)
            .setTitle(R.string.list_delete)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dbHelper.deleteUserList(id);
                    showList();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
        	break;
        default:
        	ret = super.onOptionsItemSelected(item);
        	break;
        }
        return ret;
    }
	
    @Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // This relies on the row view being a LinearLayout whose first child is a TextView.
        TextView tv = (TextView) ((LinearLayout)v).getChildAt(0);
        String list = tv.getText().toString();
        // For entries pacman and galaga, the clause becomes "name in ('pacman','galaga','')". The
        // closing '' ends the list after the last comma, and a list with no entries yields "name
        // in ('')".
        String whereClause = "name in (";
        Cursor entries = dbHelper.getUserListEntries(id);
        while (entries != null && entries.moveToNext()) {
        	// Quotes are doubled to keep each name inside its literal. String.valueOf turns a null
        	// name into the text null.
        	whereClause += "'" + String.valueOf(entries.getString(0)).replace("'", "''") +"',";
        }
        whereClause += "'')";
        entries.close();
        // These extra keys use a different prefix from the net.beldavel ones, so the receiving side
        // must use these exact strings.
        startActivity(new Intent(this, GameListActivity.class)
        	.putExtra("com.example.yambro.whereClause", whereClause)
        	.putExtra("com.example.yambro.whereClauseDesc", "on "+list)
        	.putExtra("com.example.yambro.caller", "userlist")
        	.putExtra("com.example.yambro.userlistID", id));
	}

    private void showList() {
    	// the rows are replaced, so their cursor is closed first; the helper is the one onResume opened
    	if(listCursor != null)
    		listCursor.close();
    	listCursor = dbHelper.getUserLists();
    	// If the query gives no cursor, the previous adapter is kept.
    	if(listCursor != null) {
    		ListAdapter adapter = new SimpleCursorAdapter(this, 
    				R.layout.managelist_row, 
    				listCursor, 
    				new String[] {"name", "description"}, 
    				new int[] {R.id.col1, R.id.col2});
    		lv.setAdapter(adapter);
    	}
    }
}
