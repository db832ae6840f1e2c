/*
 * Shows a friends table built from Database, with one row per friend and a final add-friend row,
 * each offering message and document screens. onStart draws the table from stored data, asks the
 * server for a friend update, and starts two polling loops on handler: messages at once and
 * documents after 1.5 s. Each loop posts itself again every 3 s while alive is true. Request
 * callbacks only wrap the reply in a Message for handler, which writes it to the database and
 * redraws through loadFriends. getResources is overridden to round the display density, and
 * onFinish returns result to the caller.
 */
package com.quanovia.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class ShareActivity extends Activity {

    /**
     * Black when enabled and light gray when disabled; getTextView uses it for both text color and
     * icon tint, so setEnabled(false) greys both.
     */
    private ColorStateList colorStateList;
    private Typeface monospace;
    /**
     * Rounded density factor written by every getResources call and used to turn dp sizes into
     * pixels; it stays 0 until getResources first runs.
     */
    private float density;
    private int dialogWidth;
    /**
     * Set in onStart and cleared in onStop; the two poll branches in handler post their next run
     * only while it is true.
     */
    private boolean alive;

    /**
     * Request codes for startActivityForResult; onActivityResult checks only REQUEST_DOCUMENT.
     */
    private final int REQUEST_PROFILE  = 0;
    private final int REQUEST_MESSAGE  = 1;
    private final int REQUEST_DOCUMENT = 2;
    private final int REQUEST_FRIENDS  = 3;

    private Database database;

    /**
     * Code that onFinish passes to setResult; it starts at 0 and becomes 1 after a document screen
     * returns 1, then stays 1.
     */
    private int result = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置默认字体
        Utils.setDefaultTypeface(this);
        // 设置默认DPI
        getResources();

        // By this point the getResources call above has rounded the metrics and filled density,
        // which iconSize below depends on.
        setContentView(R.layout.share_activity);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the two bar colors to apply; the
        // light-status-bar flag gives dark icons on the light gray bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xffeeeeee);
        getWindow().setNavigationBarColor(0xffeeeeee);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
  
        // The first matching state set wins, so enabled views get black and all others light gray.
        colorStateList = new ColorStateList(
                new int[][] { new int []{ android.R.attr.state_enabled }, new int[]{ -android.R.attr.state_enabled } },
                new int[] { Color.BLACK, Color.LTGRAY }
                );

        monospace = Typeface.create("monospace", Typeface.NORMAL);

        database = Database.getInstance(this);
        
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. density 2.0 gives
        // (int)(48.5) = 48 px for the icon on the right end of share_weixin.
        int iconSize = (int)(24 * density + 0.5);
        Drawable drawable = getDrawable(R.drawable.icon64_wx_logo);
        drawable.setBounds(0, 0, iconSize, iconSize);
        ((TextView)findViewById(R.id.share_weixin)).setCompoundDrawables(null, null, drawable, null);

        // 440 dp in pixels under the rounded density; onCopyUrl pads the dialog so that it keeps
        // about this width.
        dialogWidth = (int)(440 * getResources().getDisplayMetrics().density);
    }
    
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // This is the shared DisplayMetrics object, changed in place on every call; repeated calls
        // give the same values because they derive only from xdpi.
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        
        // 设置DPI
        displayMetrics.densityDpi = (((int)(displayMetrics.xdpi / 40.0f + 0.5)) * 40);
        // Example: xdpi 401 gives (int)(10.025 + 0.5) = 10, so densityDpi 400 and density 2.5;
        // scaledDensity gets the same value, so sp text follows density alone.
        displayMetrics.scaledDensity = displayMetrics.density = (float)displayMetrics.densityDpi / 160.0f;
        // Cached for the dp-to-pixel conversions in onCreate and getTextView.
        density = displayMetrics.density;
        
        return resources;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Lifecycle.onStart(this);

        // Drawing from stored data first keeps the table filled while the friend request is still
        // running.
        loadFriends();

        // The callback posts the reply whatever its state, even null; the handler branch drops
        // payloads that are null, shorter than 12 characters or lack "|".
        RequestAPIs.updateFriends(this, (state, message) -> {
            Message messageReceive = new Message();
            messageReceive.what = MESSAGE_UPDATE_FRIENDS;
            messageReceive.obj  = message;
            handler.sendMessage(messageReceive);
        });

        // Set before the first polls are posted, so each of them sees alive and schedules its next
        // run.
        alive = true;
        // Polls still pending from before a quick return are dropped, so only one loop of each runs.
        handler.removeMessages(MESSAGE_RECEIVE_MESSAGES);
        handler.removeMessages(MESSAGE_RECEIVE_DOCUMENTS);
        handler.sendEmptyMessage(MESSAGE_RECEIVE_MESSAGES);
        handler.sendEmptyMessageDelayed(MESSAGE_RECEIVE_DOCUMENTS, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Lifecycle.onStop(this);

        // Queued polls are not removed here: each still sends one more request when it runs, then
        // does not reschedule.
        alive = false;
    }

    /**
     * Handler message codes: the RECEIVE codes start a request, the POST codes carry its reply
     * back.
     */
    private final int MESSAGE_UPDATE_FRIENDS = 0x100;
    private final int MESSAGE_RECEIVE_MESSAGES = 0x101;
    private final int MESSAGE_POST_RECEIVED_MESSAGES = 0x102;
    private final int MESSAGE_RECEIVE_DOCUMENTS = 0x103;
    private final int MESSAGE_POST_RECEIVED_DOCUMENTS = 0x104;

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, so its
     * branches and loadFriends run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == MESSAGE_UPDATE_FRIENDS) {
                String message = (String)msg.obj;
                // The payload holds two sections split by "|", each a comma list of "id:flag"
                // pairs; split with limit -1 keeps empty sections, so with "|" present lines[1]
                // always exists.
                if(message != null && message.length() >= 12 && message.contains("|")) {
                    String[] lines = message.split("\\|", -1);
                    // A section shorter than 11 characters is skipped whole, e.g. "123:1" is
                    // ignored.
                    if(lines[0].length() >= 11) {
                        String[] sentences = lines[0].split(",");
                        for(String sentence : sentences) {
                            String[] pairs = sentence.split(":");
                            // Pairs that are not exactly two fields, or whose fields do not parse
                            // as int, are skipped and the rest of the list is still handled.
                            if(pairs.length == 2) {
                                int id, accepted;
                                try {
                                    id = Integer.parseInt(pairs[0]);
                                    accepted = Integer.parseInt(pairs[1]);

                                    // In the first section flag 0 is stored as 0 and any other
                                    // flag as 2.
                                    database.writeFriend(id, accepted == 0 ? 0 : 2);
                                } catch(NumberFormatException e) {
                                }
                            }
                        }
                    }
                    if(lines[1].length() >= 11) {
                        String[] sentences = lines[1].split(",");
                        for(String sentence : sentences) {
                            String[] pairs = sentence.split(":");
                            if(pairs.length == 2) {
                                int id, accepted;
                                try {
                                    id = Integer.parseInt(pairs[0]);
                                    accepted = Integer.parseInt(pairs[1]);

                                    // In the second section flag 0 is stored as 1 and any other
                                    // flag as 2.
                                    database.writeFriend(id, accepted == 0 ? 1 : 2);
                                } catch(NumberFormatException e) {
                                }
                            }
                        }
                    }
                    // Only a payload that passed the guard redraws; otherwise the table is left as
                    // it was.
                    loadFriends();
                }
            }
            else if(msg.what == MESSAGE_RECEIVE_MESSAGES) {
                // Only OK replies are posted; a failed request is simply retried on the next tick.
                RequestAPIs.receiveMessages(ShareActivity.this, (state, message) -> {
                    if(state == RequestAPIs.Callback.State.OK) {
                        Message messageReceive = new Message();
                        messageReceive.what = MESSAGE_POST_RECEIVED_MESSAGES;
                        messageReceive.obj  = message;
                        handler.sendMessage(messageReceive);
                    }
                });
                // The next poll is timed from when this request is sent, not from its reply, so a
                // slow reply can overlap the next request.
                if(alive) {
                    handler.sendEmptyMessageDelayed(MESSAGE_RECEIVE_MESSAGES, 3000);
                }
            }
            else if(msg.what == MESSAGE_POST_RECEIVED_MESSAGES) {
                // The table is redrawn only when writeMessages returns true.
                if(database.writeMessages((String)msg.obj)) {
                    loadFriends();
                }
            }
            else if(msg.what == MESSAGE_RECEIVE_DOCUMENTS) {
                // Same cycle as the message poll, for shared documents.
                RequestAPIs.receiveShares(ShareActivity.this, (state, message) -> {
                    if(state == RequestAPIs.Callback.State.OK) {
                        Message messageReceive = new Message();
                        messageReceive.what = MESSAGE_POST_RECEIVED_DOCUMENTS;
                        messageReceive.obj  = message;
                        handler.sendMessage(messageReceive);
                    }
                });
                if(alive) {
                    handler.sendEmptyMessageDelayed(MESSAGE_RECEIVE_DOCUMENTS, 3000);
                }
            }
            else if(msg.what == MESSAGE_POST_RECEIVED_DOCUMENTS) {
                // Redraws only when writeDocuments returns true.
                if(database.writeDocuments((String)msg.obj)) {
                    loadFriends();
                }
            }
        }
    };

    public void onCopyUrl(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.copy_url_to_weixin_dialog, null);
        builder.setView(dialogView).setCancelable(false);
        AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        int screenWidth = getWindow().getDecorView().getWidth();
        // Example: decor width 1080 and dialogWidth 880 give margin 200, 100 px on each side; a
        // screen narrower than dialogWidth + 12 still gets 12, so 6 px per side.
        int margin = Math.max(12, screenWidth - dialogWidth);
        window.getDecorView().setPadding(margin/2, 0, margin/2, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Both are set before show() so the window opens at this size.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The findViewById lookups below come after show(), once the dialog's content view is in
        // place.
        alertDialog.show();

        ((TextView)alertDialog.findViewById(R.id.title))
                .setText("粘贴“阅读时光”微下载链接给微信朋友");
        String url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.quanovia.book";
        ((TextView)alertDialog.findViewById(R.id.url)).setText(url);

        alertDialog.findViewById(R.id.button_cancel).setOnClickListener((v) -> {
            alertDialog.dismiss();
        });
        alertDialog.findViewById(R.id.button_ok).setOnClickListener((v) -> {
            alertDialog.dismiss();
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("url", url);
            clipboardManager.setPrimaryClip(clipData);

            try {
                Uri uri = Uri.parse("weixin://");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } catch(Exception e) {
            }
        });
    }

    /**
     * Rebuilds the whole table on each call: clears all rows, reads the friend list again and
     * queries new-message and new-document flags per friend.
     */
    protected void loadFriends() {
        ((TextView)findViewById(R.id.title)).setText("朋友");
        final TableLayout tableLayout = findViewById(R.id.table_layout);
        tableLayout.removeAllViews();
        final List<Database.Friend> friends = database.readFriends(true);
        int size = friends.size();

        // Runs size + 1 times; the extra last pass draws the add-friend row, so an empty list
        // still yields one row.
        for(int n = 0; n < size + 1; n ++) {
            TableRow tableRow = new TableRow(this);
            int userIcon = R.drawable.share_user;
            int documentIcon = R.drawable.share_document;
            int messageIcon = R.drawable.share_message;

            if(n < size) {
                // id and name are fresh locals each pass, so every row's listeners open the
                // screens for that row's friend.
                int id    = friends.get(n).ydsgId;
                String name = friends.get(n).ydsgName;
                TextView textView = getTextView(userIcon, String.valueOf(id), true, false);
                // The ID column uses monospace with zero letter spacing, overriding the -0.05 that
                // getTextView sets.
                textView.setTypeface(monospace);
                textView.setLetterSpacing(0f);
                tableRow.addView(textView);
                tableRow.addView(getTextView(0, name, true, false));
                // A new-item icon is passed with newItem true, so getTextView leaves that drawable
                // untinted.
                boolean newMessage = database.hasNewMessages(id);
                if(newMessage) {
                    messageIcon = R.drawable.share_message_new;
                }
                TextView textViewMessage = getTextView(messageIcon, "消息", true, newMessage);
                textViewMessage.setOnClickListener((v) -> {
                    Intent intent = new Intent(ShareActivity.this, ShareMessageActivity.class);
                    intent.putExtra("ydsg_id", id);
                    intent.putExtra("ydsg_name", name);
                    startActivityForResult(intent, REQUEST_MESSAGE);
                });
                tableRow.addView(textViewMessage);
                boolean newDocument = database.hasNewDocuments(id);
                if(newDocument) {
                    documentIcon = R.drawable.share_document_new;
                }
                TextView textViewDocument = getTextView(documentIcon, "文件", true, newDocument);
                textViewDocument.setOnClickListener((v) -> {
                    Intent intent = new Intent(ShareActivity.this, ShareDocumentActivity.class);
                    intent.putExtra("ydsg_id", id);
                    intent.putExtra("ydsg_name", name);
                    startActivityForResult(intent, REQUEST_DOCUMENT);
                });
                tableRow.addView(textViewDocument);
            }
            else {
                // The second cell is an empty View to keep the columns aligned; the message and
                // document cells are disabled, shown grey and have no listener.
                boolean newFriends = database.hasNewFriends();
                userIcon = newFriends ? R.drawable.share_add_user_new : R.drawable.share_add_user;
                TextView textView = getTextView(userIcon, "添加朋友", true, newFriends);
                textView.setOnClickListener((v) -> {
                    Intent intent = new Intent(ShareActivity.this, ShareFriendActivity.class);
                    startActivityForResult(intent, REQUEST_FRIENDS);
                });
                tableRow.addView(textView);
                tableRow.addView(new View(this));
                tableRow.addView(getTextView(messageIcon, "消息", false, false));
                tableRow.addView(getTextView(documentIcon, "文件", false, false));
            }

            // Zero-based, so the second, fourth and later even-numbered rows get the shaded
            // background.
            if(n % 2 == 1) {
                tableRow.setBackgroundColor(0xffe7eff7);
            }
            tableLayout.addView(tableRow);
        }
    }

    /**
     * iconID 0 means no icon, as for the name column; newItem true skips the tint so a new-item
     * drawable keeps its own colors.
     */
    protected TextView getTextView(int iconID, String text, boolean enabled, boolean newItem) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(18);
        textView.setLetterSpacing(-0.05f);
        textView.setTextColor(colorStateList);
        if(iconID > 0) {
            Drawable drawable = getDrawable(iconID);
            if(!newItem) {
                drawable.setTintList(colorStateList);
            }
            // Compound drawables are drawn only with bounds set; the intrinsic size is used here.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        }
        // Example at density 2.0: leftPadding 8, textSpacing 20, topPadding 24 px; user icons get
        // 20 left and 8 right, document icons 24 on every side, all others 8 left and right.
        int leftPadding = (int)(4 * density + 0.5);
        int textSpacing = (int)(10 * density + 0.5);
        int topPadding = (int)(12 * density + 0.5);
        if(iconID == R.drawable.share_user || iconID == R.drawable.share_add_user || iconID == R.drawable.share_add_user_new) {
            textView.setPadding(textSpacing, topPadding, leftPadding, topPadding);
        }
        else if(iconID == R.drawable.share_document || iconID == R.drawable.share_document_new) {
            textView.setPadding(topPadding, topPadding, topPadding, topPadding);
        }
        else {
            textView.setPadding(leftPadding, topPadding, leftPadding, topPadding);
        }
        textView.setEnabled(enabled);
        return textView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A document screen that returns 1 sets result; other screens and codes leave it
        // unchanged.
        if(requestCode == REQUEST_DOCUMENT && resultCode == 1) {
            result = 1;
        }
    }

    public void onProfile(View view) {
        Intent intent = new Intent(this, ShareProfileActivity.class);
        // REQUEST_PROFILE results are not acted on in onActivityResult.
        startActivityForResult(intent, REQUEST_PROFILE);
    }

    public void onFinish(View view) {
        // Hands back 0, or 1 if a document screen returned 1 since this activity was created.
        setResult(result);
        finish();
    }
}
