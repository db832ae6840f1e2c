/*
 * Builds the app's home page as an HTML string. The book_shelf.html asset is read as a template,
 * and four placeholders in it are filled with a two-week calendar and three 8-by-3 grids for
 * websites, books and folders. The constructor reads the template and loads the fonts, notebook,
 * websites, books, folders and music, then the work-day calendar. Every date is taken in the
 * GMT+08:00 zone, so the keys built by getHTML, requireUpdate and loadWorkDays agree.
 * requireUpdate says when the page must be rebuilt, and getHTML records the day it rendered so
 * that check can compare.
 */
package com.quanovia.book;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class Home {
    public final Notebook notebook;
    public final WebsiteList websiteList;
    public final ArrayList<FontItem> fonts;
    public final BookList bookList;
    public final FolderList folderList;
    public final MusicList musicList;

    private final Context context;
    /**
     * Lines from the my_calendar file. Each starts with an eight-digit yyyyMMdd key, and an entry
     * may add ':' and a label to show under that day.
     */
    private ArrayList<String> workdays;
    /**
     * curr is the yyyyMMdd day of the last getHTML call. html is the raw template, which stays
     * unfilled so each call starts again from the placeholders.
     */
    private String curr, html;
    /**
     * Starts true so the first requireUpdate call returns true even before getHTML has set curr.
     */
    public boolean require;

    public static class FontItem implements Serializable {
        public String name;
        public String file;

        FontItem(String name, String file) {
            this.name = name; this.file = file;
        }
    }

    Home(Context context) {
        notebook = new Notebook();
        websiteList = WebsiteList.getInstance();
        fonts = new ArrayList<>();
        bookList = BookList.getInstance();
        folderList = FolderList.getInstance();
        musicList = new MusicList();
        workdays = new ArrayList<>();
        require = true;
        this.context = context;
        loadAssetHTML();
        loadWorkDays();
    }

    /**
     * Returns true once after construction. After that it returns true whenever today's GMT+08:00
     * date differs from the day getHTML last rendered. Only getHTML updates curr, so the answer
     * stays true until the page is rebuilt.
     */
    public boolean requireUpdate() {
        if (require) {
            require = false;
            return true;
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        String today = String.format("%d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH));
        return !today.equals(curr);
    }

    /**
     * Fills the placeholders in order: replace0 with the calendar rows, replace1 with websites,
     * replace2 with books and replace3 with folders. t1 and t2 take turns holding the partly
     * filled page. Grid cells index items row by row as i*3+j, so only the first 24 items of each
     * list appear. Each filled cell calls back into the page's activity object with that index.
     */
    public String getHTML() {
        String t1 = html;
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));

        String month = String.format("%d.%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
        curr = String.format("%d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Number of days to step back to this week's Monday, since DAY_OF_WEEK runs from Sunday=1
        // to Saturday=7. A Wednesday (4) gives MONDAY(2)-4 = -2, and Sunday gives -6, so each week
        // starts on Monday.
        int toMonday = day == Calendar.SUNDAY ? -6 : Calendar.MONDAY - day;
        cal.add(Calendar.DAY_OF_MONTH, toMonday);

        // Fourteen days in a row from that Monday, laid out as two rows of seven. keys holds the
        // yyyyMMdd strings for lookup in workdays, and days holds the day of month to show.
        final String[] keys = new String[7*2];
        final int[] days = new int[7*2];
        for (int i=0; i<keys.length; i++) {
            keys[i] = String.format("%d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
            days[i] = cal.get(Calendar.DAY_OF_MONTH);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        for (int i=0; i<2; i++) {
            sb.append("<tr>");
            for (int j=0; j<7; j++) {
                sb.append("<td style='");
                // Columns 0 to 4 are Monday to Friday and count as work days by default. An exact
                // eight-digit key in workdays flips the day, so a weekday becomes a holiday or a
                // weekend day becomes a work day. A labelled entry never equals the bare key, so
                // it only supplies the label below.
                boolean workday = workdays.contains(keys[j+i*7]) ? j>4 : j<=4;
                // Offset of this cell from today. Days already past this week are negative and get
                // faded colours; today is zero.
                int d = j+i*7+toMonday;
                String color = d < 0 ? (workday ? "aaaaaa" : "ff9999") : (workday ? "000000" : "ff0000");
                if (workday) sb.append("background:#e6e6e6;");
                else sb.append("background:#f2dada;");
                sb.append("color:#"+color+";");
                String label = null;
                // only the first entry for this day counts; it carries a label after ':'
                search:
                for (String s : workdays) {
                    // An entry matches when it begins with this cell's key. A length of at least
                    // 11 leaves room for the key, a ':' at index 8 and a label of two or more
                    // characters, so shorter entries are skipped here.
                    if (s.length() >= 11 && s.startsWith(keys[j+i*7])) {
                        if (s.charAt(8) == ':') {
                            label = s.substring(9);
                        }
                        break search;
                    }
                }
                // Today's cell gets a border in its text colour, with the year.month caption at
                // the top.
                if (d == 0) {
                    sb.append("border:solid 1px #"+color+";position:relative;'>");
                    sb.append("<div style='position:absolute;top:0px;left:0;right:0;margin:0 auto;font-size:8px;font-weight:bold;color:#"+color+";'>");
                    sb.append(month).append("</div>");
                }
                else sb.append("position:relative;'>");
                if (label != null) {
                    sb.append("<div style='position:absolute;bottom:-0.5px;left:0;right:0;margin:0 auto;font-size:8px;font-weight:bold;color:#"+color+";'>");
                    sb.append(label).append("</div>");
                }
                sb.append(days[j+i*7]).append("</td>");
            }
            if (i == 0) {
                // An extra cell spanning both rows serves as the notebook button; it is appended
                // only after the first row.
                sb.append("<td rowspan='2' style='margin:0;padding:0;background-image:url(\"img/note.svg\");background-repeat:no-repeat;background-size:100% 100%;'");
                sb.append(" onclick='activity.onNotebook();'");
                sb.append("></td>");
            }
            sb.append("</tr>");
        }
        String t2 = t1.replace("replace0", sb.toString());

        SharedPreferences prefs = MyPreferences.getInstance(context).get();
        // Display settings, with defaults used when unset. The style and colour numbers pick the
        // cell image: style 2, colour 4 and borders on give img/cell_2_4a.png, and 'b' marks the
        // borderless image.
        boolean border = prefs.getBoolean("cell_border", true);
        boolean bg = prefs.getBoolean("cell_background", true);
        int website_color = prefs.getInt("website_color", 4);
        int website_style = prefs.getInt("website_style", 2);

        sb.setLength(0);
        for (int i=0; i<8; i++) {
            sb.append("<tr>");
            for (int j=0; j<3; j++) {
                sb.append("<td style='");
                int offset = i * 3 + j;
                if (offset < websiteList.size()) {
                    WebsiteList.Website ws = websiteList.get(offset);
                    sb.append("background-image:url(\"img/cell_");
                    sb.append(website_style).append("_").append(website_color);
                    sb.append(border ? "a" : "b").append(".png\");");
                    sb.append("background-size:100% 100%;color:#000000;");
                    sb.append("' onclick='activity.onWebsite(");
                    sb.append(offset).append(");'>");
                    sb.append("<img src='").append(Utils.getFavicon(context, ws.icon));
                    sb.append("' width='18px' height='18px' style='position:relative; top:2px; margin-right:4px; background-color:#ffffff; border-radius:9px; filter:grayscale(0%); box-shadow: 0px 0px 2px 0px #444;'/>");
                    sb.append(ws.name);
                }
                else {
                    // Empty cells are plain grey when cell_background is on. Otherwise they use
                    // the same image family with colour number 7.
                    if (bg) sb.append("background:#eee;'>");
                    else {
                        sb.append("background-image:url(\"img/cell_");
                        sb.append(website_style).append("_").append("7");
                        sb.append(border ? "a" : "b").append(".png\");");
                        sb.append("background-size:100% 100%;'>");
                    }
                }
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        t1 = t2.replace("replace1", sb.toString());

        int book_color = prefs.getInt("book_color", 4);
        int book_style = prefs.getInt("book_style", 1);

        sb.setLength(0);
        for (int i=0; i<8; i++) {
            sb.append("<tr>");
            for (int j=0; j<3; j++) {
                sb.append("<td style='");
                int offset = i * 3 + j;
                if (offset < bookList.size()) {
                    sb.append("background-image:url(\"img/cell_");
                    sb.append(book_style).append("_").append(book_color);
                    sb.append(border ? "a" : "b").append(".png\");");
                    sb.append("background-size:100% 100%;color:#000000;");
                    sb.append("' onclick='activity.onBook(");
                    sb.append(offset).append(");'>");
                    String bn = bookList.getBookName(offset);
                    // Names of up to seven characters show whole. Longer ones are cut to six
                    // characters plus '⋯', so a nine-character name shows its first six and the
                    // ellipsis.
                    if (bn.length() <= 7) sb.append(bn);
                    else {sb.append(bn.substring(0, 6)).append("\u22ef");}
                }
                else {
                    if (bg) sb.append("background:#eee;'>");
                    else {
                        sb.append("background-image:url(\"img/cell_");
                        sb.append(book_style).append("_").append("7");
                        sb.append(border ? "a" : "b").append(".png\");");
                        sb.append("background-size:100% 100%;'>");
                    }
                }
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        t2 = t1.replace("replace2", sb.toString());

        int document_color = prefs.getInt("document_color", 4);
        int document_style = prefs.getInt("document_style", 0);

        sb.setLength(0);
        for (int i=0; i<8; i++) {
            sb.append("<tr>");
            for (int j=0; j<3; j++) {
                sb.append("<td style='");
                int offset = i * 3 + j;
                if (offset < folderList.size()) {
                    sb.append("background-image:url(\"img/cell_");
                    sb.append(document_style).append("_").append(document_color);
                    sb.append(border ? "a" : "b").append(".png\");");
                    sb.append("background-size:100% 100%;color:#000000;");
                    sb.append("' onclick='activity.onDocument(");
                    sb.append(offset).append(");'>");
                    // Folder names use the same seven-character rule as book names.
                    String dn = folderList.get(offset).name;
                    if (dn.length() <= 7) sb.append(dn);
                    else {sb.append(dn.substring(0, 6)).append("\u22ef");}
                }
                else {
                    if (bg) sb.append("background:#eee;'>");
                    else {
                        sb.append("background-image:url(\"img/cell_");
                        sb.append(document_style).append("_").append("7");
                        sb.append(border ? "a" : "b").append(".png\");");
                        sb.append("background-size:100% 100%;'>");
                    }
                }
                sb.append("</td>");
            }
            sb.append("</tr>");
        }

        return t2.replace("replace3", sb.toString());
    }

    /**
     * Reads the template line by line, adding back each newline, then loads the fonts and every
     * list. All of these loads sit in the same try, so an IOException on the template asset skips
     * them all and leaves html null.
     */
    private void loadAssetHTML() {
        try {
            InputStream in = context.getAssets().open("book_shelf.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line=reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            in.close(); html = sb.toString();
            loadFonts(); notebook.loadNotebook(context);
            websiteList.loadWebsites(context);
            bookList.loadBooks(context);
            folderList.loadFolders(context);
            musicList.loadMusics(context, true);
        }
        catch (IOException e) {e.printStackTrace();}
    }

    /**
     * A my_fonts file in the app's external files directory is used in place of the bundled asset
     * of the same name. Each non-blank line must be exactly name,file; a line with any other
     * number of commas is dropped.
     */
    public void loadFonts() {
        InputStream in;
        try {
            String path = context.getExternalFilesDir(null) + "/my_fonts";
            if ((new File(path)).exists()) in = new FileInputStream(path);
            else in = context.getAssets().open("my_fonts");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // The list is cleared only after a source has opened, so a failed open keeps the
            // previous font list.
            fonts.clear();
            while ((line=reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) continue;
                String[] str = line.split(",");
                if (str.length == 2) fonts.add(new FontItem(str[0],str[1]));
            }
            in.close();
        }
        catch (IOException e) {e.printStackTrace();}
    }

    /**
     * Keeps the my_calendar file of work-day entries for the current year, and from 15 December
     * also for the next year, fetching them through Utils.getWorkDays when needed.
     */
    public void loadWorkDays() {
        try {
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH)+1, day = now.get(Calendar.DAY_OF_MONTH);
            String path = context.getExternalFilesDir(null) + "/my_calendar";
            File file = new File(path);
            // A file shorter than 32 bytes is treated as missing and fetched again below.
            if (file.exists() && file.length() >= 32) {
                InputStream in = new FileInputStream(path);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                workdays.clear();
                while ((line=reader.readLine()) != null) {
                    workdays.add(line);
                }
                in.close();

                // From 15 December the list should also cover next year. max becomes the largest
                // eight-digit key, and any value below (year+1)*10000 means no entry for next year
                // exists yet. Lines whose first eight characters are not a number are skipped.
                if (month == 12 && day >= 15) {
                    int max = 0;
                    for (int i = 0; i < workdays.size(); i++) {
                        try {
                            int d = Integer.parseInt(workdays.get(i).substring(0, 8));
                            if (max < d) max = d;
                        } catch (NumberFormatException e) {/*ignore*/}
                    }
                    if (max < 10000*(year+1)) {
                        String text = Utils.getWorkDays(year+1);
                        // Only a result longer than eight characters counts as data. The file is
                        // then rewritten with next year's entries followed by a fresh copy of this
                        // year's, replacing what it held before.
                        if (text.length() > 8) {
                            workdays.addAll(Arrays.asList(text.split("\n")));
                            text += Utils.getWorkDays(year);
                            file.delete(); file.createNewFile();
                            FileWriter writer = new FileWriter(file);
                            writer.write(text); writer.flush(); writer.close();
                        }
                    }
                }
                // The existing file was usable, so the fetch-and-write path below is skipped.
                return;
            }
            String text = Utils.getWorkDays(year);
            if (month == 12 && day >= 15) {
                text += Utils.getWorkDays(year+1);
            }
            // Reached when the file is missing or too short. createNewFile does nothing if the
            // file already exists, and FileWriter overwrites it.
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            writer.write(text); writer.flush(); writer.close();
            workdays.clear();
            workdays.addAll(Arrays.asList(text.split("\n")));
        }
        catch (IOException e) {e.printStackTrace();}
    }
}
