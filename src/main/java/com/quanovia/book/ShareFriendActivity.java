/*
 * Builds a friend list screen: a first row for entering another user's number, then one row per
 * stored friend, all rebuilt from scratch by loadFriends whenever the friends list changes. The
 * list is read from the Database singleton in onCreate and read again after each successful server
 * call. The server callbacks post a code to handler instead of touching views: 256 or 258 to
 * rebuild, 257 with error text to flash the add button. addFriend checks input locally before
 * calling RequestAPIs, AcceptFriend confirms a pending request, and each friend row's save button
 * writes a remark name straight to the database. getResources sets the density field that every dp
 * size here depends on, so it must run before any view is built.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class ShareFriendActivity extends Activity {
    /**
     * Black tint applied to the add-user and user icons.
     */
    private ColorStateList black;
    private Typeface monospace;
    /**
     * Pixels per dp as set by getResources; a dp value is multiplied by it and 0.5 is added before
     * truncating to round, e.g. 10 dp at 2.5 gives 25 px.
     */
    private float density;
    /**
     * Generated once in onCreate and given to the new number field and add button on each rebuild,
     * so findViewById always finds the current ones.
     */
    private int editTextId;
    private int textViewId;
    private SharedPreferences preferences;
    private Database database;
    /**
     * Local copy of the database's friend rows; table row i maps to friends.get(i - 1), and
     * addFriend scans it to reject duplicates.
     */
    private List<Database.Friend> friends;
    /**
     * Runs UI work for the server callbacks: 256 after a friend is added and 258 after one is
     * accepted both rebuild the table from the already refreshed friends field, and 257 shows
     * msg.obj on the add button.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 256){
                loadFriends();
            }else if(msg.what == 257){
                TextView view = findViewById(textViewId);
                view.setText((String)msg.obj);
                view.setTextColor(Color.RED);
                view.setEnabled(false);
                // Keeps the error visible and the button disabled for 2000 ms so it can't be
                // tapped again, then restores the label and black color.
                view.postDelayed(()->{
                    view.setText("添加");
                    view.setTextColor(Color.BLACK);
                    view.setEnabled(true);
                }, 2000);
            }else if(msg.what == 258){
                loadFriends();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDefaultTypeface(this);
        // Called only for its side effect: it overrides the display density and sets density
        // before the layout is inflated and before loadFriends uses it for sizes.
        this.getResources();
        this.setContentView(R.layout.share_edit_activity);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(0xffeeeeee);
        this.getWindow().setNavigationBarColor(0xffeeeeee);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.black = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{Color.BLACK});
        this.monospace = Typeface.create("monospace", Typeface.NORMAL);
        this.editTextId = View.generateViewId();
        this.textViewId = View.generateViewId();
        // The user's own number is read from these preferences under ydsg_id on every addFriend
        // call.
        this.preferences = MyPreferences.getInstance(this).get();
        this.database = Database.getInstance(this);
        // Must be loaded before loadFriends, which builds one row per entry.
        this.friends = this.database.readFriends(false);
        this.loadFriends();
    }
    @Override
    public Resources getResources(){
        Resources resources = super.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // round the density to a multiple of 40 dpi derived from the physical x dpi
        float xDpi = metrics.xdpi;
        // Example: a physical 403 dpi gives 403 / 40 = 10.08, plus 0.5 truncates to 10, so
        // densityDpi becomes 400 and density 400 / 160 = 2.5.
        metrics.densityDpi = (int)(xDpi / 40 + 0.5);
        metrics.densityDpi *= 40;
        // density and scaledDensity get the same value, so sp text sizes scale exactly like dp
        // sizes and ignore the user's font scale.
        metrics.scaledDensity = metrics.densityDpi / 160f;
        metrics.density = metrics.scaledDensity;
        this.density = metrics.scaledDensity;
        return resources;
    }
    @Override
    protected void onStart(){
        super.onStart();
        Lifecycle.onStart(this);
    }
    @Override
    protected void onStop(){
        super.onStop();
        Lifecycle.onStop(this);
    }

    /**
     * Click handler for the accept text of a row whose state is 1; it keeps the requester's
     * number, so each row gets its own listener.
     */
    class AcceptFriend implements View.OnClickListener {
        private final int ydsgId;

        public AcceptFriend(int ydsgId) {
            this.ydsgId = ydsgId;
        }

        @Override
        public void onClick(View v) {
            // Passes 1 where addFriend passes 0; only on OK is the row stored with state 2, which
            // loadFriends shows as a confirmed friend with a remark field, and any other state
            // leaves the row as it was.
            RequestAPIs.sendFriend(ShareFriendActivity.this, 1, this.ydsgId, (state, response)->{
                if(state == RequestAPIs.Callback.State.OK){
                    database.writeFriend(this.ydsgId, 2);
                    // friends is replaced before 258 is posted so the rebuild sees the new state.
                    friends = database.readFriends(false);
                    handler.sendEmptyMessage(258);
                }
            });
        }
    }

    /**
     * Bound to the add button of the first row. The checks run in order and the first failing one
     * wins, its text flashing on the button for 2000 ms; only input that passes them all reaches
     * the server.
     */
    protected void addFriend(View view){
        // Hides the keyboard and drops focus before the field is read.
        this.onClick(view);
        EditText editText = findViewById(this.editTextId);
        String s = editText.getText().toString();
        // The field takes digits only and at most 9 of them, so parseInt stays within int range;
        // an empty field becomes -1 and fails the first check.
        int ydsgId = s.length() == 0 ? -1 : Integer.parseInt(s);
        int myself = this.preferences.getInt("ydsg_id", 0);
        String message = null;
        if(ydsgId <= 0){
            message = "请输入号码";
        }else if(myself < 100000000){
            message = "检查自己号码";
        }else if(ydsgId < 100000000){
            message = "号码不存在";
        }else if(ydsgId == myself){
            message = "不能添加自己";
        }else{
            // Reached only when all earlier checks pass; any existing row with the same number,
            // whatever its state, counts as already added.
            for(int i = 0; i < this.friends.size(); ++i){
                if(ydsgId == this.friends.get(i).ydsgId){
                    message = "已经添加";
                    break;
                }
            }
        }
        if(message != null){
            // print message
            TextView textView = (TextView)view;
            textView.setText(message);
            textView.setTextColor(Color.RED);
            textView.setEnabled(false);
            textView.postDelayed(()->{
                textView.setText("添加");
                textView.setTextColor(Color.BLACK);
                textView.setEnabled(true);
            }, 2000);
            return;
        }
        // On OK the friend is stored with state 0, shown as waiting for the other side; any other
        // state becomes a message that goes through handler code 257.
        RequestAPIs.sendFriend(this, 0, ydsgId, (state, response)->{
            if(state == RequestAPIs.Callback.State.OK){
                database.writeFriend(ydsgId, 0);
                this.friends = this.database.readFriends(false);
                handler.sendEmptyMessage(256);
            }else{
                String error = null;
                if(state == RequestAPIs.Callback.State.PARAMS_ERR){
                    error = "参数错误";
                }else if(state == RequestAPIs.Callback.State.NETWORK_ERR){
                    error = "网络错误";
                }else if(state == RequestAPIs.Callback.State.YDSGID_ERR){
                    error = "号码不存在";
                }else{
                    error = "请求失败";
                }
                Message msg = new Message();
                msg.what = 257;
                msg.obj = error;
                this.handler.sendMessage(msg);
            }
        });
    }

    /**
     * Clears focus from the number field and hides the soft keyboard. addFriend calls it before
     * validating.
     */
    public void onClick(View view){
        EditText editText = this.findViewById(this.editTextId);
        editText.clearFocus();
        InputMethodManager manager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        // The decor view's window token works for whichever field holds the keyboard; the call is
        // skipped when the input method is not active.
        if(manager.isActive()){
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Only shows a fixed toast; no other work is done.
     */
    public void onToast(View view){
        Utils.showToast(this, "系统建设中，敬请期待...");
    }

    /**
     * Removes and recreates every row, so a number typed in the first row and any unsaved remark
     * edits are lost on each rebuild. Index 0 is the input row and index i maps to friend i - 1,
     * so size + 1 rows are built.
     */
    protected void loadFriends(){
        TableLayout tableLayout = this.findViewById(R.id.table_layout);
        tableLayout.removeAllViews();
        int size = this.friends.size();
        for(int i = 0; i < size + 1; ++i){
            TableRow row = new TableRow(this);
            if(i == 0){
                // first line
                EditText editText = new EditText(this);
                editText.setTextSize(18);
                editText.setTypeface(this.monospace);
                editText.setBackground(getDrawable(R.drawable.share_edittext_line));
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // 130 dp at density 2.5 is (int)(325 + 0.5) = 325 px.
                editText.setWidth((int)(130 * this.density + 0.5));
                editText.setId(this.editTextId);
                // Nine digits is the most addFriend accepts, and it still fits in an int.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
                layoutParams.leftMargin = (int)(10 * this.density + 0.5);
                layoutParams.bottomMargin = 0;
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                Drawable drawable = this.getDrawable(R.drawable.share_add_user);
                // Bounds are set before setCompoundDrawables, which draws at whatever bounds the
                // drawable already has.
                drawable.setTintList(this.black);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                editText.setCompoundDrawables(drawable, null, null, null);
                row.addView(editText, layoutParams);
                // text
                TextView textView = new TextView(this);
                textView.setText("对方阅读时光号");
                textView.setTextSize(18);
                textView.setTextColor(0xffaaaaaa);
                textView.setLetterSpacing(-0.05f);
                textView.setPadding(0, 0, 0, 0);
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                row.addView(textView);
                // button
                TextView button = this.getTextView("添加", 0);
                // Takes textViewId so handler code 257 can find the button after a rebuild.
                button.setId(this.textViewId);
                button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                button.setOnClickListener(this::addFriend);
                row.addView(button);
            }else{
                // state == 0: 等待对方通过 ; state == 1: 请求添加好友 ; state == 2: 通过验证
                int ydsgId =  this.friends.get(i - 1).ydsgId;
                // Number with a user icon; the later children fill the remaining cells according
                // to state.
                View view = this.getTextView(String.valueOf(ydsgId), R.drawable.share_user);
                row.addView(view);
                int state = this.friends.get(i - 1).state;
                if(state == 0){
                    // The empty View fills the middle column so the status text lands in the third
                    // column, under the add button of the first row.
                    view = new View(this);
                    row.addView(view);
                    TextView textView = this.getTextView("等待对方通过", 0);
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    row.addView(textView);
                }else if(state == 1) {
                    view = new View(this);
                    row.addView(view);
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    TextView textView = this.getTextView("拒绝", 0);
                    layout.addView(textView);
                    view = new View(this);
                    // A zero-size view with weight 1 pushes the accept text to the right edge of
                    // the layout.
                    layout.addView(view, new LinearLayout.LayoutParams(0, 0, 1.0f));
                    textView = this.getTextView("通过", 0);
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    textView.setTextColor(Color.BLUE);
                    // Binds this row's number; a successful accept ends in handler code 258 and a
                    // rebuild.
                    textView.setOnClickListener(new AcceptFriend(this.friends.get(i - 1).ydsgId));
                    layout.addView(textView);
                    row.addView(layout);
                }else{
                    // state == 2
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    EditText editText = new EditText(this);
                    Drawable dot = this.getDrawable(R.drawable.share_edittext_line0);
                    dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
                    editText.setBackground(dot);
                    editText.setHint("设置朋友备注名");
                    editText.setHintTextColor(0xffaaaaaa);
                    editText.setTextColor(Color.BLACK);
                    String name = this.friends.get(i - 1).ydsgName;
                    // The stored name is set before the watcher is attached, so loading it leaves
                    // save disabled until the user edits.
                    if(name != null && name.length() > 0){
                        editText.setText(name);
                    }
                    editText.setWidth((int)(126 * this.density + 0.5));
                    editText.setTextSize(18);
                    int padding = (int)(12 * this.density + 0.5);
                    editText.setPadding(0, padding, 0, padding);
                    layout.addView(editText);
                    // save name
                    TextView save = new TextView(this);
                    save.setText("");
                    save.setTextColor(Color.BLUE);
                    save.setTextSize(18);
                    save.setEnabled(false);
                    save.setPadding((int)(4 * this.density +0.5), padding, 0, padding);
                    save.setLetterSpacing(-0.04f);
                    // Writes the remark straight to the database without changing friends or
                    // rebuilding, then save stays disabled until the next edit.
                    save.setOnClickListener(view1->{
                        InputMethodManager manager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                        if(manager.isActive()){
                            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        }
                        editText.clearFocus();
                        save.setText("");
                        save.setEnabled(false);
                        database.writeFriend(ydsgId, editText.getText().toString());
                    });
                    layout.addView(save);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            // limit the name to 14 units, non-ASCII characters counting as two
                            int length = 0;
                            for(int i = 0; i < s.length(); ++i){
                                if(s.charAt(i) < 128){
                                    length += 1;
                                }else{
                                    length += 2;
                                }
                                // Example: seven non-ASCII chars reach 14; an eighth at index 7
                                // makes 16, so the text is cut to its first seven chars and the
                                // cursor is placed after them.
                                if(length > 14) {
                                    // setText runs this watcher again on the shorter text, which
                                    // is within the limit and so is not cut again.
                                    editText.setText(s.subSequence(0, i));
                                    editText.setSelection(i);
                                    break;
                                }
                            }
                            // Save is enabled only while the field has text, so an empty remark
                            // can't be saved with this button.
                            if(s.toString().length() > 0){
                                if(!save.isEnabled()){
                                    save.setText("保存");
                                    save.setEnabled(true);
                                }
                            }else{
                                if(save.isEnabled()){
                                    save.setText("");
                                    save.setEnabled(false);
                                }
                            }
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    });
                    row.addView(layout);
                    TextView textView = this.getTextView("朋友", 0);
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    row.addView(textView);
                }
            }
            // Index 0 is the input row, so odd indexes shade the 1st, 3rd, 5th friend rows and so
            // on.
            if(i % 2 == 1){
                row.setBackgroundColor(0xFFE7EFF7);
            }
            tableLayout.addView(row);
        }
    }

    /**
     * Builds an 18 sp black label with 12 dp padding. share_user and share_add_user get a 10 dp
     * left pad instead, share_user is also monospace, and any other id gets letter spacing -0.05;
     * any id above 0 becomes a black-tinted left icon, and 0 means no icon.
     */
    protected TextView getTextView(String text, int resourceId){
        int padding = (int)(12 * this.density + 0.5);
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        if(resourceId == R.drawable.share_user || resourceId == R.drawable.share_add_user){
            textView.setPadding((int)(10 * this.density + 0.5), padding, 0, padding);
        }else{
            textView.setPadding(padding, padding, padding, padding);
        }
        if(resourceId == R.drawable.share_user){
            textView.setTypeface(this.monospace);
        }else{
            textView.setLetterSpacing(-0.05f);
        }
        if(resourceId > 0){
            Drawable drawable = this.getDrawable(resourceId);
            drawable.setTintList(this.black);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        }
        return textView;
    }

    /**
     * Ends the activity; the view is taken only to match the click handler signature.
     */
    public void onFinish(View view){
        this.finish();
    }
}
