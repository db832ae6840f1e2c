/*
 * Shows the documents exchanged with one contact and a list of local books and PDF folders that
 * can be sent to that contact. onCreate reads the contact id from the intent, loads that contact's
 * rows from Database and builds both tables. Every network callback is turned into a message for
 * `handler`, which updates a database row, re-reads `documents` and rebuilds the upper table.
 * Sending goes through sendShare, then MESSAGE_DOCUMENT_SEND, optionally an upload via
 * MESSAGE_DOCUMENT_POST, and ends at MESSAGE_DOCUMENT_SUCCESS. Receiving polls every three seconds
 * while the activity is started, and a tapped receive stores the archive under share/ before
 * MESSAGE_DOCUMENT_SAVED unpacks it into the library; resultCode reports to the caller whether
 * anything was added.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareDocumentActivity extends Activity {

    /**
     * Pairs a display name with a kind tag: getShares uses "TXT" for books and "DIR" for PDF
     * folders, and the tag also picks the icon and is sent with the share.
     */
    protected static class Share {
        public String name;
        public String suffix;
        public Share(String name, String suffix){
            this.name = name;
            this.suffix = suffix;
        }
    }

    /**
     * Contact id from the "ydsg_id" extra, or 0 when the extra is missing; it selects which
     * database rows are read and written and is the target passed to sendShare.
     */
    private int friend;
    private Database database;
    /**
     * Set by the getResources override and used to turn dp padding values into whole pixels.
     */
    private float density;
    private Typeface monospace;
    /**
     * Cached rows for `friend`. It is re-read after every database write so that loadSendRecv and
     * both findDocument overloads see the current states.
     */
    private ArrayList<Database.Document> documents;
    /**
     * True between onStart and onStop; the refresh handler only reschedules itself while this
     * holds.
     */
    private boolean alive;
    /**
     * `blue` tints light gray when its view is disabled; `black` lists only the enabled state.
     */
    private ColorStateList blue, black;
    /**
     * Last known connectivity. The receiver rebuilds the table only when this flips, because
     * state-0 rows show different text online and offline.
     */
    private boolean network;
    /**
     * Starts at 0 and becomes 1 when saveDocument adds a new book or folder; onFinish hands it to
     * setResult.
     */
    private int resultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called for its side effect: the override rewrites the display metrics and stores
        // `density`, which both table builders need for padding.
        getResources();

        setContentView(R.layout.share_document_activity);

        // 设置状态栏和导航栏样式
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0xFFEEEEEE);
        window.setNavigationBarColor(0xFFEEEEEE);
        View decor = getWindow().getDecorView();
        // A light status bar gives dark icons on the light gray bar, and sticky immersive mode
        // keeps the navigation bar hidden, showing it only briefly after a swipe.
        int flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decor.setSystemUiVisibility(flag);

        Intent intent = getIntent();
        friend = intent.getIntExtra("ydsg_id", 0);
        String friendName = intent.getStringExtra("ydsg_name");

        monospace = Typeface.create("monospace", Typeface.NORMAL);

        TextView title = findViewById(R.id.title);
        // Without a name extra, the numeric contact id is shown as the title.
        if (friendName != null && friendName.length() > 0) {
            title.setText(friendName);
        } else {
            title.setText(String.valueOf(friend));
        }

        database = Database.getInstance(this);
        documents = database.readDocuments(friend);

        // The negated attribute matches the disabled state, so enabled views get 0xFF0066CC and
        // disabled ones get light gray.
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-(android.R.attr.state_enabled)}};
        int[] colors = new int[] {0xFF0066CC, Color.LTGRAY};
        blue = new ColorStateList(states, colors);

        states = new int[][]{new int[]{android.R.attr.state_enabled}};
        colors = new int[] {Color.BLACK};
        black = new ColorStateList(states, colors);

        // Initial value that networkReceiver compares against.
        network = Utils.isNetworkAvailable(ShareDocumentActivity.this);

        resultCode = 0;

        loadSendRecv();
        loadDocuments();

        // Both actions can fire for the same change; the comparison in onReceive keeps a repeat
        // from rebuilding the table.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Rounds xdpi to the nearest multiple of 40 and derives density from it. For example, xdpi
        // 441 gives 441/40 + 0.5 = 11.525, which truncates to 11, so densityDpi is 440 and density
        // is 2.75. The metrics object returned by the Resources is changed in place, and repeat
        // calls give the same values.
        displayMetrics.densityDpi = (int)((displayMetrics.xdpi / 40) + 0.5) * 40;
        displayMetrics.density = displayMetrics.densityDpi / 160.0f;
        displayMetrics.scaledDensity = displayMetrics.densityDpi / 160.0f;
        density = displayMetrics.density;
        return resources;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Lifecycle.onStart(this);

        alive = true;

        // Starts the 3-second polling chain for incoming shares. A refresh still pending from
        // before a quick return is dropped, so only one chain runs.
        handler.removeMessages(MESSAGE_SHARES_REFRESH);
        handler.sendEmptyMessage(MESSAGE_SHARES_REFRESH);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Lifecycle.onStop(this);

        // A refresh message already queued still runs once, but with alive false it does not queue
        // the next one, so polling stops within one tick.
        alive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Registered in onCreate.
        unregisterReceiver(networkReceiver);
    }

    /**
     * Receivers registered without a handler are called on the main thread, so `network` and the
     * table are touched from the same thread as the handler.
     */
    protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean value = Utils.isNetworkAvailable(context);
            if (network != value) {
                network = value;
                loadSendRecv();
            }
        }
    };

    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result of "ok" marks the row state 1 directly. A result starting with "doc"
            // carries a server document id after the prefix: "doc1234" posts "1234" to
            // MESSAGE_DOCUMENT_POST for the file upload. A null result or any other text leaves
            // the row in state 0.
            if (msg.what == MESSAGE_DOCUMENT_SEND) {
                String result = (String)msg.obj;
                int id = msg.arg1;
                if (result != null) {
                    if (result.equals("ok")) {
                        database.updateDocument(id, 1);

                        documents = database.readDocuments(friend);
                        loadSendRecv();
                    } else if (result.startsWith("doc")) {
                        Message msg2 = new Message();
                        msg2.what = MESSAGE_DOCUMENT_POST;
                        msg2.arg1 = id;
                        msg2.obj = result.substring(3);
                        // This is the handler's own sendMessage, since the code runs inside the
                        // Handler subclass.
                        sendMessage(msg2);
                    }
                }
            } else if (msg.what == MESSAGE_DOCUMENT_POST) {
                int id = msg.arg1;
                try {
                    // A non-numeric id, any exception during the upload call, or an upload the
                    // server does not take is silently dropped, and the row stays in state 0.
                    long docId = Long.parseLong((String)msg.obj);
                    // Builds the path share/<docName>_<docSuffix> for the row, or returns null if
                    // the row is no longer in `documents`.
                    String fileName = getFileName(id);
                    // The callback only posts a message, so the state change and table rebuild
                    // happen in handleMessage rather than in the callback.
                    RequestAPIs.sendDocument(ShareDocumentActivity.this, docId, fileName, (state, result) -> {
                        if (state == RequestAPIs.Callback.State.OK) {
                            Message msg3 = new Message();
                            msg3.what = MESSAGE_DOCUMENT_SUCCESS;
                            msg3.arg1 = id;
                            msg3.obj = result;
                            sendMessage(msg3);
                        }
                    });
                } catch (Exception e) {}
            } else if (msg.what == MESSAGE_DOCUMENT_SUCCESS) {
                // The upload finished, so the row moves to state 1, as in the "ok" case.
                database.updateDocument(msg.arg1, 1);

                documents = database.readDocuments(friend);
                loadSendRecv();
            } else if (msg.what == MESSAGE_SHARES_REFRESH) {
                // A failed poll is ignored and the next tick tries again. The next tick is
                // scheduled right away, not after the reply, so requests can overlap if one takes
                // longer than three seconds.
                RequestAPIs.receiveShares(ShareDocumentActivity.this, (state, result) -> {
                    if (state == RequestAPIs.Callback.State.OK) {
                        Message msg2 = new Message();
                        msg2.what = MESSAGE_SHARES_RESULT;
                        msg2.obj = result;
                        handler.sendMessage(msg2);
                    }
                });
                if (alive) {
                    handler.sendEmptyMessageDelayed(MESSAGE_SHARES_REFRESH, 3000);
                }
            } else if (msg.what == MESSAGE_SHARES_RESULT) {
                // The table is rebuilt only when writeDocuments returns true.
                if (database.writeDocuments((String)msg.obj)) {
                    documents = database.readDocuments(friend);
                    loadSendRecv();
                }
            } else if (msg.what == MESSAGE_DOCUMENT_SAVED) {
                // The id is looked up again in the fresh `documents`, so a row that has
                // disappeared is skipped. The row is set to state 3 whatever saveDocument returns.
                int id = msg.arg1;
                Database.Document document = findDocument(id);
                if (document != null) {
                    saveDocument(document.docName, document.docSuffix);

                    database.updateDocument(id, 3);

                    documents = database.readDocuments(friend);
                    loadSendRecv();
                }
            }
        }
    };

    /**
     * Rebuilds the upper table from `documents`, one row per document: user icon, name with book
     * or document icon, kind tag, two-line timestamp and status. Padding example: at density 2.75,
     * pad8 is (int)(22 + 0.5) = 22 pixels.
     */
    protected void loadSendRecv() {
        TableLayout table = findViewById(R.id.table_layout);
        table.removeAllViews();

        int pad2 = (int)(density * 2 + 0.5);
        int pad8 = (int)(density * 8 + 0.5);
        int pad12 = (int)(density * 12 + 0.5);
        int pad22 = (int)(density * 22 + 0.5);

        for (int n = 0; n < documents.size(); n++) {
            TableRow row = new TableRow(this);
            row.setPadding(pad8, pad8, pad12, pad8);
            Drawable background = getDrawable(R.drawable.share_message_textview_pad);
            background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
            row.setBackground(background);
            Database.Document document = documents.get(n);
            String time = document.tm.substring(5, 16);
            int state = document.state;

            TextView user = new TextView(this);
            // mutate gives this row its own drawable state, so tinting it does not recolor other
            // drawables loaded from the same resource.
            Drawable imgUser = getDrawable(R.drawable.share_user).mutate();
            // States 0 and 1 are drawn in blue; every other state is drawn in black.
            if (state < 2) {
                imgUser.setTintList(blue);
                user.setTextColor(0xFF0066CC);
            } else {
                imgUser.setTintList(black);
                user.setTextColor(Color.BLACK);
            }
            imgUser.setBounds(0, 0, imgUser.getIntrinsicWidth(), imgUser.getIntrinsicHeight());
            user.setCompoundDrawables(imgUser, null, null, null);
            user.setTextSize(18);
            user.setPadding(0, pad2, pad2, pad2);
            row.addView(user);

            TextView name = new TextView(this);
            name.setTextSize(18);
            name.setTextColor(Color.BLACK);
            name.setText(document.docName);
            Drawable imgFile;
            if (document.docSuffix.equals("TXT")) {
                imgFile = getDrawable(R.drawable.share_book);
            } else {
                imgFile = getDrawable(R.drawable.share_document);
            }
            imgFile.setBounds(0, 0, imgFile.getIntrinsicWidth(), imgFile.getIntrinsicHeight());
            name.setCompoundDrawables(imgFile, null, null, null);
            row.addView(name);

            TextView suffix = new TextView(this);
            suffix.setTextSize(18);
            suffix.setTextColor(Color.BLACK);
            suffix.setText(document.docSuffix);
            row.addView(suffix);

            TextView date = new TextView(this);
            date.setTextSize(8);
            date.setSingleLine(false);
            date.setTextColor(Color.GRAY);
            date.setText(time.replace(' ', '\n'));
            date.setTypeface(monospace, Typeface.BOLD);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            row.addView(date, params);

            TextView status = new TextView(this);
            String text;
            int color;
            // State 0 shows connectivity-dependent text, state 1 fixed blue text, and state 2 red
            // text with a receive button. Any other state, such as 3 set after a save, shows black
            // text.
            if (state == 0) {
                text = network ? "\u53d1\u9001\u4e2d" : "\u65e0\u7f51\u7edc";
                color = 0xFF0066CC;
            } else if (state == 1) {
                text = "\u5df2\u53d1\u9001";
                color = 0xFF0066CC;
            } else if (state == 2) {
                text = "\u63a5\u6536";
                color = Color.RED;
                Drawable down = getDrawable(R.drawable.share_document_recv);
                // Shrinks the icon to 21/24 of its width and 22/24 of its height; a 48-pixel icon
                // becomes 42 by 44.
                down.setBounds(0, 0, down.getIntrinsicWidth() * 21 / 24, down.getIntrinsicHeight() * 22 / 24);
                status.setCompoundDrawables(down, null, null, null);
                status.setOnClickListener(view -> {
                    TextView component = (TextView) view;
                    // Disabling the view and changing its text blocks a second tap while the
                    // download is running.
                    component.setEnabled(false);
                    component.setCompoundDrawables(null, null, null, null);
                    component.setText("\u63a5\u6536\u4e2d");
                    RequestAPIs.receiveDocument(ShareDocumentActivity.this, document.docId, (state1, result) -> {
                        if (state1 == RequestAPIs.Callback.State.OK) {
                            if (result != null && result.length() > 0) {
                                // Same share/<docName>_<docSuffix> path that getFileName and
                                // saveDocument build.
                                String filename = ShareDocumentActivity.this.getExternalFilesDir(null) + "/share/" + document.docName + "_" + document.docSuffix;
                                // Rejects names that resolve outside share/. For example, docName
                                // "../x" resolves to <ext>/x_TXT, which does not start with
                                // <ext>/share/, so nothing is written.
                                if (isInsideFolder(ShareDocumentActivity.this.getExternalFilesDir(null) + "/share", filename)) {
                                    // Creates share/ the first time a document is received.
                                    new File(filename).getParentFile().mkdirs();
                                    if (ShareFiles.saveFileFromBase64(filename, result)) {
                                        Message msg = new Message();
                                        msg.what = MESSAGE_DOCUMENT_SAVED;
                                        msg.arg1 = document.id;
                                        handler.sendMessage(msg);
                                        return;
                                    }
                                }
                            }
                        }
                        // Nothing was saved: the button is offered again so the user can retry.
                        component.post(() -> {
                            // View.post runs the restore on the UI thread, whatever thread the
                            // callback arrived on.
                            component.setEnabled(true);
                            component.setCompoundDrawables(down, null, null, null);
                            component.setText("\u63a5\u6536");
                        });
                    });
                });
            } else {
                text = "\u5df2\u63a5\u6536";
                color = Color.BLACK;
            }
            status.setTextSize(18);
            status.setTextColor(color);
            status.setText(text);
            status.setPadding(0, 0, pad22, 0);
            TableRow.LayoutParams statusParams = new TableRow.LayoutParams();
            statusParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            row.addView(status, statusParams);
            table.addView(row);
        }
    }

    /**
     * Lists books whose <name>.txt exists under book/, then folders with suffix <= 0 whose
     * directory exists under pdf/, with books first. Null entries and entries without files on
     * disk are skipped.
     */
    protected List<Share> getShares(){
        ArrayList<Share> shares = new ArrayList<>();

        BookList booklist = BookList.getInstance();
        int n = booklist.size();
        for (int i=0; i<n; i++) {
            BookList.Book book = booklist.get(i);
            if (book != null) {
                String filename = getExternalFilesDir(null) + "/book/" + book.name + ".txt";
                File file = new File(filename);
                if (file.exists()) {
                    shares.add(new Share(book.name,"TXT"));
                }
            }
        }

        FolderList folders = FolderList.getInstance();
        n = folders.size();
        for (int i=0; i<n; i++) {
            FolderList.Folder folder = folders.get(i);
            if (folder != null && folder.suffix<=0) {
                String filename = getExternalFilesDir(null) + "/pdf/" + folder.name;
                File file = new File(filename);
                if (file.exists()) {
                    shares.add(new Share(folder.name, "DIR"));
                }
            }
        }

        return shares;
    }

    /**
     * Builds the lower table of shareable items, shading every second row (indexes 1, 3, ...). An
     * item's send button starts disabled when `documents` already holds a row with the same name
     * and kind tag. This table is built only in onCreate; a click disables its own button instead
     * of rebuilding the table.
     */
    protected void loadDocuments() {
        TableLayout table = findViewById(R.id.table_layout_send);
        table.removeAllViews();

        int pad10 = (int)(density * 10 + 0.5);
        int pad12 = (int)(density * 12 + 0.5);

        int row_count = 0;
        List<Share> shares = getShares();
        for (int n=0; n<shares.size(); n++) {
            String name = shares.get(n).name;
            String suffix = shares.get(n).suffix;

            TableRow row = new TableRow(this);
            if (row_count % 2 == 1) {
                row.setBackgroundColor(0xFFE7EFF7);
            }
            row_count++;

            TextView text = new TextView(this);
            text.setTextSize(18);
            text.setTextColor(Color.BLACK);
            text.setText(name);
            Drawable img;
            if (suffix.equals("TXT")) {
                img = getDrawable(R.drawable.share_book);
            } else {
                img = getDrawable(R.drawable.share_document);
            }
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
            text.setCompoundDrawables(img, null, null, null);
            text.setPadding(pad10, pad12, pad12, pad12);
            row.addView(text);

            TextView suffixView = new TextView(this);
            suffixView.setTextSize(18);
            suffixView.setTextColor(Color.BLACK);
            suffixView.setText(suffix);
            suffixView.setPadding(pad12, pad12, pad12, pad12);
            row.addView(suffixView);

            TextView sendView = new TextView(this);
            sendView.setTextSize(18);
            sendView.setTextColor(0xFF0066CC);
            sendView.setText("\u53d1\u9001");
            Drawable sendIcon = getDrawable(R.drawable.share_document_send);
            sendIcon.setBounds(0, 0, sendIcon.getIntrinsicWidth() * 21 / 24, sendIcon.getIntrinsicHeight() * 22 / 24);
            sendIcon.setTintList(blue);
            sendView.setCompoundDrawables(sendIcon, null, null, null);
            sendView.setPadding(pad12, pad12, pad12, pad12);
            if (findDocument(name, suffix) > 0) {
                sendView.setTextColor(Color.LTGRAY);
                sendView.setEnabled(false);
            } else {
                sendView.setOnClickListener(view -> {
                    TextView component = (TextView) view;
                    component.setEnabled(false);
                    component.setTextColor(Color.LTGRAY);
                    // Writes a state-0 row with docId 0 and re-reads `documents`, so that
                    // findDocument can return the new row's id. That id travels in every later
                    // message for this send.
                    database.writeDocument(friend, 0L, name, suffix, 0, null);

                    documents = database.readDocuments(friend);

                    int id = findDocument(name, suffix);
                    // Shows the new row at once, before the server replies.
                    loadSendRecv();

                    RequestAPIs.sendShare(ShareDocumentActivity.this, friend, name, suffix, (state, result) -> {
                        Message msg = new Message();
                        msg.what = MESSAGE_DOCUMENT_SEND;
                        msg.arg1 = id;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    });
                });
            }
            row.addView(sendView);

            table.addView(row);
        }
    }

    /**
     * Returns the id of the first row whose name and kind tag both match, or 0 when none does;
     * callers treat a value above 0 as found.
     */
    protected int findDocument(String name, String suffix) {
        for (int i=0; i<documents.size(); i++){
            Database.Document document = documents.get(i);
            if (document.docName.equals(name) && document.docSuffix.equals(suffix)) {
                return document.id;
            }
        }
        return 0;
    }

    /**
     * Returns null when no cached row has this id.
     */
    protected Database.Document findDocument(int id) {
        for (int i=0; i<documents.size(); i++){
            Database.Document document = documents.get(i);
            if (document.id == id){
                return document;
            }
        }
        return null;
    }

    protected String getFileName(int id) {
        Database.Document document = findDocument(id);
        if (document == null) {
            return null;
        }
        return getExternalFilesDir(null) + "/share/" + document.docName + "_" + document.docSuffix;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
     * as /a/share2/x from passing as inside /a/share. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lists the archive's entries with SHARE_PASSWD and extracts only when the content matches the
     * kind tag. Returns true only when a new book or folder entry is added, and then sets
     * resultCode to 1. If the name is already listed, the files are still extracted but false is
     * returned.
     */
    protected boolean saveDocument(String name, String suffix) {
        String filename = getExternalFilesDir(null) + "/share/" + name + "_" + suffix;
        if (!isInsideFolder(getExternalFilesDir(null) + "/share", filename)) {
            return false;
        }
        File infile = new File(filename);
        if (!infile.exists()) {
            return false;
        }

        List<String> files = ShareFiles.unzipFileNames(filename, SHARE_PASSWD);
        if (suffix.equals("TXT")) {
            // A book archive holds <name>.txt, and <name>.idx once the sender had opened the book.
            if (files.size() == (files.contains(name+".idx") ? 2 : 1) && files.contains(name+".txt")) {
                String dirname = getExternalFilesDir(null) + "/book/";
                File outdir = new File(dirname);
                if (!outdir.exists()) {
                    outdir.mkdirs();
                }
                // The extraction result is not checked; the book is listed even if unzipFiles
                // returned false.
                ShareFiles.unzipFiles(filename, SHARE_PASSWD, dirname);

                BookList booklist = BookList.getInstance();
                boolean exists = false;
                for (int n=0; !exists && n<booklist.size(); n++) {
                    BookList.Book book = booklist.get(n);
                    if (book != null && book.name.equals(name)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    booklist.addBook(name, name + ".txt");
                    booklist.saveBooks(this);
                    resultCode = 1;
                    return true;
                }
            }
        } else if (suffix.equals("DIR")){
            // A folder archive must hold <name>.idx. It is extracted into pdf/<name>/, and the
            // index is then moved beside the folder as pdf/<name>.idx.
            if (files.size() > 0 && files.contains(name+".idx")) {
                String dirname = getExternalFilesDir(null) + "/pdf/" + name;
                // Blocks names that would extract outside pdf/, by the same canonical-path check.
                if (!isInsideFolder(getExternalFilesDir(null) + "/pdf", dirname)) {
                    return false;
                }
                File outdir = new File(dirname);
                if (!outdir.exists()) {
                    outdir.mkdirs();
                }
                ShareFiles.unzipFiles(filename, SHARE_PASSWD, dirname);

                File indexFile = new File(dirname + "/" + name + ".idx");
                // If the index is missing or the rename fails, the extracted files stay but the
                // folder list is not updated and false is returned.
                if (indexFile.exists() && indexFile.renameTo(new File(dirname + ".idx"))) {
                    FolderList folders = FolderList.getInstance();
                    boolean exists = false;
                    for (int n=0; !exists && n<folders.size(); n++) {
                        FolderList.Folder folder = folders.get(n);
                        if (folder != null && folder.name.equals(name)) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        // Suffix 0 passes the suffix <= 0 filter in getShares, so a received
                        // folder can be shared on.
                        folders.add(name, 0);
                        folders.saveFolders(this);
                        resultCode = 1;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void onFinish(View v) {
        // 0 unless saveDocument added a book or folder during this visit.
        setResult(resultCode);
        finish();
    }

    // password of the shared zip files
    static final String SHARE_PASSWD = "YOUR_SHARE_PASSWORD";

    /**
     * Message codes for `handler`; the values only need to be distinct from each other.
     */
    protected static final int MESSAGE_DOCUMENT_SEND = 0x100;     // send document
    protected static final int MESSAGE_DOCUMENT_POST = 0x101;     // post document file
    protected static final int MESSAGE_DOCUMENT_SUCCESS = 0x102;  // document sent
    protected static final int MESSAGE_SHARES_REFRESH = 0x103;    // refresh shares
    protected static final int MESSAGE_SHARES_RESULT = 0x104;     // shares received
    protected static final int MESSAGE_DOCUMENT_SAVED = 0x105;    // save document
}
