/*
 * Imports a text file into the games database on a background thread while a dialog built from the
 * supplied layout shows progress. The constructor only stores its inputs. onPreExecute creates the
 * database helper and shows the dialog. doInBackground reads the file named by its first argument
 * line by line and writes to the database according to _type. onProgressUpdate shows each
 * processed line, and onPostExecute reports the result and enables the OK button. The cancel
 * button, cancelling the dialog and onCancelled all set stopImport, which each read loop checks
 * before taking the next line.
 */
package net.beldavel.mamedb;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

public class ImportTask extends AsyncTask<String, String, String>{
    
    /**
     * Written on the UI thread and read by the loops in doInBackground between lines, so a stop
     * takes effect after the current line, and rows already written stay written.
     */
    boolean stopImport = false;
    int type;
    DatabaseHelper dbHelper;
    
    final int IMPORT = 0;
    final int EXPORT = 1;

    /**
     * _type is compared against these values in doInBackground; any other value matches no case,
     * reads nothing and yields "0 status imported".
     */
    final int AVAILABLEIMPORT = 0;
    final int CATVERIMPORT = 1;
    final int CATEGORYIMPORT = 2;
    final int VERSIONIMPORT = 3;
    
    AlertDialog importTaskDialog;
    final String TAG = "ImportTask";
    /**
     * Used only by the availability import, as the status stored for every game name listed in the
     * file.
     */
    boolean _available;
    int _type;
    Context _context;
    /**
     * The layout must contain the btn_cancel, btn_ok, file and message views, which are looked up
     * by id in the callbacks below.
     */
    LinearLayout _ll;
        
    public ImportTask(Context context, boolean available, int type, LinearLayout ll)
    {
        _available = available;
        _type = type;
        _context = context;
        _ll = ll;
    }

    @Override
    protected void onPreExecute() {
        // Created here, before doInBackground starts, so the background loops can use it at once.
        dbHelper = new DatabaseHelper(_context);

        // This handler only sets the flag and does not dismiss the dialog; the loop winds down and
        // onPostExecute then updates the still-visible dialog.
        Button cancel = (Button)_ll.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopImport = true;
            }
        });
        
        // The dialog is shown before any background work runs, and onProgressUpdate and
        // onPostExecute rely on this field being set.
        importTaskDialog = new AlertDialog.Builder(_context)
        .setTitle("Import File")
        .setView(_ll)
        .setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel( DialogInterface arg0 ){
                stopImport = true;
            }
        })
        .show();        
    }

    @Override
    protected String doInBackground(String... args) {
        File file = new File(args[0]);
        String line;
        int counter = 0;
        
        switch(_type)
        {
        // Each line not starting with a space is taken as a game name, so "abc" is counted and
        // stored while " abc" is skipped.
        case AVAILABLEIMPORT:
            try {
                Scanner scnr = new Scanner(file);
                while (scnr.hasNextLine() && !stopImport) {
                    line = scnr.nextLine();
                    if (!line.startsWith(" ")) {
                        counter++;
                        dbHelper.setAvailabilityStatus(line, _available);
                        publishProgress(line);
                    }
               }
               scnr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The returned text starts with "Import failed", which onPostExecute checks to
                // show this message instead of "Import finished".
                return "Import failed: " + e.getMessage();
            }
            break;
            
        case CATVERIMPORT:
            try {
                Scanner scnr = new Scanner(file);
                boolean inCategorySection = false;
                boolean inVerAddedSection = false;
                String game;
                int split;

                while (scnr.hasNextLine() && !stopImport) {
                    line = scnr.nextLine();
                    
                    // Header lines contain no '=', so they only switch the current section and are
                    // never written.
                    if (line.equals("[Category]")) {
                        inCategorySection = true;
                        inVerAddedSection = false;
                    } else if (line.equals("[VerAdded]")) {
                        inCategorySection = false;
                        inVerAddedSection = true;
                    }
                    
                    // Requiring an index above 0 skips lines without '=' and lines starting with
                    // it; key=value lines outside both sections are still published but not
                    // written.
                    if (line.indexOf("=") > 0) {
                        game = line.substring(0,line.indexOf("="));
                        if (inCategorySection) {
                            // The genre and category split at the last '/': "abc=Maze / Collect"
                            // gives genre "Maze" and category "Collect", while "abc=Puzzle" gives
                            // genre "Puzzle" and an empty category.
                            split = line.lastIndexOf("/");
                            String genre;
                            String category;
                            if (split > 0) {
                                genre = line.substring(line.indexOf("=")+1, split).trim();
                                category = line.substring(split+1, line.length()).trim();
                            } else {
                                genre = line.substring(line.indexOf("=")+1, line.length()).trim();
                                category = "";
                            }
                            ContentValues cv = new ContentValues();
                            cv.put("genre", genre);
                            cv.put("category", category);
                            dbHelper.updateGame(game, cv);
                        } else if (inVerAddedSection) {
                            // Unlike genre and category, the version keeps any whitespace after
                            // '=' because it is not trimmed.
                            String version = line.substring(line.indexOf("=")+1, line.length());
                            ContentValues cv = new ContentValues();
                            cv.put("version", version);
                            dbHelper.updateGame(game, cv);
                        }
                        publishProgress(line);
                    }
                }                
                scnr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "Import failed: " + e.getMessage();
            }
            break;
            
        // A header such as "[Genre / Category]" sets the current pair; the game names below it are
        // collected into one quoted list and written with a single UPDATE when the next header
        // arrives or the file ends.
        case CATEGORYIMPORT:
            try {
                String genre = "", category = "", games = "", sql = "";
                int split;
                Scanner scnr = new Scanner(file);
                while (scnr.hasNextLine() && !stopImport) {
                    line = scnr.nextLine();
                    // These fixed headers and blank lines are skipped so they neither start a
                    // section nor become game names.
                    if (line.equals("[FOLDER_SETTINGS]") || line.equals("[ROOT_FOLDER]") || line.startsWith("RootFolderIcon") || line.startsWith("SubFolderIcon") || line.equals("")) {
                        // some title above game list we dont need
                    } else if (line.startsWith("[")) {
                        // The previous section is written before its genre and category are
                        // overwritten; before the first header games is empty, so nothing is
                        // written.
                        if (!games.equals("")) {
                            if (games.length() > 0) {
                                // This drops the trailing comma: "'abc','def'," becomes
                                // "'abc','def'".
                                games = games.substring(0, games.length()-1);
                            }                                
                            System.out.println("genre/cat: " + genre + "/" + category + ": " + games);
                            sql = "UPDATE games SET genre='" + genre.replace("'", "''") + "', category='" + category.replace("'", "''") + "' WHERE name IN (" + games + ");";
                            System.out.println(sql);
                            dbHelper.execSQL(sql);
                            games = "";
                        }
                        // "[Maze / Collect]" gives genre "Maze" and category "Collect"; "[Maze]"
                        // gives genre "Maze" and an empty category.
                        split = line.lastIndexOf("/");
                        if (split > 0) {
                            genre = line.substring(1, split).trim();
                            category = line.substring(split+1, line.length()-1).trim();
                        } else {
                            genre = line.substring(1, line.length()-1).trim();
                            category = "";
                        }                       
                    } else {
                        // Single quotes are doubled, so a name a'b becomes 'a''b' inside the list.
                        games = games + "\'" + line.replace("'", "''") + "\',";
                    }
                }
                // write the games of the last section
                if (!games.equals("")) {
                    // The last section has no following header, so it is written here after the
                    // loop; the same happens when stopImport ended the loop early.
                    games = games.substring(0, games.length()-1);
                    dbHelper.execSQL("UPDATE games SET genre='" + genre.replace("'", "''") + "', category='" + category.replace("'", "''") + "' WHERE name IN (" + games + ");");
                }
                scnr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "Import failed: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
            
        // This uses the same batching as the category import, but the whole bracketed header is
        // the version applied to the names below it.
        case VERSIONIMPORT:
            try {
                String games = "", sql = "", version = "";
                Scanner scnr = new Scanner(file);
                while (scnr.hasNextLine() && !stopImport) {
                    line = scnr.nextLine();
                    if (line.equals("[FOLDER_SETTINGS]") || line.equals("[ROOT_FOLDER]") || line.startsWith("RootFolderIcon") || line.startsWith("SubFolderIcon") || line.equals("")) {
                        // some title above game list we don't need
                    } else if (line.startsWith("[")) {
                        if (!games.equals("")) {
                            if (games.length() > 0) {
                                games = games.substring(0, games.length()-1);
                            }                                
                            System.out.println("version: " + version + ": " + games);
                            sql = "UPDATE games SET version='" + version.replace("'", "''") + "' WHERE name IN (" + games + ");";
                            System.out.println(sql);
                            dbHelper.execSQL(sql);
                            games = "";
                        }
                        // "[v1]" sets the version to "v1" for the names that follow.
                        version = line.substring(1, line.length()-1).trim();
                    } else {
                        games = games + "\'" + line.replace("'", "''") + "\',";
                    }
                }
                // write the games of the last section
                if (!games.equals("")) {
                    games = games.substring(0, games.length()-1);
                    dbHelper.execSQL("UPDATE games SET version='" + version.replace("'", "''") + "' WHERE name IN (" + games + ");");
                }
                scnr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "Import failed: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        }
        
        // Only the availability import increments counter, so the other import types report 0.
        return "" + counter + " status imported";
    }

    @Override
    protected void onCancelled() {
      Log.d("ImportTask", "Importtask cancelled");
      // Setting the flag lets a running loop stop at its next line check.
      stopImport = true;
    }
        
    @Override
    protected void onProgressUpdate(String... progress) {        
        // progress[0] is the line passed to publishProgress, shown in the file view.
        super.onProgressUpdate(progress);
        ((TextView)importTaskDialog.findViewById(R.id.file)).setText(progress[0] + "");
    }
        
    @Override
    protected void onPostExecute(String result) {
        // If the dialog was already cancelled or dismissed, the result is not shown.
        if(importTaskDialog.isShowing()) {
            ((TextView)importTaskDialog.findViewById(R.id.message)).setText(result.startsWith("Import failed") ? result : "Import finished");
            ((Button)importTaskDialog.findViewById(R.id.btn_cancel)).setEnabled(false);
            // The OK button is enabled only once the import ends, and its handler closes the
            // dialog.
            Button ok = ((Button)importTaskDialog.findViewById(R.id.btn_ok));
            ok.setEnabled(true);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    importTaskDialog.dismiss();
                }
            });
        }
    }    
}
