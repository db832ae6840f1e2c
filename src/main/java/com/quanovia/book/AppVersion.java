/*
 * Checks whether a newer app build is published on the server, downloads its package and opens the
 * system installer for it. One shared instance keeps the context and the installed version name
 * read once at construction. checkNewVersion reads a cached remote version from shared
 * preferences, refreshes it on a background thread through getRemoteVersion when the cache is
 * missing or over a day old, and posts message 293 to the caller's Handler when the local version
 * is lower. getRemoteApk writes the package to a fixed file that installApk later opens, so the
 * download must finish first; installApk simply returns when the file is absent.
 */
package com.quanovia.book;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {

    private final Context context;
    private String localVersion;

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile AppVersion instance = null;

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static AppVersion getInstance(final Context c) {
        if (instance == null) {
            synchronized (WebsiteList.class) {
                if (instance == null) {
                    instance = new AppVersion(c);
                }
            }
        }
        return instance;
    }

    private AppVersion(final Context c) {
        context = c;
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version parses as a single zero segment in compareVersion, so any remote
            // version with a nonzero segment counts as newer.
            localVersion = "";
        }
    }

    public String getLocalVersion() { return localVersion; }

    // 按点分隔的各段数字比较版本号，如 1.9 < 1.10
    static int compareVersion(String a, String b) {
        // Missing or non-numeric segments count as 0, so "1.2" equals "1.2.0"; "1.9" vs "1.10"
        // compares 9 with 10 and returns -1. The 1 to 9 digit limit keeps parseInt within int
        // range.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length || i < y.length; i++) {
            int p = i < x.length && x[i].matches("\\d{1,9}") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d{1,9}") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    public synchronized void checkNewVersion(final Handler h) {
        long cur = System.currentTimeMillis();
        MyPreferences myPreferences = MyPreferences.getInstance(context);
        SharedPreferences config = myPreferences.get();
        long last = config.getLong("remote_timestamp", 0);
        String remoteVersion = config.getString("remote_version", null);
        // 86400000 ms is 24 hours. The timestamp is written only after a successful fetch, so a
        // failed fetch is retried on the next call.
        if ((cur - last) > 86400000L || remoteVersion == null) {
            new Thread(() -> {
                Map<String, Object> remote = getRemoteVersion();
                if (remote != null && remote.containsKey("version")) {
                    String v = (String) remote.get("version");
                    if (v != null) {
                        // 更新config
                        SharedPreferences.Editor editor = config.edit();
                        // Stores the time captured before the thread started, not the time the
                        // response arrived.
                        editor.putLong("remote_timestamp", cur);
                        editor.putString("remote_version", v);
                        editor.commit();
                        if (compareVersion(localVersion, v) < 0) {
                            // 提示更新
                            Message msg = new Message();
                            msg.what = 293;
                            // The one second delay applies to both the fresh and the cached path.
                            h.sendMessageDelayed(msg, 1000);
                        }
                    }
                }
            }).start();
        }
        else {
            // Cache is fresh, so the comparison uses the stored version with no network request.
            if (compareVersion(localVersion, remoteVersion) < 0) {
                // 提示更新
                Message msg = new Message();
                msg.what = 293;
                h.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Returns null when connecting, reading or parsing fails, or when "code" is not 0; otherwise
     * the map holds the strings found under "version" and "download".
     */
    public synchronized Map<String, Object> getRemoteVersion() {
        HttpURLConnection conn = null;
        Map<String, Object> r = null;
        try {
            URL url = new URL(Utils.SERVER + "/request.php?get_version");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            // HttpURLConnection throws IOException here for error statuses, so those also end with
            // null.
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            JSONObject json = new JSONObject(response.toString());
            // 成功则 {"code":0, "info":{"version":..., "download":...}}
            int code = json.getInt("code");
            if (code == 0) {
                JSONObject info = json.getJSONObject("info");
                r = new HashMap<>();
                r.put("version", info.getString("version"));
                r.put("download", info.getString("download"));
            }
        }
        catch (IOException | JSONException ignored) {
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return r;
    }

    /**
     * Returns true only for an HTTP 200 whose body was fully copied; any exception or other status
     * gives false. Progress goes to dh as what 2 with the percent in arg1.
     */
    public synchronized boolean getRemoteApk(String address, Handler dh) {
        if (address == null) {
            return false;
        }
        HttpURLConnection conn = null;
        boolean r = false;
        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                int contentLength = conn.getContentLength();
                // Each download overwrites the same file that installApk reads.
                String apkStore = context.getExternalFilesDir(null) + "/yuedushiguang.apk";
                try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(new File(apkStore))) {
                    int read, totalBytes = 0, lastPercent = 0;
                    byte[] data = new byte[4096];
                    while ((read = is.read(data)) != -1) {
                        os.write(data, 0, read);
                        totalBytes += read;
                        // Rounds to the nearest percent: with 200000 bytes expected, 4096 read
                        // gives 2.048 + 0.5, so 2. A message is sent only when this rises above
                        // the last sent value.
                        int curPercent = (int) ((totalBytes * 100.0 / contentLength) + 0.5);
                        if (curPercent > lastPercent) {
                            Message msg = dh.obtainMessage();
                            msg.what = 2;
                            msg.arg1 = curPercent;
                            dh.sendMessage(msg);
                            lastPercent = curPercent;
                        }
                    }
                    os.flush();
                }
                r = true;
            }
        }
        catch (Exception ignored) {
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return r;
    }

    public synchronized void installApk() {
        String apkStore = context.getExternalFilesDir(null) + "/yuedushiguang.apk";
        File file = new File(apkStore);
        if (!file.exists()) {
            return;
        }
        // From Android 7 a file URI handed to another app is rejected, so a content URI from the
        // FileProvider with authority package name plus ".fileprovider" is used, and the read
        // grant lets the installer open it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(
                    FileProvider.getUriForFile(context,
                            context.getPackageName() + ".fileprovider",
                            file),
                    "application/vnd.android.package-archive"
            );
            context.startActivity(install);
        }
        else {
            // Older versions accept a plain file URI, so no permission grant is needed.
            Uri uri = Uri.parse("file://" + file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

}
