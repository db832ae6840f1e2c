/*
 * Lets the user reorder, rename and delete the books and fonts passed in through the launching
 * Intent, and add new ones uploaded over a local HTTP server. onStart starts the server with the
 * handler, and the handler turns an upload-complete message into a new list entry. Each list edit
 * rebuilds its grid and its operator bar, and sets a bit in resultCode: bit 1 for books, bit 2 for
 * fonts. onSave stops the server, rewrites the my_books and/or my_fonts files for the lists whose
 * bit is set, and returns resultCode as the activity result so the caller knows what to reload.
 */
package com.quanovia.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Books and fonts are kept as two parallel lists, each with a selection index. The selection
 * drives both the blue highlight in the grid and which operator buttons are enabled. The font at
 * index 0 is treated as fixed: it cannot be renamed, deleted or moved, and nothing can be moved
 * into its slot.
 */
public class EditBooks extends Activity {

    /**
     * Pixel density recomputed in getResources; used to convert the 3dp cell padding to pixels.
     */
    private float density = 1F;
    /**
     * Deserialized from the "books" Intent extra and edited in place; saveBooks writes it out in
     * list order.
     */
    private ArrayList<BookList.Book> books;
    /**
     * Deserialized from the "fonts" Intent extra; index 0 is protected by the checks in
     * setFontOperators, ClickMoveFont, ClickEditFont and ClickDeleteFont.
     */
    private ArrayList<Home.FontItem> fonts;

    /**
     * Index into books of the highlighted entry. It becomes -1 after the last book is deleted,
     * which is why the click handlers check it against 0 and books.size().
     */
    private int selectBook = 0;
    /**
     * Index into fonts of the highlighted entry. A value of 0 disables every font operation except
     * moving entries toward the end, and that too is disabled at 0.
     */
    private int selectFont = 0;
    /**
     * Bit flags returned by setResult in onSave: 1 means the book list changed, 2 means the font
     * list changed, 3 means both.
     */
    private int resultCode = 0;
    /**
     * Created afresh in each onStart and stopped in onStop or onSave. It stays null only if
     * onStart has never reached the constructor successfully.
     */
    private HttpServer httpServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the density override in getResources is applied, and the
        // density field is set, before the layout is inflated and before setBooks uses the field
        // for padding.
        getResources();
        setContentView(R.layout.edit_books);

        // 设置状态栏为浅颜色
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xffeeeeee);
        getWindow().setNavigationBarColor(0xffeeeeee);
        View decor = getWindow().getDecorView();
        // OR-ing in LIGHT_STATUS_BAR keeps any existing flags and switches the status bar icons to
        // dark, so they stay visible against the light grey bar colour.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Intent intent = getIntent();
        // Unchecked casts: the caller must put ArrayLists of the matching element types under
        // these keys. A missing extra leaves the field null, and setBooks or setFonts would then
        // fail on size().
        books = (ArrayList<BookList.Book>) intent.getSerializableExtra("books");
        fonts = (ArrayList<Home.FontItem>) intent.getSerializableExtra("fonts");

        // Each grid is built before its operator bar; the operator buttons read the same selection
        // index and list size.
        setBooks();
        setBookOperators();
        setFonts();
        setFontOperators();

        TextView title2 = findViewById(R.id.textview2);
        Utils.justifyTextView(title2);
    }

    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the activity.
     * onStart passes it to HttpServer, so its handleMessage runs on the UI thread and may touch
     * views and the lists directly.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Code 292 carries upload progress in arg1. Code 291 carries the finished file name in
            // obj. Any other code goes to the default Handler behaviour.
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
                    break;

                // 上传进度
                case 292: {
                    ProgressBar progressBar = findViewById(R.id.progressBar);
                    // Animated setProgress exists only from API 24 (N); on older devices the
                    // progress bar is left unchanged rather than set without animation.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(msg.arg1, true);
                    }
                    break;
                }

                // 上传完成
                case 291: {
                    // Lowercased, so both the displayed name and the extension checks below are
                    // case-insensitive: "Novel.TXT" becomes "novel.txt" and is accepted as a book.
                    String fileName = msg.obj.toString().toLowerCase();
                    TextView uploadBook = findViewById(R.id.uploadBook);
                    uploadBook.setText(fileName);

                    // 上传文件完成以后，刷新列表界面
                    int idx = fileName.indexOf('.');
                    String titleName;
                    if (idx >= 0) {
                        titleName = fileName.substring(0, idx);
                    } else
                        titleName = fileName;

                    // Only .txt creates a book, and only .ttf/.ttc/.otf create a font. Any other
                    // file type updates the label only, and the lists and resultCode stay
                    // unchanged.
                    if (fileName.endsWith(".txt")) {
                        // New books start at chapter 0 and scroll 0, the two numeric fields
                        // saveBooks writes after name and file.
                        BookList.Book book = new BookList.Book(titleName, fileName, 0,0);
                        books.add(book);
                        resultCode |= 1;
                        // Selects the new entry, which is always appended last, so the grid
                        // highlights it and the operator buttons reflect its position.
                        selectBook = books.size() - 1;
                        setBooks();
                        setBookOperators();
                    } else if (fileName.endsWith(".ttf") || fileName.endsWith(".ttc") || fileName.endsWith(".otf")) {
                        Home.FontItem font = new Home.FontItem(titleName, fileName);
                        fonts.add(font);
                        resultCode |= 2;
                        selectFont = fonts.size() - 1;
                        setFonts();
                        setFontOperators();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        metrics.densityDpi = ((int)(metrics.xdpi / 40f + 0.5f)) * 40;
        metrics.density = metrics.densityDpi / 160f;
        metrics.scaledDensity = metrics.density;
        density = metrics.density;
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The upload server is started each time the activity becomes visible, so its URL label is
        // refreshed on every return.
        Lifecycle.onStart(this);

        // 上传服务在 onStop 中停止，回到界面时重新启动
        try {
            // Listens on port 8888 and reports to handler. On IOException the remaining steps are
            // skipped, so the URL label is not filled in and no page is set.
            httpServer = new HttpServer(this, 8888, handler);
            httpServer.start();
            TextView url = findViewById(R.id.url);
            url.setText(httpServer.getIpPort());
            // The HTML page served to upload clients is loaded from the book_upload.html asset and
            // handed to the already started server.
            String html = Utils.loadAssetTxt(this, "book_upload.html");
            httpServer.setHTML(html);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Lifecycle.onStop(this);

        if (httpServer == null) return;   // 端口被占用时上传服务未能启动
        // setAlive(false) followed by join: the server thread is asked to stop, and the UI thread
        // then blocks until that thread has finished, so nothing is still listening once onStop
        // returns.
        httpServer.setAlive(false);
        try {
            httpServer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the save button. The server is stopped first so that no further uploads
     * can add to the lists while they are being written. The method then writes only the lists
     * flagged in resultCode, returns the flags, and closes the activity.
     */
    public void onSave(View view) {
        if (httpServer != null) {
            httpServer.setAlive(false);
            try {
                httpServer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The boolean results of saveBooks and saveFonts are ignored. A failed write still returns
        // the same resultCode, so the caller reloads from whatever is on disk.
        if ((resultCode & 1) != 0)
            saveBooks();
        if ((resultCode & 2) != 0)
            saveFonts();

        setResult(resultCode);
        this.finish();
    }

    /**
     * Rewrites my_books in the app's external files directory, one book per line as
     * "name,file,chapter,scroll". A name like "Tale" with file "tale.txt" at chapter 3, scroll 120
     * becomes "Tale,tale.txt,3,120". FileWriter truncates the file, so entries removed from the
     * list disappear from it. Returns false, after printing the stack trace, on any IOException.
     */
    private boolean saveBooks() {
        String filename = this.getExternalFilesDir(null) + "/my_books"  ;
        File file = new File(filename);
        try {
            // Makes sure the file exists before it is opened; the result is ignored because an
            // existing file is acceptable.
            file.createNewFile();
            FileWriter fileWriter = new FileWriter(file);

            // 保存书籍
            for (int i = 0; i < books.size(); ++i) {
                BookList.Book book = books.get(i);
                // The comma is the field separator, which is why the rename dialogs replace ASCII
                // commas in names with full-width ones.
                fileWriter.write(String.format("%s,%s,%d,%d\n", book.name, book.file, book.chapter, book.scroll));
            }

            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same scheme as saveBooks, for my_fonts with two fields per line: "name,file".
     */
    private boolean saveFonts(){
        String filename = this.getExternalFilesDir(null) + "/my_fonts"  ;
        File file = new File(filename);
        try {
            file.createNewFile();

            FileWriter fileWriter = new FileWriter(file);

            // 保存字体
            for (int i = 0; i < fonts.size(); ++i) {
                Home.FontItem font = fonts.get(i);
                fileWriter.write(String.format("%s,%s\n", font.name, font.file));
            }


            fileWriter.flush();
            fileWriter.close();
            return true;
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置阅读文本列表
     */
    protected void setBooks() {
        // The icon is scaled by iconSize/width, which is 20/96 of its intrinsic size. The
        // multiplication comes before the integer division, so a 96-pixel icon becomes exactly 20
        // pixels and a 48-pixel icon becomes 10.
        final int width = 96;
        final int height = 96;

        final int iconSize = 20;

        final int items_per_line = 3;
        TableLayout booklayout = this.findViewById(R.id.book_table);
        // Rebuilds the whole table from scratch on every call, so it must be called after any
        // change to books or selectBook.
        booklayout.removeAllViews();

        //------------
        Drawable d = this.getDrawable(R.drawable.book_black);
        d.setBounds(0,0, d.getIntrinsicWidth()* iconSize /width, d.getIntrinsicHeight()* iconSize /height);

        //------------
        Drawable d2 = this.getDrawable(R.drawable.book_blue);
        d2.setBounds(0,0, d2.getIntrinsicWidth()* iconSize /width, d2.getIntrinsicHeight()* iconSize /height);

        // 3dp in pixels, rounded: at density 2.75, 3 × 2.75 + 0.5 = 8.75, which truncates to 8 px.
        int padding = (int)(3.f * density + 0.5f);

        //------------
        for(int i = 0; i < books.size(); i += items_per_line) {
            TextView booktv0 = new TextView(this);
            booktv0.setTextSize(18);
            booktv0.setText(books.get(i).name);
            booktv0.setGravity(Gravity.CENTER_VERTICAL);
            booktv0.setPadding(padding, padding, 0, padding);
            booktv0.setLetterSpacing(-0.04F);
            // The selected book gets the blue icon and blue text; all others get the black icon
            // and black text.
            if (i == selectBook) {
                booktv0.setCompoundDrawables(d2, null, null, null);
                booktv0.setTextColor(0xff0000ff);
            } else {
                booktv0.setCompoundDrawables(d, null, null, null);
                booktv0.setTextColor(0xff000000);
            }
            // Each cell's listener captures its own list index, so a click selects that exact
            // book.
            booktv0.setOnClickListener(new ClickBook(i));

            TextView booktv1 = new TextView(this);
            // A short final row still gets blank TextViews for the missing cells. They have no
            // listener, and they keep the column count the same as the full rows.
            int l1 = i + 1;
            if (l1 < books.size()) {
                booktv1.setTextSize(18);
                booktv1.setText(books.get(l1).name);
                booktv1.setGravity(Gravity.CENTER_VERTICAL);
                booktv1.setPadding(0, padding, 0, padding);
                booktv1.setLetterSpacing(-0.04F);
                if (l1 == selectBook) {
                    booktv1.setCompoundDrawables(d2, null, null, null);
                    booktv1.setTextColor(0xff0000ff);
                } else {
                    booktv1.setCompoundDrawables(d, null, null, null);
                    booktv1.setTextColor(0xff000000);
                }
                booktv1.setOnClickListener(new ClickBook(l1));
            }

            TextView booktv2 = new TextView(this);
            int l2 = i + 2;
            if (l2 < books.size()) {
                booktv2.setTextSize(18);
                booktv2.setText(books.get(l2).name);
                booktv2.setGravity(Gravity.CENTER_VERTICAL);
                booktv2.setPadding(0, padding, padding, padding);
                booktv2.setLetterSpacing(-0.04F);
                if (l2 == selectBook) {
                    booktv2.setCompoundDrawables(d2, null, null, null);
                    booktv2.setTextColor(0xff0000ff);
                } else {
                    booktv2.setCompoundDrawables(d, null, null, null);
                    booktv2.setTextColor(0xff000000);
                }
                booktv2.setOnClickListener(new ClickBook(l2));
            }

            //------------
            TableRow line = new TableRow(this);
            line.addView(booktv0);
            line.addView(booktv1);
            line.addView(booktv2);
            // Shades rows whose starting index is odd (i = 3, 9, 15, …). Because i steps by 3,
            // this is every second row: the second, fourth and so on.
            if ((i % 2) == 1)
                line.setBackgroundColor(0xfff7f7f7);

            booklayout.addView(line);
        }
    }

    /**
     * Rebuilds the four book buttons (move up, move down, rename, delete), separated by three
     * equal-weight spacers. A button that does not apply to the current selection is disabled and
     * gets no listener. The colour state list then greys out both its text and its tinted icon.
     */
    protected void setBookOperators() {
        LinearLayout operator = this.findViewById(R.id.book_operators);
        operator.removeAllViews();

        // Black when enabled, light grey when disabled. It is applied both as the text colour and
        // as the icon tint, so the disabled look follows setEnabled.
        ColorStateList csl1 = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},  //enabled
                        new int[]{-android.R.attr.state_enabled} //disabled
                },
                new int[]{
                        0xff000000  //enabled
                        ,0xffcccccc //disabled
                }
        );

        //前移
        TextView moveup = new TextView(this);
        moveup.setTextSize(18);
        moveup.setText("前移");
        moveup.setGravity(Gravity.CENTER_VERTICAL);

        Drawable du = this.getDrawable(R.drawable.backward2);
        du.setBounds(0,0, du.getIntrinsicWidth()*20/24, du.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(du, csl1);

        moveup.setCompoundDrawables(du, null, null, null);
        moveup.setTextColor(csl1);
        // Move-up needs a book before the selected one. It is disabled on an empty list and on the
        // first book.
        if (books.size() == 0 || selectBook == 0){
            moveup.setEnabled(false);
        }else {
            moveup.setOnClickListener(new ClickMoveBook(0));
        }

        //后移
        TextView movedown = new TextView(this);
        movedown.setTextSize(18);
        movedown.setText("后移");
        movedown.setGravity(Gravity.CENTER_VERTICAL);

        Drawable dm = this.getDrawable(R.drawable.forward);
        dm.setBounds(0,0, dm.getIntrinsicWidth()*20/24, dm.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(dm, csl1);

        movedown.setCompoundDrawables(dm, null, null, null);
        movedown.setTextColor(csl1);
        // Move-down needs a book after the selected one. It is disabled on an empty list and on
        // the last book.
        if (books.size() == 0 || selectBook + 1 == books.size()){
            movedown.setEnabled(false);
        }else {
            movedown.setOnClickListener(new ClickMoveBook(1));
        }

        //重命名
        TextView rename = new TextView(this);
        rename.setTextSize(18);
        rename.setText("重命名");
        rename.setGravity(Gravity.CENTER_VERTICAL);

        Drawable re = this.getDrawable(R.drawable.edit);
        re.setBounds(0,0, re.getIntrinsicWidth()*18/24, re.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(re, csl1);
        rename.setCompoundDrawables(re, null, null, null);
        rename.setTextColor(csl1);
        if (books.size() == 0) {
            rename.setEnabled(false);
        } else {
            rename.setOnClickListener(new ClickEditBook(this));
        }

        //删除
        TextView delete = new TextView(this);
        delete.setTextSize(18);
        delete.setText("删除");
        delete.setGravity(Gravity.CENTER_VERTICAL);
        Drawable dd = this.getDrawable(R.drawable.delete);
        dd.setBounds(0,0, dd.getIntrinsicWidth()*20/24, dd.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(dd, csl1);
        delete.setCompoundDrawables(dd, null, null, null);
        delete.setTextColor(csl1);
        if (books.size() == 0) {
            delete.setEnabled(false);
        } else {
            delete.setOnClickListener(new ClickDeleteBook(this));
        }

        //------------
        LinearLayout.LayoutParams space_param = new LinearLayout.LayoutParams(0, 0);
        space_param.weight = 1;

        View v1 = new View(this);
        v1.setLayoutParams(space_param);

        View v2 = new View(this);
        v2.setLayoutParams(space_param);

        View v3 = new View(this);
        v3.setLayoutParams(space_param);

        //------------
        operator.addView(moveup);
        operator.addView(v1);
        operator.addView(movedown);
        operator.addView(v2);
        operator.addView(rename);
        operator.addView(v3);
        operator.addView(delete);
    }

    /**
     * 设置字体列表
     */
    protected void setFonts() {
        // Two colour state lists are used: black for unselected fonts and blue for the selected
        // one, each turning light grey when disabled.
        ColorStateList csl1 = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},  //enabled
                        new int[]{-android.R.attr.state_enabled} //disabled
                },
                new int[]{
                        0xff000000  //enabled
                        ,0xffcccccc //disabled
                }
        );

        ColorStateList csl2 = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},  //enabled
                        new int[]{-android.R.attr.state_enabled} //disabled
                },
                new int[]{
                        0xff0000ff  //enabled
                        ,0xffcccccc //disabled
                }
        );

        final int width = 96;
        final int height = 96;

        final int iconSize = 20;

        final int items_per_line = 3;
        TableLayout table = this.findViewById(R.id.font_table);
        // Rebuilds the whole font table on every call, laid out three per row exactly as in
        // setBooks.
        table.removeAllViews();

        //------------
        Drawable d = this.getDrawable(R.drawable.ttf_black);
        d.setBounds(0,0, d.getIntrinsicWidth()* iconSize /width, d.getIntrinsicHeight()* iconSize /height);

        //------------
        Drawable d2 = this.getDrawable(R.drawable.ttf_blue);
        d2.setBounds(0,0, d2.getIntrinsicWidth()* iconSize /width, d2.getIntrinsicHeight()* iconSize /height);

        int padding = (int)(3.f * density + 0.5f);

        //------------
        for(int i = 0; i < fonts.size(); i += items_per_line) {
            TextView font1 = new TextView(this);
            font1.setTextSize(18);
            font1.setText(fonts.get(i).name);
            font1.setGravity(Gravity.CENTER_VERTICAL);
            font1.setPadding(padding, padding, 0, padding);
            font1.setLetterSpacing(-0.04F);
            if (i == selectFont) {
                font1.setCompoundDrawables(d2, null, null, null);
                font1.setTextColor(csl2);
            } else {
                font1.setCompoundDrawables(d, null, null, null);
                font1.setTextColor(csl1);
            }
            font1.setOnClickListener(new ClickFont(i));

            TextView font2 = new TextView(this);
            int l1 = i + 1;
            if (l1 < fonts.size()) {
                font2.setTextSize(18);
                font2.setText(fonts.get(l1).name);
                font2.setGravity(Gravity.CENTER_VERTICAL);
                font2.setPadding(0, padding, 0, padding);
                font2.setLetterSpacing(-0.04F);
                if (l1 == selectFont) {
                    font2.setCompoundDrawables(d2, null, null, null);
                    font2.setTextColor(csl2);
                } else {
                    font2.setCompoundDrawables(d, null, null, null);
                    font2.setTextColor(csl1);
                }
                font2.setOnClickListener(new ClickFont(l1));
            }

            TextView font3 = new TextView(this);
            int l2 = i + 2;
            if (l2 < fonts.size()) {
                font3.setTextSize(18);
                font3.setText(fonts.get(l2).name);
                font3.setGravity(Gravity.CENTER_VERTICAL);
                font3.setPadding(0, padding, padding, padding);
                font3.setLetterSpacing(-0.04F);
                if (l2 == selectFont) {
                    font3.setCompoundDrawables(d2, null, null, null);
                    font3.setTextColor(csl2);
                } else {
                    font3.setCompoundDrawables(d, null, null, null);
                    font3.setTextColor(csl1);
                }
                font3.setOnClickListener(new ClickFont(l2));
            }

            //------------
            TableRow line = new TableRow(this);
            line.addView(font1);
            line.addView(font2);
            line.addView(font3);

            if ((i % 2) == 1)
                line.setBackgroundColor(0xfff7f7f7);

            table.addView(line);
        }
    }

    /**
     * 设置字体相关的操作按钮
     */
    protected void setFontOperators() {
        LinearLayout operator = this.findViewById(R.id.font_operators);
        operator.removeAllViews();

        ColorStateList csl1 = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},  //enabled
                        new int[]{-android.R.attr.state_enabled} //disabled
                },
                new int[]{
                        0xff000000  //enabled
                        ,0xffcccccc //disabled
                }
        );

        //前移
        TextView moveup = new TextView(this);
        moveup.setTextSize(18);
        moveup.setText("前移");
        moveup.setGravity(Gravity.CENTER_VERTICAL);

        Drawable du = this.getDrawable(R.drawable.backward2);
        du.setBounds(0,0, du.getIntrinsicWidth()*16/24, du.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(du, csl1);

        moveup.setCompoundDrawables(du, null, null, null);
        moveup.setTextColor(csl1);
        // Moving up is disabled at index 1 as well as at 0, so no font can be swapped into index
        // 0.
        if (fonts.size() == 0 || selectFont <= 1){
            moveup.setEnabled(false);
        }else {
            moveup.setOnClickListener(new ClickMoveFont(0));
        }

        //后移
        TextView movedown = new TextView(this);
        movedown.setTextSize(18);
        movedown.setText("后移");
        movedown.setGravity(Gravity.CENTER_VERTICAL);

        Drawable dm = this.getDrawable(R.drawable.forward);
        dm.setBounds(0,0, dm.getIntrinsicWidth()*16/24, dm.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(dm, csl1);

        movedown.setCompoundDrawables(dm, null, null, null);
        movedown.setTextColor(csl1);
        // Index 0 cannot move down, and the last font cannot move down either. Together with the
        // move-up rule, this keeps the first font fixed.
        if (fonts.size() == 0 || selectFont == 0 || selectFont + 1 == fonts.size()){
            movedown.setEnabled(false);
        }else {
            movedown.setOnClickListener(new ClickMoveFont(1));
        }

        //重命名
        TextView rename = new TextView(this);
        rename.setTextSize(18);
        rename.setText("重命名");
        rename.setGravity(Gravity.CENTER_VERTICAL);

        Drawable re = this.getDrawable(R.drawable.edit);
        re.setBounds(0,0, re.getIntrinsicWidth()*18/24, re.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(re, csl1);
        rename.setCompoundDrawables(re, null, null, null);
        rename.setTextColor(csl1);
        // Rename and delete are unavailable for the first font, as well as on an empty list.
        if (fonts.size() == 0 || selectFont == 0) {
            rename.setEnabled(false);
        } else {
            rename.setOnClickListener(new ClickEditFont(this));
        }

        //删除
        TextView delete = new TextView(this);
        delete.setTextSize(18);
        delete.setText("删除");
        delete.setGravity(Gravity.CENTER_VERTICAL);
        Drawable dd = this.getDrawable(R.drawable.delete);
        dd.setBounds(0,0, dd.getIntrinsicWidth()*20/24, dd.getIntrinsicHeight()*20/24);
        DrawableCompat.setTintList(dd, csl1);
        delete.setCompoundDrawables(dd, null, null, null);
        delete.setTextColor(csl1);
        if (fonts.size() == 0 || selectFont == 0) {
            delete.setEnabled(false);
        } else {
            delete.setOnClickListener(new ClickDeleteFont(this));
        }

        //------------
        LinearLayout.LayoutParams space_param = new LinearLayout.LayoutParams(0, 0);
        space_param.weight = 1;

        View v1 = new View(this);
        v1.setLayoutParams(space_param);

        View v2 = new View(this);
        v2.setLayoutParams(space_param);

        View v3 = new View(this);
        v3.setLayoutParams(space_param);

        //------------
        operator.addView(moveup);
        operator.addView(v1);
        operator.addView(movedown);
        operator.addView(v2);
        operator.addView(rename);
        operator.addView(v3);
        operator.addView(delete);
    }

    /**
     * Selection listener for one font cell. Clicking the already selected font does nothing, which
     * avoids a needless rebuild.
     */
    class ClickFont implements View.OnClickListener {
        private final int index;
        ClickFont(int i) {index = i;}

        @Override
        public void onClick(View view) {
            if (selectFont != index) {
                selectFont = index;
                setFonts();
                setFontOperators();
            }
        }
    }

    /**
     * Selection listener for one book cell; it rebuilds the grid and operator bar only when the
     * selection actually changes.
     */
    class ClickBook implements View.OnClickListener {
        private final int index;
        ClickBook(int i) {index = i;}

        @Override
        public void onClick(View view) {
            if (selectBook != index) {
                selectBook = index;
                setBooks();
                setBookOperators();
            }
        }
    }

    /**
     * 前后移动序列
     */
    class ClickMoveBook implements View.OnClickListener {
        private final int orient;

        ClickMoveBook(int o) {orient = o;}
        @Override
        public void onClick(View view) {
            if (orient == 0 && selectBook > 0 && selectBook < books.size() ||
                orient == 1 && selectBook >= 0 && selectBook + 1 < books.size())
            {
                if (orient == 0) {
                    Collections.swap(books, selectBook - 1, selectBook);
                    selectBook--;
                } else {
                    Collections.swap(books, selectBook, selectBook + 1);
                    selectBook++;
                }
                setBooks();
                setBookOperators();
                resultCode |= 1;
            }
        }
    }

    class ClickMoveFont implements View.OnClickListener {
        private final int orient;

        ClickMoveFont(int o) {orient = o;}
        @Override
        public void onClick(View view) {
            int count = fonts.size();
            // The same move as ClickMoveBook, except that the lower bounds exclude index 0: moving
            // up requires selectFont ≥ 2, and moving down requires selectFont ≥ 1.
            if (orient == 0 && selectFont >= 2 && selectFont < count ||
                orient == 1 && selectFont >= 1 && selectFont + 1 < count)
            {
                if (orient == 0) {
                    Collections.swap(fonts, selectFont - 1, selectFont);
                    selectFont --;
                } else {
                    Collections.swap(fonts, selectFont, selectFont + 1);
                    selectFont ++;
                }
                setFonts();
                setFontOperators();
                resultCode |= 2;
            }
        }
    }

    /**
     * 修改字体相关
     */
    class ClickEditFont implements View.OnClickListener {
        private final Context context;
        ClickEditFont(Context c) {context = c;}

        @Override
        public void onClick(View view) {
            if (selectFont > 0 && selectFont < fonts.size())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                View v = getLayoutInflater().inflate(R.layout.edit_rename_dialog,null);
                builder.setView(v).setCancelable(false);

                AlertDialog dlg = builder.create();

                Window w = dlg.getWindow();
                // The padding and the MATCH_PARENT width make the dialog span nearly the full
                // screen width. The attributes object is changed before show(), which applies it.
                w.getDecorView().setPadding(12, 0, 12, 0);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // show() must come before the findViewById calls below; the custom view's children
                // are looked up through the dialog only after it has been shown.
                dlg.show();
                // The item is captured now, so the OK handler renames this object even if the
                // selection changes while the dialog is open.
                final Home.FontItem item = fonts.get(selectFont);

                EditText rename = dlg.findViewById(R.id.edit_rename);
                rename.setText(item.name);
                Button btn_ok = dlg.findViewById(R.id.button_ok);
                btn_ok.setText("确认");

                dlg.findViewById(R.id.button_cancel).setOnClickListener(view1 -> dlg.dismiss());

                dlg.findViewById(R.id.button_ok).setOnClickListener(view1 -> {
                    String newname = rename.getText().toString();
                    if (newname.length() > 0) {
                        if (!newname.equals(item.name)) {
                            item.name = newname.replace(",", "，");   // 逗号改为全角字符
                            // Only the grid is rebuilt, because renaming changes neither the list
                            // size nor the selection that the operator buttons depend on.
                            setFonts();
                            resultCode |= 2;
                        }
                        dlg.dismiss();
                    }
                });
            }
        }
    }

    /**
     * 删除字体
     */
    class ClickDeleteFont implements View.OnClickListener {
        private final Context context;
        ClickDeleteFont(Context c) {context = c;}

        @Override
        public void onClick(View view) {
            if (selectFont >= 1 && selectFont < fonts.size())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                View v = getLayoutInflater().inflate(R.layout.edit_delete_dialog,null);
                builder.setView(v).setCancelable(false);

                AlertDialog dlg = builder.create();

                Window w = dlg.getWindow();
                w.getDecorView().setPadding(12, 0, 12, 0);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dlg.show();

                TextView message = dlg.findViewById(R.id.message);
                message.setText("删除字体“" + fonts.get(selectFont).name + "”");

                dlg.findViewById(R.id.button_cancel).setOnClickListener(view1 -> dlg.dismiss());

                dlg.findViewById(R.id.button_ok).setOnClickListener(view1 -> {
                    // selectFont is read again when OK is pressed rather than captured when the
                    // dialog opens. The dialog is modal, though, so the selection cannot change in
                    // between.
                    Home.FontItem item = fonts.get(selectFont);
                    Utils.deleteExternal(context, "book/", item.file);

                    fonts.remove(selectFont);
                    // Only deleting the last entry moves the selection back by one. Otherwise the
                    // same index now points at the font that followed the deleted one. With 4
                    // fonts and index 3 selected, the removal leaves 3 fonts and the selection
                    // becomes 2.
                    if(selectFont == fonts.size())
                        selectFont = fonts.size() - 1;

                    setFonts();
                    setFontOperators();
                    resultCode |= 2;

                    dlg.dismiss();
                });
            }
        }
    }

    /**
     * Rename dialog for the selected book, with the same rules as ClickEditFont. Any book may be
     * renamed, including the first, and the change sets resultCode bit 1.
     */
    class ClickEditBook implements View.OnClickListener {
        private final Context context;
        ClickEditBook(Context c) {context = c;}

        @Override
        public void onClick(View view) {
            if (selectBook >= 0 && selectBook < books.size())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                View v = getLayoutInflater().inflate(R.layout.edit_rename_dialog,null);
                builder.setView(v).setCancelable(false);

                AlertDialog dlg = builder.create();

                Window w = dlg.getWindow();
                w.getDecorView().setPadding(12, 0, 12, 0);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dlg.show();
                final BookList.Book book = books.get(selectBook);

                EditText rename = dlg.findViewById(R.id.edit_rename);
                rename.setText(book.name);
                Button btn_ok = dlg.findViewById(R.id.button_ok);
                btn_ok.setText("确认");

                dlg.findViewById(R.id.button_cancel).setOnClickListener(view1 -> dlg.dismiss());

                dlg.findViewById(R.id.button_ok).setOnClickListener(view1 -> {
                    String newname = rename.getText().toString();
                    if (newname.length() > 0) {
                        if (!newname.equals(book.name)) {
                            // A comma in a name would add a field to the line that saveBooks
                            // writes, so it is stored as the full-width character instead: "A,B"
                            // becomes "A，B".
                            book.name = newname.replace(",", "，");   // 逗号改为全角字符
                            setBooks();
                            resultCode |= 1;
                        }
                        dlg.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Confirms and then deletes the selected book. The book's .txt file and its .idx companion
     * under "book/" are removed, then the list entry.
     */
    class ClickDeleteBook implements View.OnClickListener {
        private final Context context;
        ClickDeleteBook(Context c) {context = c;}

        @Override
        public void onClick(View view) {
            if (selectBook >= 0 && selectBook < books.size())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                View v = getLayoutInflater().inflate(R.layout.edit_delete_dialog,null);
                builder.setView(v).setCancelable(false);

                AlertDialog dlg = builder.create();

                Window w = dlg.getWindow();
                w.getDecorView().setPadding(12, 0, 12, 0);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dlg.show();

                TextView message = dlg.findViewById(R.id.message);
                message.setText("删除书籍“" + books.get(selectBook).name + "”");

                dlg.findViewById(R.id.button_cancel).setOnClickListener(view1 -> dlg.dismiss());

                dlg.findViewById(R.id.button_ok).setOnClickListener(view1 -> {
                    BookList.Book book = books.get(selectBook);
                    Utils.deleteExternal(context, "book/", book.file);
                    // The companion file name is derived by text replacement: "tale.txt" gives
                    // "tale.idx".
                    Utils.deleteExternal(context, "book/", book.file.replace(".txt",".idx"));

                    books.remove(selectBook);
                    // Clamps the selection after removing the last entry. When the list becomes
                    // empty, selectBook turns to -1, and setBookOperators then disables every
                    // button because the size is 0.
                    if(selectBook == books.size())
                        selectBook = books.size() - 1;
                    setBooks();
                    setBookOperators();
                    resultCode |= 1;

                    dlg.dismiss();
                });
            }
        }
    }
}
