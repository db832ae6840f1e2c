/*
 * Hosts the home screen as a WebView page built by Home and exposes this activity to that page's
 * JavaScript as "activity", so taps in the page open other activities, show dialogs or return
 * music paths. Each child activity is started with a RequestCode ordinal. onActivityResult maps
 * its result code to reloads of Home's lists and sets home.require, and onWindowFocusChanged
 * rebuilds the page when Home asks for an update. The shared handler field turns messages 292, 293
 * and 294 into page scripts on the main thread. onStart reopens the last book, registers or
 * fetches server messages, and starts the version check.
 */
package com.quanovia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MainActivity extends Activity {
  /**
   * Static, and reassigned on every onCreate, so it always refers to the Home of the most recently
   * created MainActivity.
   */
  public static Home home;
  /**
   * Package-visible because ApkDownloadThread and UpdateHandler reach it through their activity
   * field; assigned at the end of onCreate, before onStart uses it.
   */
  AppVersion appVersion;

  private SharedPreferences shared;
  private Database database;
  private WebView webView;
  /**
   * Set when a BookActivity is launched and cleared only when REQUEST_BOOK_READ returns, so
   * repeated taps cannot stack a second book page.
   */
  private boolean disabled = false;
  /**
   * Pixel width the update and music dialogs aim for: 440 dp at the density set by getResources.
   */
  private int dialogWidth;
  /**
   * Screen height in dp, 0 until the first onWindowFocusChanged measures it; 0 doubles as the "not
   * measured yet" marker.
   */
  private int heightPixels;
  /**
   * Height of the visible frame's top edge in dp, measured together with heightPixels and handed
   * to the page by getOffsetPixels.
   */
  private int statusPixels;

  /**
   * Only each constant's ordinal is used: it is the request code given to startActivityForResult
   * and compared in onActivityResult, so adding or reordering constants renumbers the codes on
   * both sides at once.
   */
  enum RequestCode {
    REQUEST_ABOUT,
    REQUEST_PRIVACY,
    REQUEST_NOTEBOOK,

    REQUEST_WEBSITE_ADD,
    REQUEST_WEBSITE_EDIT,
    REQUEST_WEBSITE_READ,

    REQUEST_BOOK_ADD,
    REQUEST_BOOK_EDIT,
    REQUEST_BOOK_READ,

    REQUEST_DOCUMENT_ADD,
    REQUEST_DOCUMENT_EDIT,
    REQUEST_DOCUMENT_READ,

    REQUEST_SHARE,
  }

  // 按照物理尺寸设置屏幕密度
  @Override
  public Resources getResources() {
    Resources resources = super.getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();

    // Rounds xdpi to the nearest multiple of 40 and derives density from it, e.g. xdpi 403.4 gives
    // 10.085 + 0.5, truncated to 10, so densityDpi 400 and density 2.5. The shared DisplayMetrics
    // is rewritten in place on every call, so every later dp conversion in this class uses the
    // adjusted value.
    displayMetrics.densityDpi = (int) (displayMetrics.xdpi / 40 + 0.5) * 40;
    displayMetrics.density = displayMetrics.scaledDensity = displayMetrics.densityDpi / 160.0f;

    return resources;
  }

  /**
   * Dumps the metrics after getResources has rewritten the density fields, so the logged density
   * is the adjusted one rather than the system's.
   */
  protected void printDisplayMetrics() {
    Resources resources = this.getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();

    Log.e("BOOK_DEBUG", "widthPixels: " + displayMetrics.widthPixels);
    Log.e("BOOK_DEBUG", "heightPixels: " + displayMetrics.heightPixels);
    Log.e("BOOK_DEBUG", "density: " + displayMetrics.density);
    Log.e("BOOK_DEBUG", "densityDpi: " + displayMetrics.densityDpi);
    Log.e("BOOK_DEBUG", "scaledDensity: " + displayMetrics.scaledDensity);
    Log.e("BOOK_DEBUG", "xdpi: " + displayMetrics.xdpi);
    Log.e("BOOK_DEBUG", "ydpi: " + displayMetrics.ydpi);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.setDefaultTypeface(this);

    setContentView(R.layout.main_activity);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // 由窗口绘制系统栏背景
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    // 设置状态栏背景颜色
    getWindow().setStatusBarColor(0xFFEEEEEE);

    getWindow().setNavigationBarColor(0xFFEEEEEE);
    // 隐藏导航栏，状态栏图标为深色
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    );

    // The consent dialog appears on every launch until its OK button stores user_privacy = true.
    shared = MyPreferences.getInstance(this).get();
    if (!shared.getBoolean("user_privacy", false)) {
      userPrivacy(this);
    }

    database = Database.getInstance(this);
    // Needs the write-settings permission; without it the system timeout is left alone.
    setScreenOffTimeout(this);

    webView = findViewById(R.id.web_view);
    home = new Home(this);
    // Only sets up the WebView's clients, settings and JavaScript bridge; page content is loaded
    // later in onWindowFocusChanged.
    createHTML();

    // Uses the density from the overridden getResources, e.g. 440 × 2.5 = 1100 px.
    dialogWidth = (int) (440 * getResources().getDisplayMetrics().density);
    appVersion = AppVersion.getInstance(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Lifecycle.onStart(this);

    // 上次停留在书籍页面时，重新打开该书籍
    SharedPreferences preferences = getSharedPreferences("qbr_book", Context.MODE_PRIVATE);
    // This preference file is separate from MyPreferences and is read with defaults, so a first
    // launch ("home", index 0) reopens nothing.
    String activity = preferences.getString("activity", "home");
    if ((activity != null) && activity.equals("book")) {
      // When coming back from BookActivity, onStart runs before onActivityResult, so disabled is
      // still true and onBook returns without opening a second copy.
      onBook(preferences.getInt("book_index", 0));
    }

    // Without a stored ydsg_id the device info is posted; once the ID exists, messages are fetched
    // instead.
    if (!preferences.contains("ydsg_id")) {
      RequestAPIs.postInfo(preferences);
    } else {
      // The callback only packs the request state ordinal and the result into a 294 message, so
      // the database write and the page script run on the handler's thread.
      RequestAPIs.receiveMessages(this, (requestState, result) -> {
        Message message = new Message();
        message.what = 294;
        message.arg1 = requestState.ordinal();
        message.obj = result;
        handler.sendMessage(message);
      });
    }

    appVersion.checkNewVersion(handler);
  }
  @Override
  protected void onStop() {
    super.onStop();
    Lifecycle.onStop(this);
  }

  /**
   * Shows a consent dialog that cannot be cancelled. OK records consent together with device
   * identifiers and a registration time and posts them when the network is up; Cancel closes the
   * activity, so the app cannot be used without agreeing.
   */
  private void userPrivacy(Context context) {
    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.first_privacy, null);

    AlertDialog alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
            .setView(layout).setCancelable(false).create();
    Window window = alert.getWindow();
    View decor = window.getDecorView();
    decor.setPadding(12, 0, 12, 0);
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    layout.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alert.dismiss();

        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("user_privacy", true);
        editor.putBoolean("user_info", false);
        editor.putString("uuid", UserInfo.getUUID());
        editor.putString("android_id", UserInfo.getAndroidId(context));
        editor.putString("device_brand", UserInfo.getDeviceBrand());
        editor.putString("device_model", UserInfo.getDeviceModel());
        editor.putString("sys_ver", UserInfo.getSystemVersion());
        Date date = new Date();
        editor.putString("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        // commit writes synchronously, so the values are already stored when the same preferences
        // are passed to postInfo below.
        editor.commit();

        if (Utils.isNetworkAvailable(context)) {
          RequestAPIs.postInfo(shared);
        }
      }
    });

    layout.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    WebView webView = layout.findViewById(R.id.privacy);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setInitialScale(Utils.getWebViewInitialScale(this));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);
    webView.addJavascriptInterface(this, "activity");
    webView.loadDataWithBaseURL("file:///android_asset/",
        Utils.loadAssetTxt(this, "hint.html"), "text/html", "utf-8", null);
    alert.show();
  }

  /**
   * Raises the system-wide screen-off timeout to at least 180000 ms (three minutes) and never
   * lowers it. If the setting cannot be read, the value stays 0, so it is written as 180000.
   */
  private void setScreenOffTimeout(Context context) {
    if (Settings.System.canWrite(context)) {
      int screen_off_time = 0;
      try {
        screen_off_time = Settings.System.getInt(
                getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
      if (screen_off_time < 180000) {
        Settings.System.putInt(
                getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 180000);
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (heightPixels == 0) {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // Converts pixels to dp with rounding, e.g. 2400 px at density 2.5 gives 960.
      heightPixels = (int) (displayMetrics.heightPixels / displayMetrics.density + 0.5);

      Rect frame = new Rect();
      getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
      // Example: frame.top 62 at density 2.5 gives 63 / 2.5 = 25.2, plus 0.5, truncated to 25.
      statusPixels = (int) ((frame.top + 1) / displayMetrics.density + 0.5);
    }

    // Rebuilds the page only when the window gains focus and Home reports a pending update, which
    // is how changes flagged through home.require in onActivityResult reach the screen. The 100 ms
    // delay defers the reload until after the focus change.
    if (hasFocus) {
      if (home.requireUpdate()) {
        webView.postDelayed(() -> {
          webView.loadDataWithBaseURL("file:///android_asset/",
              home.getHTML(), "text/html", "utf-8", null);
        }, 100);
      }
    }
  }

  private void createHTML() {
    webView.setWebChromeClient(new WebChromeClient());
    // Every link is intercepted (the method always returns true), so the home WebView never
    // navigates away from its page. http and https links open in WebActivity as
    // REQUEST_WEBSITE_READ; any other scheme goes to ACTION_VIEW, and a failure there, such as no
    // app handling the link, is silently dropped.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith("https://") || url.startsWith("http://")) {
          Intent intent = new Intent(MainActivity.this, WebActivity.class);
          intent.putExtra("url", url);
          startActivityForResult(intent, RequestCode.REQUEST_WEBSITE_READ.ordinal());
        } else {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
          } catch (Exception ignored) { }
        }
        return true;
      }
    });
    // Returning true consumes multi-touch events, so pinch zoom never reaches the page while
    // single-finger scrolling and taps pass through.
    webView.setOnTouchListener((v, event) -> event.getPointerCount() > 1);

    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setInitialScale(Utils.getWebViewInitialScale(this));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAppCacheEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    // A fixed 100% text zoom keeps the system font-size setting from changing the page layout.
    webSettings.setTextZoom(100);
    webView.addJavascriptInterface(this, "activity");
  }

  /**
   * Returns 0 if the page asks before the first focus change has measured the screen.
   */
  @JavascriptInterface
  public int getHeightPixels() {
    return heightPixels;
  }

  @JavascriptInterface
  public int getOffsetPixels() {
    return statusPixels;
  }

  @JavascriptInterface
  public void onNotebook() {
    // Does nothing while the notebook holds no files.
    if (home.notebook.files.size() > 0) {
      Intent intent = new Intent(this, NotebookActivity.class);
      intent.putExtra("notebook", home.notebook);
      startActivityForResult(intent, RequestCode.REQUEST_NOTEBOOK.ordinal());
    }
  }

  @JavascriptInterface
  public void onWebsite(int index) {
    // Indexes at or beyond the list size are ignored.
    if (index < home.websiteList.size()) {
      Intent intent = new Intent(this, WebActivity.class);
      intent.putExtra("url", home.websiteList.get(index).url);
      startActivityForResult(intent, RequestCode.REQUEST_WEBSITE_READ.ordinal());
    }
  }

  @JavascriptInterface
  public void onBook(int index) {
    if (index < home.bookList.size()) {
      // The flag is tested only after the range check, so a bad index never sets it and never
      // blocks later taps.
      if (disabled) return; // 书籍页面返回之前不再打开其它书籍
      disabled = true;

      Intent intent = new Intent(this, BookActivity.class);
      intent.putExtra("book_index", index);
      startActivityForResult(intent, RequestCode.REQUEST_BOOK_READ.ordinal());
    }
  }

  @JavascriptInterface
  public void onDocument(int index) {
    if (index < home.folderList.size()) {
      home.folderList.set(index);
      Intent intent = new Intent(this, DocumentActivity.class);
      intent.putExtra("folder", home.folderList.get(index));
      startActivityForResult(intent, RequestCode.REQUEST_DOCUMENT_READ.ordinal());
    }
  }

  @JavascriptInterface
  public void editWebsites() {
    Intent intent = new Intent(this, EditWebsites.class);
    startActivityForResult(intent, RequestCode.REQUEST_WEBSITE_EDIT.ordinal());
  }

  @JavascriptInterface
  public void editBooks() {
    Intent intent = new Intent(this, EditBooks.class);
    // EditBooks answers with bit flags that onActivityResult reads: bit 1 reloads the books, bit 2
    // reloads the fonts.
    intent.putExtra("books", home.bookList.getBooks());
    intent.putExtra("fonts", home.fonts);
    startActivityForResult(intent, RequestCode.REQUEST_BOOK_EDIT.ordinal());
  }

  @JavascriptInterface
  public void editDocuments() {
    Intent intent = new Intent(this, EditDocuments.class);
    intent.putExtra("folderlist", home.folderList);
    startActivityForResult(intent, RequestCode.REQUEST_DOCUMENT_EDIT.ordinal());
  }

  @JavascriptInterface
  public void about() {
    Intent intent = new Intent(this, AboutActivity.class);
    startActivityForResult(intent, RequestCode.REQUEST_ABOUT.ordinal());
  }

  @JavascriptInterface
  public void privacy(int which) {
    Intent intent = new Intent(this, AboutWebview.class);
    // 0 opens the agreement page; any other value opens the privacy page.
    if (which == 0) {
      intent.putExtra("page", "agreement");
    } else {
      intent.putExtra("page", "privacy");
    }
    startActivityForResult(intent, RequestCode.REQUEST_PRIVACY.ordinal());
  }

  @JavascriptInterface
  public void addWebsites() {
    Intent intent = new Intent(this, AddWebsites.class);
    startActivityForResult(intent, RequestCode.REQUEST_WEBSITE_ADD.ordinal());
  }

  @JavascriptInterface
  public void addBooks() {
    Intent intent = new Intent(this, AddBooks.class);
    startActivityForResult(intent, RequestCode.REQUEST_BOOK_ADD.ordinal());
  }

  @JavascriptInterface
  public void addDocuments() {
    Intent intent = new Intent(this, AddDocuments.class);
    startActivityForResult(intent, RequestCode.REQUEST_DOCUMENT_ADD.ordinal());
  }

  /**
   * Shows the update dialog with both buttons disabled while VersionCheckThread fetches the remote
   * version and posts it to a new UpdateHandler as message 1. UpdateHandler re-enables Cancel, and
   * enables OK only for a newer version. OK starts ApkDownloadThread, whose message 3 installs on
   * success and closes the dialog.
   */
  @JavascriptInterface
  public void onClickUpdate() {
    if (Looper.myLooper() != Looper.getMainLooper()) { // 由WebView的线程调用时，转到UI线程中创建对话框
      runOnUiThread(this::onClickUpdate);
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
    View layout = getLayoutInflater().inflate(R.layout.update_app_version_dialog, null);
    builder.setView(layout).setCancelable(false);
    AlertDialog dialog = builder.create();

    Window window = dialog.getWindow();
    View decor = window.getDecorView();
    // Centers the dialog at about dialogWidth with at least 6 px per side. For example, a 1600 px
    // window with 1100 gives 250 px per side, while a 1080 px window with 1100 gives max(12, -20)
    // = 12, so 6 px per side.
    int margin = Math.max(12, getWindow().getDecorView().getWidth() - this.dialogWidth);
    margin = margin / 2;
    decor.setPadding(margin, 0, margin, 0);
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // Views inside the dialog are looked up only after show(), which installs the dialog's
    // content.
    dialog.show();

    TextView message = dialog.findViewById(R.id.message);
    message.setText("更新\u201c阅读时光\u201d版本");

    String localVersion = appVersion.getLocalVersion();
    String versionText = "当前版本" + localVersion + "，最新版本";
    TextView version = dialog.findViewById(R.id.version);
    version.setText(versionText + "…");

    dialog.findViewById(R.id.button_ok).setEnabled(false);
    dialog.findViewById(R.id.button_cancel).setEnabled(false);

    final UpdateHandler handler = new UpdateHandler(MainActivity.this, version, versionText, dialog);
    // Must be set before the thread below starts, because message 1 compares against it.
    handler.localVersion = localVersion;

    class VersionCheckThread extends Thread {
      private final UpdateHandler handler;
      VersionCheckThread(UpdateHandler handler) {
        this.handler = handler;
      }
      @Override
      public void run() {
        Map<String, Object> result = appVersion.getRemoteVersion();
        Message message = handler.obtainMessage();
        message.what = 1;
        // A failed lookup sends obj = null, so the dialog keeps the "…" text and only Cancel is
        // re-enabled.
        if (result == null) {
          message.obj = null;
        } else {
          message.obj = result.get("version");
          // remoteUrl is stored before the message is sent, so it is in place before OK can be
          // enabled and ApkDownloadThread reads it.
          handler.remoteUrl = (String) result.get("download");
        }
        handler.sendMessage(message);
      }
    }
    new VersionCheckThread(handler).start();

    dialog.findViewById(R.id.button_cancel).setOnClickListener(v -> dialog.dismiss());
    // Both buttons stay disabled during the download, so the dialog cannot be closed or the
    // download started twice; message 3 dismisses it.
    dialog.findViewById(R.id.button_ok).setOnClickListener(v -> {
      dialog.findViewById(R.id.button_ok).setEnabled(false);
      dialog.findViewById(R.id.button_cancel).setEnabled(false);
      new ApkDownloadThread(MainActivity.this, handler).start();
    });
  }

  @JavascriptInterface
  public void onMusicList() {
    if (Looper.myLooper() != Looper.getMainLooper()) { // 由WebView的线程调用时，转到UI线程中创建对话框
      runOnUiThread(this::onMusicList);
      return;
    }
    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.edit_musics_dialog, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
    builder.setView(layout).setCancelable(false);
    AlertDialog dialog = builder.create();

    Window window = dialog.getWindow();
    View decor = window.getDecorView();
    int margin = Math.max(12, getWindow().getDecorView().getWidth() - this.dialogWidth);
    margin = margin / 2;
    decor.setPadding(margin, 0, margin, 0);
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    // EditMusics works on the inflated layout and gets the shared handler. Its three setup calls
    // run before show(), and the message text is justified only after show(), once the dialog's
    // views exist.
    EditMusics editMusics = new EditMusics(this, layout, handler);
    editMusics.setServer();
    editMusics.setItems();
    editMusics.setOperators(dialog);
    dialog.show();

    TextView message = dialog.findViewById(R.id.message);
    Utils.justifyTextView(message);
  }

  // 音乐
  @JavascriptInterface
  public String getLastMusic() {
    // Each music getter turns the file name from home.musicList into a full path under the app's
    // external files "music" folder, e.g. "a.mp3" becomes ".../music/a.mp3". null passes straight
    // through to the page when the list has no entry.
    String music = home.musicList.getLast();
    if (music == null) {
      return null;
    } else {
      return getExternalFilesDir(null) + "/music/" + music;
    }
  }
  @JavascriptInterface
  public String getCurrentMusic() {
    String music = home.musicList.getCurrent();
    if (music == null) {
      return null;
    } else {
      return getExternalFilesDir(null) + "/music/" + music;
    }
  }
  @JavascriptInterface
  public String getNextMusic() {
    String music = home.musicList.getNext();
    if (music == null) {
      return null;
    } else {
      return getExternalFilesDir(null) + "/music/" + music;
    }
  }

  /**
   * Built without an explicit Looper while the activity is being constructed, so it handles
   * messages on the main thread. 292 runs loadMusic() and 293 runs hintUpdate() in the page; 294
   * carries the server-message result.
   */
  Handler handler = new Handler() {
    // Last state sent to hintShare, starting false, so the page is told only when the new-item
    // state flips.
    private boolean share = false;
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 292) {
        webView.evaluateJavascript("javascript:loadMusic();", null);
      } else if (msg.what == 293) {
        webView.evaluateJavascript("javascript:hintUpdate();", null);
      } else if (msg.what == 294) {
        // Only a successful request is written; on failure the badge is still recomputed from what
        // the database already holds.
        if (msg.arg1 == RequestAPIs.Callback.State.OK.ordinal()) {
          database.writeMessages((String) msg.obj);
        }

        boolean newMessage =
                database.hasNewMessages(0) || database.hasNewDocuments(0)
                || database.hasNewFriends();
        // XOR is true only on a change. For example, with share false and new messages found,
        // hintShare(true) runs after 500 ms; a later 294 message that still finds new items sends
        // nothing.
        if (share ^ newMessage) {
          share = newMessage;
          String script = "javascript:hintShare(" + share + ");";
          webView.postDelayed(() -> {
            webView.evaluateJavascript(script, null);
          }, 500);
        }
      }
    }
  };

  @JavascriptInterface
  public void onClickShare() {
    Intent intent = new Intent(this, ShareActivity.class);
    startActivityForResult(intent, RequestCode.REQUEST_SHARE.ordinal());
  }

  @JavascriptInterface
  public void onClickFinish() {
    // Also removes the task from the recent-apps list, not just this activity.
    finishAndRemoveTask();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For most requests, result code 1 means the child changed something, so Home reloads the
    // matching list and sets require for the next focus-time rebuild. The notebook result is
    // ignored, and book editing uses bit flags instead.
    if (requestCode == RequestCode.REQUEST_ABOUT.ordinal()) {
      if (resultCode == 1) {
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_NOTEBOOK.ordinal()) {

    } else if (requestCode == RequestCode.REQUEST_WEBSITE_ADD.ordinal()) {
      if (resultCode == 1) {
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_WEBSITE_READ.ordinal()) {
      if (resultCode == 1) {
        home.websiteList.loadWebsites(this);
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_WEBSITE_EDIT.ordinal()) {
      if (resultCode == 1) {
        home.websiteList.loadWebsites(this);
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_BOOK_READ.ordinal()) {
      // Cleared whatever the result code, even on back or cancel, so books can be opened again.
      disabled = false;
    } else if (requestCode == RequestCode.REQUEST_BOOK_ADD.ordinal()) {
      if (resultCode == 1) {
        home.bookList.loadBooks(this);
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_BOOK_EDIT.ordinal()) {
      // Both bits can be set together, e.g. 3 reloads both the books and the fonts.
      if ((resultCode & 1) != 0) {
        home.bookList.loadBooks(this);
        home.require = true;
      }

      if ((resultCode & 2) != 0) {
        home.loadFonts();
      }
    } else if (requestCode == RequestCode.REQUEST_DOCUMENT_ADD.ordinal()) {
      if (resultCode == 1) {
        home.folderList.loadFolders(this);
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_DOCUMENT_EDIT.ordinal()) {
      if (resultCode == 1) {
        home.folderList.loadFolders(this);
        home.require = true;
      }
    } else if (requestCode == RequestCode.REQUEST_SHARE.ordinal()) {
      if (resultCode == 1) {
        home.require = true;
      }
    }
  }
}
