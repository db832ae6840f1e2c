/*
 * Holds notebook display state (selected note position, orientation flag, screen flag) and the
 * list of note text file names, stored together in one external file. A line with exactly three
 * comma-separated fields sets the state, and other lines ending in ".txt" become note names. When
 * no external file exists yet, the bundled asset list is read instead, and the list and each
 * listed note are passed to Utils.copyFromAssetToExternal. Note bodies are read and written by
 * their position in files.
 */
package com.quanovia.book;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;

public class Notebook implements Serializable {
    /**
     * NotebookActivity uses index to pick one of four header tabs, orient 0 for portrait and
     * otherwise landscape, and screen 1 for status-bar padding, 0 for full screen.
     */
    public int index = 0;
    public int orient = 0;
    public int screen = 1;
    public ArrayList<String> files = new ArrayList<>();

    Notebook() {}

    public void loadNotebook(Context context) {
        try {
            String file = context.getExternalFilesDir(null)+ "/my_notebook";
            InputStream stream;
            // True when defaults come from the asset, so each listed note is also copied out while
            // the list is read.
            boolean init;

            if (new File(file).exists()) {
                stream = new FileInputStream(file);
                init = false;
            } else {
                stream = context.getAssets().open("my_notebook");
                // Created before any note is copied into it.
                File noteFolder = new File(context.getExternalFilesDir(null) + "/note");
                if (!noteFolder.exists()) {
                    noteFolder.mkdirs();
                }
                Utils.copyFromAssetToExternal(context, "my_notebook", "my_notebook");
                init = true;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;

            files.clear();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) continue;
                // A line with exactly three fields, such as "1,0,1", is taken as index, orient and
                // screen; note names are stored trimmed.
                String[] fields = line.split(",");
                if (fields.length == 3) {
                    index = Integer.parseInt(fields[0]);
                    orient = Integer.parseInt(fields[1]);
                    screen = Integer.parseInt(fields[2]);
                } else if (line.endsWith(".txt")){
                    files.add(line);
                    if (init) {
                        Utils.copyFromAssetToExternal(context, "note/"+line, "note/"+line);
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean saveNotebook(Context context) {
        try {
            String file = context.getExternalFilesDir(null)+ "/my_notebook";
            File notebook = new File(file);
            notebook.createNewFile();
            FileWriter writer = new FileWriter(notebook);
            // Header first, in the same three-field form loadNotebook parses, then one note name
            // per line.
            writer.write(String.format("%d,%d,%d\n", index, orient, screen));
            for (int i=0; i<files.size(); i++) {
                writer.write(files.get(i));
                writer.write("\n");
            }
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String loadNoteBody(Context context, int index) {
        // Only an upper bound is checked; a position past the end returns null.
        if (index < files.size()) {
            return Utils.loadExternalTxt(context, "note/", files.get(index));
        }
        return null;
    }

    public boolean saveNoteBody(Context context, int index, String txt) {
        // Same upper-bound check as loadNoteBody; past the end nothing is written and false is
        // returned.
        if (index < files.size()) {
            return Utils.saveExternalTxt(context, "note/", files.get(index), txt);
        }
        return false;
    }
}
