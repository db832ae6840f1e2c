/*
 * Holds an ordered playlist of entries, each a file name with an integer checked flag, plus a
 * cursor used for previous, current and next playback. Entries load from a per-app external file
 * when it exists, otherwise from a bundled asset, and save back to the external file as one
 * "name,flag" line per entry. The cursor wraps in both directions, and remove shifts it so it
 * keeps pointing at the same entry where possible. get, remove and swap ignore out-of-range
 * positions.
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
import java.util.Collections;

public class MusicList implements Serializable {
    /**
     * One playlist entry; selected-only loading keeps just entries whose checked value is 1.
     */
    public static class Music implements Serializable {
        String file;
        int checked;
        Music(String f, int c) {
            file = f;
            checked = c;
        }
    }

    /**
     * Cursor into musics that getLast, getCurrent and getNext read and move.
     */
    private int index = 0;
    private final ArrayList<Music> musics = new ArrayList<>();

    MusicList() {}

    public int size() { return musics.size(); }

    public Music get(int index) {
        return index >= 0 && index < musics.size() ? musics.get(index) : null;
    }

    public void remove(int index) {
        if (index >= 0 && index < musics.size()) {
            // Example: with four entries and the cursor at 3, removing 1 moves it to 2; removing 3
            // leaves it at 3, past the end of the three remaining entries, so it resets to 0.
            musics.remove(index);
            // 当前曲目在删除项之后则前移; 删除的是最后一首当前曲目时回到第一首
            if (index < this.index) this.index--;
            else if (this.index >= musics.size()) this.index = 0;
        }
    }

    public void add(String file, int checked) {
        musics.add(new Music(file, checked));
    }

    public void swap(int i1, int i2) {
        if (i1 != i2 && i1 >= 0 && i1 < musics.size() && i2 >= 0 && i2 < musics.size()) {
            Collections.swap(musics, i1, i2);
        }
    }

    public String getLast() {
        if (musics.size() == 0) return null;
        // Steps back with wraparound: from 0 it jumps to the last entry, e.g. 4 for a five-entry
        // list.
        if (index > 0) index--;
        else index = musics.size() -1;
        return musics.get(index).file;
    }

    public String getCurrent() {
        if (musics.size() == 0) return null;
        return musics.get(index).file;
    }

    public String getNext() {
        if (musics.size() == 0) return null;
        // Steps forward with wraparound: on the last entry it returns to the first.
        if (index < musics.size() -1) index++;
        else index = 0;
        return musics.get(index).file;
    }

    public void loadMusics(Context context, boolean selectedOnly) {
        try {
            String file = context.getExternalFilesDir(null)+ "/my_musics";
            InputStream stream;
            // The external copy written by saveMusics takes precedence over the asset default.
            if (new File(file).exists()) {
                stream = new FileInputStream(file);
            } else {
                stream = context.getAssets().open("my_musics");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;

            // A full reload keeps the existing cursor; a selected-only reload restarts it at the
            // first entry.
            if (selectedOnly) index = 0;
            musics.clear();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) continue;
                // The lookahead splits only at the last comma, so "a,b.mp3,1" yields "a,b.mp3" and
                // "1"; a line with no comma gives one field and is skipped.
                String[] fields = line.split(",(?=[^,]*$)"); // 文件名可含逗号
                if (fields.length == 2) {
                    if (selectedOnly) {
                        if (Integer.parseInt(fields[1]) == 1) {
                            musics.add(new Music(fields[0], 1));
                        }
                    } else {
                        musics.add(new Music(fields[0], Integer.parseInt(fields[1])));
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean saveMusics(Context context) {
        try {
            String file = context.getExternalFilesDir(null) + "/my_musics";
            File music = new File(file);
            music.createNewFile();

            // Rewrites the whole file in the name-comma-flag form that loadMusics splits at its
            // last comma.
            FileWriter writer = new FileWriter(music);
            for (int i = 0; i < musics.size(); i++) {
                Music m = musics.get(i);
                writer.write(String.format("%s,%d\n", m.file, m.checked));
            }
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
