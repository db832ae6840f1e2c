package com.quanovia.book;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the app server, Utils.SERVER + "/request.php?<action>". Parameters go as a form
 * body; replies are {"code":0,"info":...}, where code 1 means bad parameters and code 2 an
 * unknown number. The asynchronous calls answer on their own thread.
 */
public class RequestAPIs {

    public interface Callback {
        enum State { OK, PARAMS_ERR, NETWORK_ERR, YDSGID_ERR, SERVER_ERR }

        void onResult(State state, String result);
    }

    // the number of logs one postAction uploads
    private static final int LOG_COUNT = 100;

    // posts params (name, value, name, value...) to the action and returns the reply text
    private static String post(String action, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(params[i]).append('=');
            if (params[i + 1] != null) {
                body.append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Utils.SERVER + "/request.php?" + action);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // one request: the state from the reply's code, and its info when the state is OK
    private static void request(Callback callback, String action, String... params) {
        Callback.State state;
        String result = null;
        try {
            JSONObject json = new JSONObject(post(action, params));
            int code = json.getInt("code");
            if (code == 0) {
                state = Callback.State.OK;
                Object info = json.opt("info");
                result = info == null ? "" : info.toString();
            } else if (code == 1) {
                state = Callback.State.PARAMS_ERR;
            } else if (code == 2) {
                state = Callback.State.YDSGID_ERR;
            } else {
                state = Callback.State.SERVER_ERR;
            }
        } catch (IOException e) {
            state = Callback.State.NETWORK_ERR;
        } catch (JSONException e) {
            state = Callback.State.SERVER_ERR;
        }
        callback.onResult(state, result);
    }

    private static void requestAsync(Callback callback, String action, String... params) {
        new Thread(() -> request(callback, action, params)).start();
    }

    private static String myself(Context context) {
        return String.valueOf(MyPreferences.getInstance(context).get().getInt("ydsg_id", 0));
    }

    /**
     * Registers this install with the fields the privacy dialog stored; the server's number is
     * kept as ydsg_id and user_info turns true. Nothing is sent before those fields exist.
     */
    public static void postInfo(SharedPreferences prefs) {
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            return;
        }
        requestAsync((state, result) -> {
            if (state == Callback.State.OK) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("ydsg_id", Integer.parseInt(result));
                    editor.putBoolean("user_info", true);
                    editor.commit();
                } catch (NumberFormatException ignored) {
                }
            }
        }, "post_info",
                "uuid", uuid,
                "android_id", prefs.getString("android_id", ""),
                "device_brand", prefs.getString("device_brand", ""),
                "device_model", prefs.getString("device_model", ""),
                "sys_ver", prefs.getString("sys_ver", ""),
                "reg_time", prefs.getString("reg_time", ""));
    }

    /**
     * Uploads the logs not sent yet ("tm[sep]act" joined by "[end]") and marks them sent once the
     * server took them; the database is used on the activity's thread only.
     */
    public static void postAction(Activity activity, SharedPreferences prefs) {
        Database database = Database.getInstance(activity);
        List<Database.Log> logs = database.readLogs(LOG_COUNT);
        if (logs.size() == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Database.Log log : logs) {
            text.append(log.tm).append("[sep]").append(log.act).append("[end]");
        }
        requestAsync((state, result) -> {
            if (state == Callback.State.OK) {
                activity.runOnUiThread(() -> database.updateLogs(logs));
            }
        }, "post_action", "ydsg_id", String.valueOf(prefs.getInt("ydsg_id", 0)), "logs", text.toString());
    }

    /**
     * Messages sent to me, "id[sep]text[sep]tm" joined by "[end]"; the server gives each once.
     */
    public static void receiveMessages(Context context, Callback callback) {
        requestAsync(callback, "receive_messages", "ydsg_id", myself(context));
    }

    public static void sendMessage(Context context, int friend, String text, Callback callback) {
        requestAsync(callback, "send_message", "ydsg_id", myself(context),
                "friend", String.valueOf(friend), "text", ShareFiles.getStringBase64(text));
    }

    /**
     * "id:accepted,...|id:accepted,...": the requests I sent, then those sent to me.
     */
    public static void updateFriends(Context context, Callback callback) {
        requestAsync(callback, "update_friends", "ydsg_id", myself(context));
    }

    /**
     * Type 0 asks ydsgId to be a friend, type 1 accepts the request ydsgId sent.
     */
    public static void sendFriend(Context context, int type, int ydsgId, Callback callback) {
        requestAsync(callback, "send_friend", "ydsg_id", myself(context),
                "type", String.valueOf(type), "friend", String.valueOf(ydsgId));
    }

    /**
     * Packs a book (TXT) or a document folder (DIR) into share/<name>_<suffix> and offers it to
     * the friend. The result is "ok" when the server already holds the file, or "doc<id>" when it
     * has to be uploaded with sendDocument.
     */
    public static void sendShare(Context context, int friend, String name, String suffix, Callback callback) {
        String root = context.getExternalFilesDir(null) + "";
        String ydsgId = myself(context);
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            if (suffix.equals("TXT")) {
                files.add(new File(root + "/book/" + name + ".txt"));
                files.add(new File(root + "/book/" + name + ".idx"));
            } else {
                File[] list = new File(root + "/pdf/" + name).listFiles();
                if (list != null) {
                    for (File file : list) {
                        if (file.isFile()) {
                            files.add(file);
                        }
                    }
                }
                files.add(new File(root + "/pdf/" + name + ".idx"));
            }
            // a book never opened has no .idx yet
            files.removeIf(file -> !file.exists());
            long size = 0, modified = 0;
            for (File file : files) {
                size += ShareFiles.getFileSize(file.getPath());
                modified = Math.max(modified, ShareFiles.getFileLastModified(file.getPath()));
            }
            new File(root + "/share").mkdirs();
            File zip = new File(root + "/share/" + name + "_" + suffix);
            zip.delete();
            if (!ShareFiles.zipFiles(files, zip.getPath(), ShareDocumentActivity.SHARE_PASSWD)) {
                callback.onResult(Callback.State.PARAMS_ERR, null);
                return;
            }
            request(callback, "send_share", "ydsg_id", ydsgId, "friend", String.valueOf(friend),
                    "name", ShareFiles.getStringBase64(name), "suffix", suffix,
                    "size", String.valueOf(size), "time", ShareFiles.timeString(modified));
        }).start();
    }

    /**
     * Uploads the packed file (base64) for docId.
     */
    public static void sendDocument(Context context, long docId, String fileName, Callback callback) {
        String data = ShareFiles.getFileBase64(fileName);
        requestAsync(callback, "send_document", "ydsg_id", myself(context),
                "doc_id", String.valueOf(docId), "data", data);
    }

    /**
     * Shares sent to me, "id[sep]docId[sep]name[sep]suffix[sep]tm" joined by "[end]".
     */
    public static void receiveShares(Context context, Callback callback) {
        requestAsync(callback, "receive_shares", "ydsg_id", myself(context));
    }

    /**
     * The shared file of docId, base64.
     */
    public static void receiveDocument(Context context, long docId, Callback callback) {
        requestAsync(callback, "receive_document", "ydsg_id", myself(context), "doc_id", String.valueOf(docId));
    }

    // runs the request on a thread and waits for it
    private static JSONArray getList(String action, String... params) {
        JSONArray[] list = new JSONArray[]{new JSONArray()};
        Thread t = new Thread(() -> request((state, result) -> {
            if (state == Callback.State.OK) {
                try {
                    list[0] = new JSONArray(result);
                } catch (JSONException ignored) {
                }
            }
        }, action, params));
        try {
            t.start();
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return list[0];
    }

    /**
     * The websites AddWebsites offers (category, name, url); empty on failure.
     */
    public static List<AddWebsites.Website> getWebsites(SharedPreferences prefs) {
        List<AddWebsites.Website> websites = new ArrayList<>();
        JSONArray list = getList("get_websites", "ydsg_id", String.valueOf(prefs.getInt("ydsg_id", 0)));
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (object != null) {
                websites.add(new AddWebsites.Website(object.optString("cate"),
                        object.optString("name"), object.optString("url")));
            }
        }
        return websites;
    }

    /**
     * The book sites AddBooks lists above the user's own; empty on failure.
     */
    public static List<AddBooks.NameUrl> getBookSites() {
        List<AddBooks.NameUrl> sites = new ArrayList<>();
        JSONArray list = getList("get_booksites");
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (object != null) {
                sites.add(new AddBooks.NameUrl(object.optString("name"), object.optString("url")));
            }
        }
        return sites;
    }
}
