/*
 * Static helpers shared by the screens: font and toast setup, pixel conversions, a network check,
 * and reading and writing files under the app's external files directory and its assets. Each
 * helper that touches external files resolves its name through external, writers go through write
 * (which first creates missing parent folders), and readers use readAll. Failures come back as
 * false, an empty array or null instead of exceptions. Remote data goes through httpGet, which
 * runs the request on a new thread and makes the caller wait until it ends; getWorkDays and
 * copyFromRemoteToExternal build on it.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.text.LineBreaker;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

public class Utils {
    // 应用服务器地址, 可由系统属性 book.server 指定
    public static String SERVER = System.getProperty("book.server", "http://203.0.113.1");

    // 把内置字体 font/MiSans.ttf 设为默认字体
    public static void setDefaultTypeface(Activity activity) {
        // Any failure here, such as a missing asset or a Typeface field that cannot be found or
        // set, is swallowed, and the platform's default typefaces stay in place.
        try {
            Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "font/MiSans.ttf");
            for (String name : new String[] {"DEFAULT", "SANS_SERIF"}) {
                // Reflection overwrites the static DEFAULT and SANS_SERIF fields, so only code
                // that reads them after this call gets the bundled font.
                Field field = Typeface.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, typeface);
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager is treated like having no active network, so the method returns false
        // instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getWebViewInitialScale(Context context) {
        // Gives the density as a whole percentage for WebView.setInitialScale; a density of 2.75
        // gives 275.
        return (int) (context.getResources().getDisplayMetrics().density * 100);
    }

    public static int dpToPx(int dp) {
        // Uses the system's display metrics rather than an activity's, and the added 0.5 rounds to
        // the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static void justifyTextView(TextView textView) {
        // Inter-word justification needs API 26; on older versions the TextView is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    public static void showToast(Activity activity, String message) {
        // The layout is inflated without a parent, and the R.id.message view inside it receives
        // the text.
        View layout = activity.getLayoutInflater().inflate(R.layout.toast_custom, null);
        TextView text = layout.findViewById(R.id.message);
        text.setText(message);
        Toast toast = new Toast(activity);
        // The toast is centred and raised by 10 pixels.
        toast.setGravity(Gravity.CENTER, 0, -10);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    // ---------------------------------------------------------------- assets

    public static byte[] loadAssetBin(Context context, String name) {
        // An asset that is missing or unreadable yields an empty array, so callers cannot tell a
        // missing asset from an empty one.
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static String loadAssetTxt(Context context, String name) {
        return new String(loadAssetBin(context, name), StandardCharsets.UTF_8);
    }

    public static boolean copyFromAssetToExternal(Context context, String asset, String name) {
        try (InputStream in = context.getAssets().open(asset)) {
            // The target file is overwritten, not appended to, and the whole asset is held in
            // memory before it is written.
            return write(external(context, name), readAll(in), false);
        } catch (IOException e) {
            return false;
        }
    }

    // 下载到外部文件; 网络操作在另一线程进行, 可在UI线程调用
    public static boolean copyFromRemoteToExternal(Context context, String url, String name) {
        // A null from httpGet means the request failed or answered with something other than 200,
        // and then nothing is written.
        byte[] data = httpGet(url);
        return data != null && write(external(context, name), data, false);
    }

    // 压缩的数据块(zlib)
    public static byte[] decompress(byte[] data) {
        // The input must be a zlib stream; corrupt or truncated data makes the read throw, and the
        // result is an empty array.
        try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data))) {
            return readAll(in);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // 网站图标: 已下载的 ico/<icon>, 否则为内置资源
    public static String getFavicon(Context context, String icon) {
        File file = external(context, "ico/" + icon);
        // The downloaded file is used only for a non-empty name that names a regular file;
        // otherwise the relative "ico/" path is returned as is.
        if (icon.length() > 0 && file.isFile()) {
            return "file://" + file.getAbsolutePath();
        }
        return "ico/" + icon;
    }

    // 某年的节假日与调休工作日, 每行 YYYYMMDD 或 YYYYMMDD:名称; 无法访问服务器时为空
    public static String getWorkDays(int year) {
        // The year is appended to the query unchanged; a failed request gives an empty string
        // instead of null.
        byte[] data = httpGet(SERVER + "/request.php?get_workdays=" + year);
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            // Lines shorter than eight characters after trimming, such as blank lines or a
            // trailing carriage return on its own, are dropped; each kept line ends with a
            // newline.
            if (line.length() >= 8) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- external files

    public static boolean saveExternal(Context context, String dir, String name, byte[] data) {
        // dir and name are joined without a separator, so dir must end with "/" (for example
        // "book/" + "a.txt").
        return write(external(context, dir + name), data, false);
    }

    public static boolean appendExternal(Context context, String dir, String name, byte[] data) {
        return write(external(context, dir + name), data, true);
    }

    public static boolean saveExternalTxt(Context context, String dir, String name, String txt) {
        return saveExternal(context, dir, name, txt.getBytes(StandardCharsets.UTF_8));
    }

    public static String loadExternalTxt(Context context, String dir, String name) {
        // Unlike loadAssetBin, a missing or unreadable file gives null here.
        try (InputStream in = new FileInputStream(external(context, dir + name))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // 删除文件, 或目录及其内容
    public static boolean deleteExternal(Context context, String dir, String name) {
        // The result is only whether the top-level entry was removed; failures inside a directory
        // are not reported.
        return delete(external(context, dir + name));
    }

    public static boolean renameExternal(Context context, String dir, String oldName, String newName) {
        // Both names are resolved in the same dir; renameTo returns false when the move fails.
        return external(context, dir + oldName).renameTo(external(context, dir + newName));
    }

    private static File external(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name);
    }

    private static boolean delete(File file) {
        // listFiles returns null for a regular file, which ends the recursion; a directory's
        // children are removed first because a non-empty directory cannot be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        return file.delete();
    }

    private static boolean write(File file, byte[] data, boolean append) {
        File parent = file.getParentFile();
        // The result of mkdirs is ignored; if the folders cannot be made, opening the stream
        // throws and the method returns false.
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // With append false, an existing file is truncated before the data is written.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads in 8 KB chunks until read reports end of stream with -1.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // GET 请求的响应体, 失败为 null; 在另一线程中进行并等待其结束
    private static byte[] httpGet(String address) {
        // A one-element array lets the lambda hand its result back; the join below makes the
        // worker's write visible to this thread.
        final byte[][] result = new byte[1][];
        Thread thread = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(address).openConnection();
                // Connecting and each read are limited to 3 seconds, so a silent server makes the
                // request fail instead of hanging forever.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // Any status other than 200 leaves the result null, the same as an I/O error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        result[0] = readAll(in);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        thread.start();
        try {
            // The calling thread blocks here until the worker finishes.
            thread.join();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the flag is restored and whatever result exists so far
            // (possibly null) is returned while the worker may still be running.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
