/*
 * Keeps one shared list of website entries, each with a name, url, icon file name and favor flag,
 * and stores it as comma-separated lines in a my_websites file in the app's external files folder.
 * When that file is absent, the list is loaded from a bundled asset of the same name. A read-write
 * lock guards the list: lookups take the shared lock and changes take the write lock, so the UI
 * and a background thread can use it together. After each load, if any entry still has
 * FAVOR_UNINIT and the network check passes, a thread fetches icons over HTTPS. It tries
 * /favicon.ico first, then a "shortcut icon" link in the site's home page, saves the image under
 * an ico folder, marks the entry FAVOR_INIT and rewrites the file.
 */
package com.quanovia.book;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class WebsiteList
{
    //a single entry of the website list
    public static class Website
    {
        /**
         * favors() sets FAVOR_INIT once an entry has been tried, whether or not an icon was found,
         * so a site without an icon is not fetched again on later loads.
         */
        public static final int FAVOR_UNINIT = 0;
        public static final int FAVOR_INIT   = 1;

        public String name;
        public String url;
        /**
         * After a download this is a bare file name such as "<millis>.ico" inside the ico folder;
         * entries from the asset keep whatever the file gave.
         */
        public String icon;
        public int favor;

        Website(String name, String url, String icon, int favor)
        {
            this.name = name;
            this.url  = url;
            this.icon = icon;
            this.favor= favor;
        }
    }

    /**
     * volatile makes a thread that sees a non-null instance also see it fully constructed, which
     * the unlocked first check in getInstance depends on.
     */
    private static volatile WebsiteList instance;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final ArrayList<Website> websites = new ArrayList<>();

    /**
     * The outer check skips locking once the list exists; the inner check stops two threads that
     * both saw null from each creating a list.
     */
    public static WebsiteList getInstance()
    {
        if(WebsiteList.instance == null)
            synchronized (WebsiteList.class)
            {
                if(WebsiteList.instance == null)
                    WebsiteList.instance = new WebsiteList();
            }
        return WebsiteList.instance;
    }

    private WebsiteList(){}

    public void loadWebsites(final Context context)
    {
        try
        {
            // The list is cleared and refilled, so no reader may see it half loaded.
            lock.writeLock().lock();

            String filePath = context.getExternalFilesDir(null) + "/my_websites";
            InputStream is = null;
            File file = new File(filePath);

            if(file.exists()) is = new FileInputStream(filePath);
            else is = context.getAssets().open("my_websites");

            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            // The list is cleared only after the source opened, so a failed open throws
            // IOException before this and keeps the old entries.
            websites.clear();

            try
            {
                for(String line = ""; (line = r.readLine()) != null; )
                {
                    line = line.trim();

                    if(line.length() == 0) continue;

                    String[] info = line.split(",");

                    // A line needs four fields (name,url,icon,favor). A comma inside the name
                    // gives more, and the last three are then url, icon and favor.
                    if(info.length < 4) continue;

                    int n = info.length;
                    int favor = Integer.parseInt(info[n - 1]);

                    String name = String.join(",", Arrays.copyOfRange(info, 0, n - 3));
                    Website w = new Website(name, info[n - 3], info[n - 2], favor);

                    websites.add(w);
                }
            }
            finally
            {
                // Closing the underlying stream also releases the reader wrapped around it, and
                // happens even if a line fails to parse.
                is.close();
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Released before favors runs so the background thread can take the lock.
            lock.writeLock().unlock();
            //initial the favors
            favors(context);
        }
    }

    /**
     * Rewrites the whole external file under the write lock and returns false on any IOException.
     * createNewFile does nothing if the file exists, and FileWriter then truncates it.
     */
    public boolean saveWebsite(final Context context)
    {
        try
        {
            lock.writeLock().lock();

            String filePath = context.getExternalFilesDir(null) + "/my_websites";
            File file = new File(filePath);
            file.createNewFile();

            FileWriter w = new FileWriter(file);

            try
            {
                for(int i = 0; i < websites.size(); i++)
                {
                    Website tmp = websites.get(i);
                    String line = String.format("%s,%s,%s,%d\n", tmp.name, tmp.url, tmp.icon, tmp.favor);
                    w.write(line);
                }

                w.flush();
            }
            finally
            {
                w.close();
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            lock.writeLock().unlock();
        }

        return true;
    }

    public int size()
    {
        lock.readLock().lock();
        int size = websites.size();
        lock.readLock().unlock();
        return size;
    }

    /**
     * Returns null for an index outside the list instead of throwing, which the icon thread relies
     * on when entries are removed while it runs.
     */
    Website get(int pos)
    {
        Website w = null;
        lock.readLock().lock();

        if(pos >= 0 && pos < websites.size()) w = websites.get(pos);
        lock.readLock().unlock();

        return w;
    }

    /**
     * Reordering does not disturb the icon thread, because it updates entries by object, not by
     * index.
     */
    public void swap(int p1, int p2)
    {
        lock.writeLock().lock();
        Collections.swap(websites, p1, p2);
        lock.writeLock().unlock();
    }

    public void add(Website w)
    {
        lock.writeLock().lock();
        websites.add(w);
        lock.writeLock().unlock();
    }

    public void remove(int pos)
    {
        lock.writeLock().lock();
        if(pos >= 0 && pos < websites.size()) websites.remove(pos);
        lock.writeLock().unlock();
    }

    public boolean contain(String url)
    {
        lock.readLock().lock();
        try
        {
            for(int i = 0; i < websites.size(); i++)
            {
                String u = websites.get(i).url;
                if(u.equals(url) || u.equals(url + "/")) return true;
            }

            return false;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Scans under the read lock and returns early when every entry has FAVOR_INIT or
     * Utils.isNetworkAvailable returns false; otherwise the network work runs on a new thread.
     */
    private void favors(final Context context)
    {
        boolean hasUninitFavor = false;

        lock.readLock().lock();

        for(int i = 0; i < websites.size(); i++)
            if(websites.get(i).favor == Website.FAVOR_UNINIT)
            {
                hasUninitFavor = true;
                break;
            }

        lock.readLock().unlock();

        if(!hasUninitFavor) return;

        //if no network return directly
        if(!Utils.isNetworkAvailable(context)) return;


        new Thread(() ->
        {
            // Each size() and get(i) call takes the lock separately, so the list can change
            // between them.
            int size = size();
            boolean needSave = false;

            for(int i = 0; i < size; ++i)
            {
                Website w = get(i);

                // The list may have shrunk since size() was read.
                if(w == null || w.favor == Website.FAVOR_INIT) continue;

                //get the base url
                String url    = w.url;
                String prefix = WebActivity.prefix(url);
                int pos = url.indexOf('/', prefix.length() > 0 ? 0 : url.indexOf("://") + 3);
                // Keeps only the part of the url before its first '/' after any scheme, so
                // "a.com/news" (pos 5) gives the prefix plus "a.com".
                String baseURL = (pos >= 0) ? prefix + url.substring(0, pos) : prefix + url;

                // A direct favicon.ico at the site root is tried first; the home page is fetched
                // and parsed only when that gives nothing.
                String fileName = savefavorIcon(context, baseURL + "/favicon.ico");

                if(fileName == null)
                {
                    String faviconURL = getShortcutIcon(baseURL);
                    if(faviconURL != null)
                        fileName = savefavorIcon(context, faviconURL);
                }

                //modify the info
                lock.writeLock().lock();

                // The entry itself is updated, and only while it is still listed: it may have been
                // moved or removed, or the list reloaded, during the download.
                if(websites.contains(w))
                {
                    if(fileName != null) w.icon = fileName;
                    w.favor = Website.FAVOR_INIT;
                    needSave = true;
                }

                //release the lock
                lock.writeLock().unlock();
            }

            // One save after the loop covers every updated entry. saveWebsite takes the write lock
            // itself, so it is called after this thread has released it.
            if(needSave) saveWebsite(context);
        }).start();
    }

    /**
     * Downloads one icon and returns its bare file name, or null. It accepts only a 200 response
     * with a positive Content-Length and an image content type, so a response of unknown length
     * (-1) is rejected. A missing content type throws and is caught.
     */
    private String savefavorIcon(final Context context, String faviconURL)
    {
        //get the icon
        HttpsURLConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        String fileName = null;
        String filePath = null;

        try
        {
            URL url = new URL(faviconURL);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);

            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Asking for identity encoding requests an uncompressed body, so the bytes written to
            // disk are the image as served.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.connect();

            if(con.getResponseCode() == HttpsURLConnection.HTTP_OK &&
                    con.getContentLength() > 0 &&
                    con.getContentType().contains("image/"))
            {
                String icoPath = context.getExternalFilesDir(null) + "/ico";
                File dir = new File(icoPath);
                if (!dir.exists()) dir.mkdir();

                long now = System.currentTimeMillis();
                // The name comes from the current millisecond and always ends in .ico, whatever
                // the image format is.
                filePath = icoPath + "/" + now + ".ico";
                os = new FileOutputStream(filePath);
                is = con.getInputStream();

                byte buf[] = new byte[1024];

                for (int len = 0; (len = is.read(buf)) != -1; )
                    os.write(buf, 0, len);

                os.flush();
                os.close();
                is.close();

                fileName = now + ".ico";
            }

            con.disconnect();
        }
        catch (Exception e)
        {
            // Any failure, including a timeout or a plain http url failing the HttpsURLConnection
            // cast, gives null so the caller can try the next source. A partial file is removed.
            fileName = null;
            try
            {
                if(os != null) os.close();
                if(is != null) is.close();
            }
            catch (IOException e1) {}
            if(filePath != null) new File(filePath).delete();
            if(con != null) con.disconnect();
        }

        return  fileName;

    }

    /**
     * Fetches the base page and returns an absolute url from the first line containing a <link
     * ...shortcut icon...> tag, or null. The match is case-sensitive and must fit on one line, so
     * a tag split over lines or with only rel="icon" is not found.
     */
    private String getShortcutIcon(final String baseURL)
    {
        HttpsURLConnection con = null;
        try
        {
            String faviconURL = null;

            URL url = new URL(baseURL);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Accept", "text/html");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36");

            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);

            if(con.getResponseCode() == HttpsURLConnection.HTTP_OK
                    && con.getContentType().contains("text/html"))
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));

                for(String line = ""; (line = r.readLine()) != null;)
                {
                    Pattern pt = Pattern.compile("<link[^>]*shortcut icon[^>]*>");
                    Matcher m = pt.matcher(line);

                    if(m.find())
                    {
                        line = line.substring(m.start(), m.end());
                        Pattern pt1 = Pattern.compile("href=\"[^\"]*\"");
                        Matcher m1 = pt1.matcher(line);

                        //no href in the shortcut icon link, give up
                        if(!m1.find()) break;

                        line = line.substring(m1.start(), m1.end());
                        // The match always begins with href=" (six characters) and ends with a
                        // quote, so for href="/img/f.png" this leaves /img/f.png.
                        faviconURL = line.substring(6, line.length() - 1);

                        if(faviconURL.startsWith("http"))
                        {
                            //already an absolute url
                        }
                        else if(faviconURL.startsWith("//"))
                        {
                            // protocol-relative, e.g. "//cdn.a.com/a.png"
                            faviconURL = "https:" + faviconURL;
                        }
                        else if(faviconURL.startsWith("/"))
                        {
                            faviconURL = baseURL + faviconURL;
                        }
                        else
                        {
                            faviconURL = baseURL + "/" + faviconURL;
                        }

                        break;
                    }
                }

                r.close();
            }

            con.disconnect();
            // Still null here when the response was not 200, was not HTML, or no line held a
            // matching tag.
            return faviconURL;
        }
        catch (Exception e)
        {
            // Disconnecting also closes the reader's stream.
            if(con != null) con.disconnect();
        }

        return null;
    }
}
