/*
 * Fills each row of the games list from the current cursor row: the description, the genre, the
 * manufacturer with the year, and a status icon. newView inflates the row layout and binds it at
 * once, and bindView rebinds recycled rows. The icon follows the detail screen's rule: available 1
 * picks the available set and anything else the missing set. Then status "good" gives green,
 * "preliminary" gives orange, and anything else, null included, gives red.
 */
package net.beldavel.mamedb;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class GamesCursorAdapter extends CursorAdapter {


	LayoutInflater inflater;
	
	SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
	
	public GamesCursorAdapter(Context context, Cursor c) {
		super(context, c);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView b_title = (TextView) view.findViewById(R.id.game_name);
		b_title.setText(cursor.getString(cursor.getColumnIndex("desc")));
		
		TextView g_genre = (TextView) view.findViewById(R.id.game_genre);
		g_genre.setText(cursor.getString(cursor.getColumnIndex("genre")));
		
		TextView g_manuf = (TextView) view.findViewById(R.id.game_manuf);
		g_manuf.setText(cursor.getString(cursor.getColumnIndex("manuf"))+" ("+cursor.getString(cursor.getColumnIndex("year"))+")");
		
		String status = cursor.getString(cursor.getColumnIndex("status"));
		ImageView iv = (ImageView)view.findViewById(R.id.img_status);
		// The column is read as text and parsed, so a null or non-numeric value throws
		// NumberFormatException.
		int available = Integer.valueOf(cursor.getString(cursor.getColumnIndex("available")));
		if (available == 1){
			//verfügbar
			if (status != null && status.equals("good")) 
				iv.setImageBitmap(BitmapFactory.
						decodeResource(context.getResources(), R.drawable.available_green));
			else if (status != null && status.equals("preliminary")) 
				iv.setImageBitmap(BitmapFactory.
						decodeResource(context.getResources(), R.drawable.available_orange));
			else 
				iv.setImageBitmap(BitmapFactory.
						decodeResource(context.getResources(), R.drawable.available_red));
		}
		else{
			//nicht vorhanden
			if (status != null && status.equals("good")) 
				iv.setImageBitmap(BitmapFactory.
						decodeResource(context.getResources(), R.drawable.missing_green));
			else if (status != null && status.equals("preliminary")) 
				iv.setImageBitmap(BitmapFactory.
						decodeResource(context.getResources(), R.drawable.missing_orange));
			else 
				iv.setImageBitmap(BitmapFactory.
						decodeResource(context.getResources(), R.drawable.missing_red));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false, so the list view adds the row itself.
		View v = inflater.inflate(R.layout.list_games_row, parent, false);
		bindView(v, context, cursor);
		return v;
	}
}
