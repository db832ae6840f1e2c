/*
 * Shows the conversation with one friend, whose number and optional name come from the intent, as
 * rows that loadMessages rebuilds from the Database singleton. While the screen is visible,
 * handler code 257 polls the server once a second and hands a successful response to code 258,
 * which stores it and reloads when the database reports a change. Sent text goes through
 * RequestAPIs and comes back as code 256, and only on OK is it written locally and shown. A global
 * layout listener tracks the soft keyboard and scrolls to the newest message when it opens.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class ShareMessageActivity extends Activity {
    private SharedPreferences preferences;
    private Database database;
    /**
     * The friend's number from the ydsg_id extra, or 0 if the extra is absent; it keys every
     * message read, write and clear here.
     */
    private int friend;
    private int myself;
    private Typeface monospace;
    private ColorStateList black;
    /**
     * Blue tint for messages with state below 2.
     */
    private ColorStateList blue;
    private float density;
    private ArrayList<Database.Message> messages;
    /**
     * Set by onStart and cleared by onStop; the poll tick reads it to decide whether to
     * reschedule.
     */
    private boolean alive;
    /**
     * True once the keyboard has been seen open, so the scroll runs once per opening and not on
     * every layout pass.
     */
    private boolean keyboard;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 256){
                // arg1 holds the ordinal of the send state, and other states leave the list
                // unchanged. The sent text is stored with state 0, which loadMessages draws in
                // blue.
                if(msg.arg1 == RequestAPIs.Callback.State.OK.ordinal()){
                    database.writeMessage(friend, (String)msg.obj, 0, null);
                    messages = database.readMessages(friend);
                    loadMessages();
                }
            }else if(msg.what == 257){
                // Each tick asks for new messages and schedules the next tick 1000 ms later while
                // alive. onStop clears alive, so polling ends once the pending tick has run, unless
                // onStart drops that tick first.
                RequestAPIs.receiveMessages(ShareMessageActivity.this, (state, response)->{
                    // Failed polls are ignored; the next tick tries again.
                    if(state == RequestAPIs.Callback.State.OK){
                        Message m = new Message();
                        m.what = 258;
                        m.obj = response;
                        handler.sendMessage(m);
                    }
                });
                if(alive){
                    handler.sendEmptyMessageDelayed(257, 1000);
                }
            }else if(msg.what == 258){
                // The table is rebuilt only when writeMessages returns true; a false result skips
                // the rebuild.
                if(database.writeMessages((String)msg.obj)){
                    messages = database.readMessages(friend);
                    loadMessages();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called only for its side effect, so density is set before the layout is inflated and
        // loadMessages sizes its views.
        this.getResources();
        this.setContentView(R.layout.share_message_activity);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(0xffeeeeee);
        this.getWindow().setNavigationBarColor(0xffeeeeee);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // soft keyboard is down or up
        this.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardOnGlobalChangeListener());
        Intent intent = this.getIntent();
        this.friend = intent.getIntExtra("ydsg_id", 0);
        String name = intent.getStringExtra("ydsg_name");
        this.preferences = MyPreferences.getInstance(this).get();
        this.myself = this.preferences.getInt("ydsg_id", 0);
        this.monospace = Typeface.create("monospace", Typeface.NORMAL);
        this.keyboard = false;
        this.blue = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{0xFF0066CC});
        // Two entries: black when enabled and light gray when disabled, so the clean icon dims
        // when loadMessages disables it for an empty list.
        this.black = new ColorStateList(new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}}, new int[]{Color.BLACK, Color.LTGRAY});
        TextView textView = this.findViewById(R.id.title);
        if(name == null || name.length() == 0){
            textView.setText(String.valueOf(this.friend));
        }else{
            textView.setText(name);
        }
        textView = this.findViewById(R.id.clean);
        textView.setCompoundDrawableTintList(this.black);
        this.database = Database.getInstance(this);
        this.messages = this.database.readMessages(this.friend);
        this.loadMessages();
    }
    @Override
    public Resources getResources(){
        Resources resources = super.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // round the density to a multiple of 40 dpi derived from the physical x dpi
        metrics.densityDpi = (int)(metrics.xdpi / 40 + 0.5);
        metrics.densityDpi *= 40;
        // Example: xdpi 403 gives (int)(10.08 + 0.5) = 10, so 400 dpi and density 2.5;
        // scaledDensity gets the same value, which ignores the user's font scale.
        metrics.scaledDensity = metrics.densityDpi / 160f;
        metrics.density = metrics.scaledDensity;
        this.density = metrics.scaledDensity;
        return resources;
    }
    @Override
    protected void onStart(){
        super.onStart();
        this.alive = true;
        // Starts the poll loop each time the activity becomes visible. A tick still pending from
        // before a quick return is dropped, so only one loop runs.
        this.handler.removeMessages(257);
        this.handler.sendEmptyMessage(257);
    }
    @Override
    protected void onStop(){
        super.onStop();
        this.alive = false;
    }
    /**
     * Clears the table and adds two rows per message, a small timestamp and then the text bubble,
     * followed by one empty row; nothing is reused between calls.
     */
    protected void loadMessages(){
        View cleanView = this.findViewById(R.id.clean);
        cleanView.setEnabled(this.messages.size() > 0);
        TableLayout tableLayout = this.findViewById(R.id.table_layout);
        tableLayout.removeAllViews();
        // 2 dp and 4 dp in pixels, e.g. 5 and 10 px at density 2.5.
        int dp = (int)(2 * this.density + 0.5);
        int dp2 = (int)(4 * this.density + 0.5);
        for(int i = 0; i < this.messages.size(); ++i){
            int state = this.messages.get(i).state;
            // Keeps characters 5 to 15 of tm, so every stored tm must be at least 16 characters
            // long.
            String date = this.messages.get(i).tm.substring(5, 16);
            TableRow tableRow = new TableRow(this);
            TextView textView = new TextView(this);
            textView.setText(date);
            textView.setTextSize(8);
            textView.setTextColor(0xFF888888);
            textView.setTypeface(this.monospace, Typeface.BOLD);
            // The first timestamp has no top gap, and later ones get 4 dp to separate messages.
            textView.setPadding(0, i == 0 ? 0 : dp2, 0, 0);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            tableRow.addView(textView, layoutParams);
            tableLayout.addView(tableRow);
            tableRow = new TableRow(this);
            textView = new TextView(this);
            // mutate gives this icon its own state, so tinting it doesn't recolor other icons
            // loaded from the same resource.
            Drawable drawable = this.getDrawable(R.drawable.share_user).mutate();
            // Messages with state below 2, such as those sent from here with state 0, are blue;
            // others are black.
            if(state < 2){
                drawable.setTintList(this.blue);
                textView.setTextColor(0xFF0066CC);
            }else{
                drawable.setTintList(this.black);
                textView.setTextColor(Color.BLACK);
            }
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setTextSize(18);
            textView.setSingleLine(false);
            textView.setPadding(0, dp, dp, dp);
            textView.setText(this.messages.get(i).text);
            textView.setLineSpacing(0, 0.85f);
            Drawable box = this.getDrawable(R.drawable.share_message_textview);
            box.setBounds(0, 0, box.getIntrinsicWidth(), box.getIntrinsicHeight());
            textView.setBackground(box);
            textView.setCompoundDrawablePadding(dp);
            Utils.justifyTextView(textView);
            layoutParams = new TableRow.LayoutParams();
            // Width 0 with weight 1 lets the bubble take the row's full width.
            layoutParams.width = 0;
            layoutParams.weight = 1;
            tableRow.addView(textView, layoutParams);
            tableLayout.addView(tableRow);
        }
        // append an empty row
        TableRow tableRow = new TableRow(this);
        tableRow.addView(new TextView(this));
        tableLayout.addView(tableRow);
        // post defers the scroll until the new rows have been laid out, so it reaches the real
        // bottom.
        ScrollView scrollView = this.findViewById(R.id.scroll_view);
        scrollView.post(()->{
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        });
    }
    public void onSendMessage(View view){
        TextView textView = this.findViewById(R.id.message);
        String s = textView.getText().toString().trim();
        // Blank or whitespace-only input sends nothing, but the field is cleared either way.
        if(s.length() > 0){
            RequestAPIs.sendMessage(this, this.friend, s, (state, response)->{
                Message m = new Message();
                m.what = 256;
                m.arg1 = state.ordinal();
                // The trimmed text travels in msg.obj so handler code 256 stores exactly what was
                // sent.
                m.obj = s;
                this.handler.sendMessage(m);
            });
        }
        textView.setText("");
    }
    public void onCleanMessage(View view){
        // Only this friend's local messages are cleared; no request is sent.
        this.database.clearMessage(this.friend);
        this.messages = this.database.readMessages(this.friend);
        this.loadMessages();
    }
    public void onFinish(View view){
        this.finish();
    }
    /**
     * Runs on every global layout pass, including those caused by loadMessages rebuilds.
     */
    private class KeyboardOnGlobalChangeListener implements ViewTreeObserver.OnGlobalLayoutListener{
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            ShareMessageActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            WindowManager wm = (WindowManager) ShareMessageActivity.this.getSystemService(Context.WINDOW_SERVICE);
            int screenHeight = wm.getDefaultDisplay().getHeight();

            // Example: a screen height of 2000 and a visible bottom of 1200 give 800, which is
            // over 2000 / 5 = 400, so the keyboard counts as open.
            int keyboardHeight = screenHeight - rect.bottom;
            if(Math.abs(keyboardHeight) > screenHeight / 5){
                // onKeyboardUp
                if(!ShareMessageActivity.this.keyboard){
                    ScrollView scrollView = ShareMessageActivity.this.findViewById(R.id.scroll_view);
                    scrollView.post(()->{
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    });
                    ShareMessageActivity.this.keyboard = true;
                }
            }else{
                // onKeyboardDown
                ShareMessageActivity.this.findViewById(R.id.message).clearFocus();
                ShareMessageActivity.this.keyboard = false;
            }
        }
    }
}
