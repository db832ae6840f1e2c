/*
 * Keeps one shared novel's table of contents and reading position, and cuts chapters out of the
 * text file when asked. loadBook either restores the charset, titles, character offsets and source
 * links from a .idx file beside the book, or scans the text once, picking UTF-8 or GBK from the
 * first 256 bytes, recording a title and offset at each heading line, adding an "[END]" entry at
 * the total length and writing the .idx. getChapterContent then reads from offsets[index] up to
 * offsets[index+1]. saveChapter grows a book fetched page by page by appending to both files and
 * reloading the index. Public members share one read-write lock, and the private helpers that
 * touch fields run while a caller holds the write lock.
 */
package com.quanovia.book;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide singleton; the fields below stay valid together only while accessed under lock,
 * since loading rewrites several of them in one step.
 */
public class Book {
    // ----------------------------------------------------------------------------
    // 声明变量

    private final ReentrantReadWriteLock lock; // 读写锁
    /**
     * Volatile so the double-checked read in getInstance never sees a partly built object.
     */
    private static volatile Book instance; // 单例模式
    private int index; // 当前小说章节在小说中的索引(从0开始)
    /**
     * Stays equal to titles.size() - 1 after every load, so valid chapter indices are 0 to number
     * - 1 and index + 1 always reaches an offset.
     */
    private int number; // 小说目录的总章节数(titles长度减1,最后一项标题为“[END]”)
    private int scroll; // 当前章节阅读界面的滚动条进度
    private String filename; // 小说名+扩展名
    private String bookname; // 小说名
    private String charset; // 小说的编码格式
    /**
     * Entry 0 is a fixed built-in name; the rest are taken from the app's font list.
     */
    private final Vector<String> families; // 首选字体
    /**
     * One entry per title; "0" for local text, otherwise one or more page links joined by '|'.
     */
    private final Vector<String> urls; // 用于记录章节在目录网页中的链接位置
    /**
     * Flattened form of urls, rebuilt by splitUrls after every load, so its last element comes
     * from the [END] entry.
     */
    private final Vector<String> splits; // 从urls中提取的独立的URL
    private final Vector<String> titles; // 小说目录
    /**
     * Character (not byte) positions where each heading line starts; the last one is the total
     * character count of the file.
     */
    private final Vector<Long> offsets; // 小说目录在字符串中的索引
    private final StringBuilder family; // 首选字体界面的内容
    private final StringBuilder list; // 小说目录网页的内容

    // ----------------------------------------------------------------------------
    // 加载书和书目(初始化函数)

    public static Book getInstance() {
        // 双重校验锁定
        if (instance == null) {
            // The second null check inside the class lock stops two threads that both passed the
            // first check from each creating an instance.
            synchronized (Book.class) {
                if (instance == null) {
                    instance = new Book();
                }
            }
        }
        return instance;
    }

    private Book() {
        lock = new ReentrantReadWriteLock(); // 读写锁
        index = 0; // 初始化当前章节
        number = 0; // 初始化目录总章节数
        scroll = 0; // 初始化阅读界面滚动条进度
        filename = null; // 初始化小说文件名
        bookname = null; // 初始化小说名
        charset = null; // 初始化编码方式
        families = new Vector<>(); // 首选字体名称
        urls = new Vector<>(); // 用于记录章节在目录网页中的链接位置
        splits = new Vector<>(); // 从urls中提取的独立的URL
        titles = new Vector<>(); // 小说目录
        offsets = new Vector<>(); // 小说目录在字符串中的索引
        family = new StringBuilder(); // 首选字体界面的内容
        list = new StringBuilder(); // 小说目录网页的内容
    }

    // 获取小说文件名(数据无操作)
    public String getFileName() {
        lock.readLock().lock(); // 读加锁
        try {
            return filename;
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 获取小说名(数据无操作)
    public String getBookName() {
        lock.readLock().lock(); // 读加锁
        try {
            return bookname;
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 获取当前阅读的小说章节(数据无操作)
    public int getChapterIndex() {
        lock.readLock().lock(); // 读加锁
        try {
            return index;
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 获取当前阅读的小说章节总数(数据无操作)
    public int getChapterNumber() {
        lock.readLock().lock(); // 读加锁
        try {
            return number;
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 获取目录中最后一个链接(数据无操作)
    public String getLastUrl() {
        lock.readLock().lock(); // 读加锁
        try {
            // Needs a loaded book; on an empty vector lastElement throws NoSuchElementException.
            return splits.lastElement();
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 获取最新的url列表(数据无操作)
    public Vector<String> getUrls() {
        lock.readLock().lock(); // 读加锁
        try {
            // Hands out the shared vector itself, so the lock only guards fetching the reference
            // and later loads change what callers hold.
            return splits;
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }


    // ----------------------------------------------------------------------
    // 返回当前小说章节的内容

    public static class Chapter {
        /**
         * Null until a non-empty line is found; the first such line becomes the title and every
         * later one a paragraph.
         */
        public String title; // 章节的标题
        public Vector<String> content; // 章节的内容(从标题后算起)

        /**
         * Content starts empty rather than null so callers can iterate even when the chapter has
         * no text.
         */
        public Chapter() {
            title = null;
            content = new Vector<>();
        }
    }

    // 提取小说章节(数据无操作)
    public Chapter getChapterContent(Context context, int index) {
        lock.readLock().lock(); // 读加锁
        try {
            // 获取小说文件的输入流(读指针开头)
            String bookpath = context.getExternalFilesDir(null) + "/book/" + filename;
            File bookfile = new File(bookpath);
            InputStream i = (bookfile.exists())
                    ? new FileInputStream(bookpath)
                    : context.getAssets().open(filename);
            BufferedReader r = new BufferedReader(new InputStreamReader(i, charset));

            // 获取当前章节在本文件中开始和结束的字符索引
            long start = offsets.get(index);
            // Length in characters up to the next heading; with offsets 0, 120, 300 and index 1,
            // start is 120 and size 180.
            int size = (int)(offsets.get(index + 1) - start);

            // 提取该章节的全部字符(包括标题)
            char[] chars = new char[size];
            // 先跳到章节开头,再读取整章内容
            //noinspection ResultOfMethodCallIgnored
            r.skip(start); // 跳过前面非本章节的内容
            // The heading line is read too, so the parsing loop can take the title from the
            // chapter's first non-empty line.
            r.read(chars);

            // 处理当前章节内容(按行切分,并用Vector保存)
            r.close();
            i.close();
            // Lines are cut at each '\r' or '\n', leading BOM and half- or full-width spaces are
            // dropped, then trimmed; empty results are skipped.
            Chapter chapter = new Chapter();
            // A paragraph is cut at each '\r' or '\n'. The j == size - 1 test flushes the final
            // line even when the chapter has no trailing newline; that line then ends at e = size.
            for (int j = 0, k = 0, e; j < size; ++j)
                if (chars[j] == '\r' || chars[j] == '\n' || j == size - 1) // 直到下一段时停止
                    if (k < (e = chars[j] == '\r' || chars[j] == '\n' ? j : j + 1)) { // 直到下一段时停止

                        // 过滤掉段落开头的所有空格
                        while (k < e
                                && (chars[k] == '\uFEFF'
                                || chars[k] == ' '
                                || chars[k] == '\u3000'))
                            ++k;

                        // 过滤结束仍然大于k切割一段字符串
                        String s = String.valueOf(chars, k, e - k).trim();

                        if (s.length() > 0) { // 跳过空行
                            // The title is either the inner text of a ---title--- line or a
                            // normalised "第…章" / "第…回" heading; later lines become content, except
                            // a dash-only line inside the last four characters.
                            if (chapter.title == null) { // 确保读取到的是章节标题
                                // ---标题---格式
                                if (s.length() >= 7 && s.matches("---.+---"))
                                    chapter.title = s.substring(3, s.length() - 3);
                                else { // 过滤标题靠前字符为空格的部分,且最多过滤一个
                                    // When neither 章 nor 回 occurs, m stays -1 and the line is
                                    // taken as the title unchanged.
                                    int m = s.indexOf('章');
                                    if (m < 0) // 先找“章”,找不到就找“回”
                                        m = s.indexOf('回');
                                    int l = m + 1 < s.length()
                                            && (s.charAt(m+1) == ' '
                                            || s.charAt(m+1) == '\u3000')
                                            ? m + 2 : m + 1;
                                    if (m >= 0) { // 获取章节名称
                                        // filterTitle then drops a trailing part marker such as
                                        // "（2/2）".
                                        chapter.title = filterTitle(s.substring(0, m+1) + '\u3000'
                                                + s.substring(l)); // 合成格式"第*章　*"
                                    } else chapter.title = s; // 直接不处理
                                }
                            } else { // 不出现标题,直接将内容插入集合
                                // 跳过结尾的分割符
                                if (!(j + 4 >= size && s.matches("-+")))
                                    chapter.content.add(s);
                            }
                        }
                        // Moving k past the terminator means the '\n' of a "\r\n" pair gives k ==
                        // e and falls to the else branch without emitting a line.
                        k = j + 1; // 切换下一行时,要跳过'\r\n'符号
                    } else k = j + 1; // 确保下一次索引正确
            // 过滤最后一句话,一般是本章字数或后续提示
            if (chapter.content.size() >= 3) {
                // Only chapters with three or more paragraphs lose a last line wrapped in
                // full-width parentheses or 【】, such as a word count note.
                String last = chapter.content.get(chapter.content.size() - 1);
                if (last.matches("\uff08.+\uff09") || last.matches("\u3010.+\u3011"))
                    chapter.content.remove(chapter.content.size()-1);
            }
            return chapter;
        } catch (IOException ignored) {
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
        // Reached on any IOException, including a missing file, so callers get null instead of a
        // chapter.
        return null;
    }


    // ----------------------------------------------------------------------
    // 返回html网页内容

    // 提取小说目录的html内容
    public String getContentList() { // 数据无操作
        lock.readLock().lock(); // 读加锁
        try {
            // String.valueOf copies the builder's current text, so the caller's string is
            // unaffected by later rebuilds.
            return String.valueOf(list);
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 提取首选字体的html内容
    public String getContentFamily() { // 数据无操作
        lock.readLock().lock(); // 读加锁
        try {
            return String.valueOf(family);
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }


    // ----------------------------------------------------------------------
    // 更新当前小说阅读状况(阅读位置与滚动条进度)

    // 设置当前章节滚动条进度
    public void setChapterScroll(int scroll) {
        lock.writeLock().lock(); // 写加锁
        try {
            this.scroll = scroll; // 直接赋值
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
    }

    // 获取当前章节滚动条进度
    public int getChapterScroll() {
        lock.readLock().lock(); // 读加锁
        try {
            return this.scroll;
        } finally {
            lock.readLock().unlock(); // 读解锁
        }
    }

    // 设置当前阅读页面章节索引
    public boolean setChapter(int index) {
        lock.writeLock().lock(); // 写加锁
        try {
            // Accepts 0 to number - 1 only, so the [END] entry can never be selected and nothing
            // is accepted while number is 0.
            if (index < 0 || index >= number) return false;
            this.index = index;
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
        return true;
    }

    // 更新为书籍的阅读进度
    public boolean prevChapter() {
        lock.writeLock().lock(); // 写加锁
        try {
            // Returns false at the first chapter without changing index.
            if (index <= 0) return false; // 表示不存在前一章
            --index;
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
        return true;
    }

    public boolean nextChapter() {
        lock.writeLock().lock(); // 写加锁
        try {
            // Returns false at the last real chapter, keeping index off the [END] entry.
            if (index + 1 >= number) return false; // 表示不存在后一章
            ++index;
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
        return true;
    }

    // ----------------------------------------------------------------------------
    // 读取源文件,获取各小说的章节目录

    // 生成小说目录网页
    public void loadAssetList(Context context, String bookname) {
        // Rebuilds the contents page from the current titles, so it must run after loadBook has
        // filled them.
        lock.writeLock().lock(); // 写加锁
        try {
            // 记录当前小说名
            if (bookname != null) this.bookname = bookname;

            // 加载本地小说目录模板
            InputStream i = context.getAssets().open("book_contents.html");
            BufferedReader r = new BufferedReader(new InputStreamReader(i));
            list.setLength(0);
            String line;
            // 逐行读取,并将目录插入list中
            while ((line = r.readLine()) != null) {
                // 检查该行是否为有效内容
                if ((line = line.trim()).length() == 0) continue;
                // The template's "replace" line becomes one paragraph per chapter, excluding
                // [END]; with number 2 it yields <hr>, p0, <hr>, p1, <hr>, each calling
                // activity.onSetChapter with its index.
                if (line.equals("replace")) { // 特别字符串拓展
                    list.append("<hr>");
                    for (int it = 0; it < number; ++it) {
                        list.append(String.format("<p id='p%d' onclick='activity.onSetChapter(%d)'>", it, it));
                        // Titles are HTML-escaped because they come from the book text.
                        list.append(TextUtils.htmlEncode(titles.get(it))).append("</p>"); // 插入标题
                        list.append("<hr>"); // 分割标签
                    }
                } else list.append(line).append("\n");
            }
            i.close();
        } catch (IOException ignored) {
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
    }

    // 读取全部的字体名称
    private void loadFamily(Context context) {
        try {
            // 保存字体名称
            families.clear();
            // The built-in name is padded with six full-width spaces so its row is six characters
            // wide.
            families.add("MiSans\u3000\u3000\u3000\u3000\u3000\u3000"); // 内置字体名称占6个汉字长度
            ArrayList<Home.FontItem> fonts = MainActivity.home.fonts;
            // Starts at 1 because entry 0 of the fonts list is replaced by the fixed entry above.
            for (int it = 1; it < fonts.size(); ++it)
                families.add(fonts.get(it).name);

            // 加载本地字体目录模板
            InputStream i = context.getAssets().open("book_contents.html");
            BufferedReader r = new BufferedReader(new InputStreamReader(i));
            family.setLength(0);
            String line;
            // 逐行读取,并将字体名插入family中
            while ((line = r.readLine()) != null) {
                // 检查该行是否为有效内容
                if ((line = line.trim()).length() == 0) continue;
                if (line.equals("replace")) { // 特别字符串拓展
                    family.append("<hr>");
                    for (int it = 0; it < families.size(); ++it) {
                        family.append(String.format("<p id='p%d' onclick='activity.onSetFamily(%d)'>", it, it));
                        family.append(TextUtils.htmlEncode(families.get(it))).append("</p>"); // 插入标题
                        family.append("<hr>"); // 分割标签
                    }
                } else family.append(line).append("\n");
            }
            i.close();
        } catch (IOException ignored) {
        }
    }

    // 读取一本小说
    public void loadBook(Context context, String filename) {
        // Reading position and scroll are left unchanged here; only the file name, fonts and table
        // of contents are reloaded.
        lock.writeLock().lock(); // 写加锁
        try {
            // 记录当前小说文件名
            this.filename = filename;
            // 加载首选字体界面
            loadFamily(context);
            // 尝试跳过读取文件部分
            if (loadBookInfo(context, filename))
                return;

            // 初始化小说相关参数
            charset = null;
            // Cleared before scanning so titles, offsets and urls stay the same length.
            titles.clear();
            offsets.clear();
            urls.clear();
            number = 0;

            // 尝试获取本地小说文件(优先从外部存储寻找)
            String bookpath = context.getExternalFilesDir(null) + "/book/" + filename;
            File bookfile = new File(bookpath);
            InputStream i = (bookfile.exists())
                    ? new FileInputStream(bookpath)
                    : context.getAssets().open(filename);

            // 读取文件前256字节以判断其编码方式
            byte[] buf = new byte[256];
            //noinspection ResultOfMethodCallIgnored
            i.read(buf);
            // Reopened because the stream cannot rewind, and the decoder must start at the first
            // byte so offsets count from zero.
            i.close();
            i = (bookfile.exists())
                    ? new FileInputStream(bookpath)
                    : context.getAssets().open(filename);
            // isUtf8 decides from the sampled bytes alone; anything failing its check is read as
            // GBK.
            charset = isUtf8(buf) ? "UTF-8" : "GBK";
            BufferedReader r = new BufferedReader(new InputStreamReader(i, charset));

            // 记录每章的标题的位置
            int k = 0, b; // k==0为行首状态,k==1为本行已有有效字符
            // Counts decoded characters, matching the units that r.skip and r.read use in
            // getChapterContent.
            long off = 0L;
            while ((b = r.read()) != -1) {
                // 统一好下一索引和推进量
                long advance = 1L; // 默认跳过单个字符
                // 根据字符流中反馈的字符决策
                if (b == '第' && k == 0) { // 行首的“第”,如第十九章
                    // 逐字读取,直到遇到换行或读完为止
                    StringBuilder buffer = new StringBuilder();
                    buffer.append((char) b);
                    // Reads the rest of the line; b ends on the terminator or -1, which the state
                    // update and loop condition below then use.
                    while ((b = r.read()) != '\r' && b != '\n' && b != -1)
                        buffer.append((char) b);
                    String s = buffer.toString();
                    // 匹配数字
                    if (s.matches("第[0-9]+[章回].+")
                            || s.matches("第[零一二三四五六七八九十百千〇廿]+[章回].+")) {
                        // ASCII commas are replaced because the .idx file separates fields with
                        // commas.
                        s = s.replaceAll(",","，"); // 逗号改为全角字符
                        int m = s.indexOf('章');
                        if (m < 0) // 先找“章”,找不到就找“回”
                            m = s.indexOf('回');
                        int l = m + 1 < s.length()
                                && (s.charAt(m+1) == ' '
                                || s.charAt(m+1) == '\u3000')
                                ? m + 2 : m + 1;
                            // Titles are normalised the same way as in getChapterContent so both
                            // show the same text.
                            titles.add(filterTitle(s.substring(0, m+1) + '\u3000'
                                    + s.substring(l)));
                        // Offset of the line's first character, so the chapter text starts with
                        // its heading.
                        offsets.add(off); // 记录章节起始位置
                        urls.add("0");
                    }
                    // The buffer holds the first char plus the line, and the terminator adds 1.
                    // For example, "第1章 起\n" gives advance = 1 + 5 = 6.
                    advance += buffer.length();
                } else if (b == '后' && k == 0) { // 后记
                    // 逐字读取,直到遇到换行为止
                    StringBuilder buffer = new StringBuilder();
                    buffer.append((char) b);
                    while ((b = r.read()) != '\r' && b != '\n' && b != -1)
                        buffer.append((char) b);
                    String s = buffer.toString();
                    // Only a line that is exactly "后记" becomes an entry; other lines starting with
                    // 后 are passed over.
                    if (s.equals("后记")) {
                        titles.add(s);
                        offsets.add(off); // 记录章节起始位置
                        urls.add("0");
                    }
                    advance += buffer.length();
                } else if (b == '-' && k == 0) { // ---标题---
                    // 逐字读取,直到遇到换行为止
                    StringBuilder buffer = new StringBuilder();
                    buffer.append((char) b);
                    while ((b = r.read()) != '\r' && b != '\n' && b != -1)
                        buffer.append((char) b);
                    String s = buffer.toString();
                    // At least eight characters, so the dashes enclose a title of two or more
                    // characters.
                    if (s.length() >= 8 && s.matches("---.+---")) {
                        // Commas are converted for the same reason as numbered headings.
                        titles.add(s.substring(3, s.length() - 3).replaceAll(",", "，")); // 逗号改为全角字符
                        offsets.add(off); // 记录章节起始位置
                        urls.add("0");
                    }
                    advance += buffer.length();
                }
                // Advancing by the whole consumed line keeps off in step with the reader after a
                // heading branch.
                off += advance; // 累计字符偏移
                // 换行刷新为行首状态,行首遇到有效字符则进入行中状态
                if (k == 1) {if (b == '\r' || b == '\n') k = 0;}
                else if (!(b == '\r' || b == '\n' || b == ' ' || b == '\u3000')) k = 1;
            }
            i.close(); // 关闭文件
            // 避免没有章节且文本文件小于100000字符的情况
            if (titles.size() == 0 && off < 100000L) {
                titles.add(filename.replace(".txt", ""));
                offsets.add(0L); // 记录章节起始位置
                urls.add("0");
            }
            // 附加结束标志(防止最后一章没有尾数)
            titles.add("[END]");
            offsets.add(off); // 记录文件结尾位置
            urls.add("0");
            // 提取urls中的字串为splits
            splitUrls();
            // 总章节数为titles的长度-1(因为插入了一个[END])
            number = titles.size() - 1;
            // 保存该书的目录信息
            saveBookInfo(context, filename);
        } catch (IOException ignored) {
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
    }

    // ----------------------------------------------------------------------
    // 对书目索引进行存档与覆盖

    // 保存一本书的信息
    private boolean saveBookInfo(Context context, String filename) {
        // Writes the charset on the first line, then one "title,offset,url" line per entry, [END]
        // included.
        try {
            String bookinfo = (context.getExternalFilesDir(null) + "/book/" + filename).replace(".txt", ".idx");
            File bookinfofile = new File(bookinfo);
            //noinspection ResultOfMethodCallIgnored
            bookinfofile.createNewFile();
            FileWriter w = new FileWriter(bookinfofile);
            w.write(charset); // 写入编码方式
            w.write("\n"); // 换行在文本中特征十分明显
            for (int it = 0; it < titles.size(); ++it) {
                w.write(titles.get(it)); // 写入章节标题
                w.write(","); // 分割逗号
                w.write(String.valueOf(offsets.get(it))); // 写入章节索引
                w.write(","); // 分割逗号
                w.write(urls.get(it)); // 写入章节目录链接
                w.write("\n"); // 换行在文本中特征十分明显
            }
            w.flush(); // 刷新并写入文件
            w.close();
            return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    // 读取一本书的信息
    private boolean loadBookInfo(Context context, String filename) {
        try {
            // The index path comes from the book path by replacing ".txt" with ".idx".
            String bookinfo = (context.getExternalFilesDir(null) + "/book/" + filename).replace(".txt", ".idx");
            File bookinfofile = new File(bookinfo);
            if (bookinfofile.exists()) {
                FileReader r = new FileReader(bookinfofile);
                BufferedReader b = new BufferedReader(r);
                String s = b.readLine(); // 读入编码方式
                charset = s; // 记录小说编码方式
                titles.clear(); // 清除章节标题
                offsets.clear(); // 清除章节索引
                urls.clear(); // 清除链接
                while ((s = b.readLine()) != null) {
                    // Fields are split on ASCII commas, which is why titles had commas converted
                    // before saving.
                    String[] fields = s.split(",");
                    titles.add(fields[0]); // 记录小说目录标题
                    offsets.add(Long.parseLong(fields[1])); // 记录小说目录索引
                    // Lines with only two fields get the "0" link, keeping urls the same length as
                    // titles.
                    if (fields.length >= 3)
                        urls.add(fields[2]);
                    else urls.add("0");
                }
                // 提取urls中的字串为splits
                splitUrls();
                // 同样将[END]中的总章节数放入number
                number = titles.size() - 1; // 必须同size
                // 关闭文本读取
                b.close();
                r.close();
                return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    // 提取urls中的字串为splits
    private void splitUrls() {
        // Flattens every entry; "a.html|a_2.html" and "0" give three elements.
        splits.clear();
        for (int it = 0; it < urls.size(); ++it) {
            String[] parts = urls.get(it).split("\\|");
            Collections.addAll(splits, parts);
        }
    }


    // ----------------------------------------------------------------------
    // 其他辅助功能

    // 判断编码是否为utf-8
    private boolean isUtf8(byte[] data) {
        // Walks the bytes and skips each complete 2-, 3- or 4-byte UTF-8 sequence; plain ASCII
        // bytes are passed over.
        final int len = data.length; // 缓存长度
        for (int i = 0; i < len; ++i) if ((data[i] & 0x80) != 0) {
            if ((data[i] & 0xC0) == 0xC0 && (data[i] & 0x20) == 0) {
                // 110XXXXx 10xxxxxx
                if ((i + 1) < len
                        && (data[i + 1] & 0x80) == 0x80
                        && (data[i + 1] & 0x40) == 0) {
                    ++i; // 跳过'10'
                    continue;
                }
            } else if ((data[i] & 0xE0) == 0xE0 && (data[i] & 0x10) == 0) {
                // 1110XXXX 10Xxxxxx 10xxxxxx
                if ((i + 2) < len
                        && (data[i + 1] & 0x80) == 0x80
                        && (data[i + 1] & 0x40) == 0
                        && (data[i + 2] & 0x80) == 0x80
                        && (data[i + 2] & 0x40) == 0) {
                    i += 2; // 跳过两个'10'
                    continue;
                }
            } else if ((data[i] & 0xF0) == 0xF0 && (data[i] & 0x08) == 0) {
                // 11110XXX 10Xxxxxx 10xxxxxx 10xxxxxx
                if ((i + 3) < len
                        && (data[i + 1] & 0x80) == 0x80
                        && (data[i + 1] & 0x40) == 0
                        && (data[i + 2] & 0x80) == 0x80
                        && (data[i + 2] & 0x40) == 0
                        && (data[i + 3] & 0x80) == 0x80
                        && (data[i + 3] & 0x40) == 0) {
                    i += 3; // 跳过三个'10'
                    continue;
                }
            }
            // A bad byte counts as UTF-8 only within the last three bytes, where a character may
            // be cut by the 256-byte sample; with len 256, i = 254 gives true and i = 10 gives
            // false.
            return !((i += 3) < len);
        }
        // An all-ASCII sample, or one with only valid sequences, counts as UTF-8.
        return true; // 未发现非法序列就默认utf8
    }

    // 另一种utf8判断方式(未使用)
    @SuppressWarnings("unused")
    private boolean isUtf8v2(byte[] data) {
        // Decodes as UTF-8 and re-encodes; any invalid byte becomes a replacement character and
        // the arrays differ.
        return Arrays.equals(data,
                new String(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
    }

    // 过滤标题中多余的部分
    private String filterTitle(String str) {
        if (str != null && str.length() >= 6
                && str.charAt(0) == '第'
                && str.charAt(str.length()-1) == '）') {
            int index = str.indexOf('（');
            if (index >= 4) // 第*章　*（2/2）
                return str.substring(0, index);
        }
        return str;
    }

    // 保存部分小说内容
    public boolean saveChapter(Context context,
                               String bookname,
                               boolean new_file,
                               String title,
                               String content,
                               String current_url,
                               String last_url
    ) {
        // The lock is taken inside try, and finally releases it on both the normal and IOException
        // paths.
        try {
            lock.writeLock().lock(); // 写加锁
            // A new book gets a .txt starting with a ---title--- line and a .idx holding that
            // chapter at offset 0 plus [END].
            if (new_file) {
                // 写入.txt文件
                String data = "---" + title + "---\n" + content + "\n";
                Utils.saveExternal(context, "book/", bookname + ".txt", data.getBytes());
                // 写入.idx文件
                File idx_file = new File(context.getExternalFilesDir(null) + "/book/" + bookname + ".idx");
                //noinspection ResultOfMethodCallIgnored
                idx_file.createNewFile();
                FileWriter w = new FileWriter(idx_file);
                w.write("UTF-8\n"); // 写入编码方式
                w.write(title); // 写入章节标题
                w.write(",0,"); // 写入章节索引
                w.write(current_url); // 写入章节目录链接
                w.write("\n"); // 换行在文本中特征十分明显
                w.write("[END],");
                // The [END] offset is the character count of the text, matching the character
                // offsets loadBook records.
                w.write(String.valueOf(data.length()));
                w.write(",");
                // "0" marks that no further page link is stored.
                if (last_url == null || last_url.equals(current_url)) w.write("0");
                else  w.write(last_url);
                w.write("\n");
                w.flush(); // 刷新并写入文件
                w.close();
                //加入mybooks
                File mybooks = new File(context.getExternalFilesDir(null) + "/my_books");
                // the first book added keeps the bundled ones
                if (!mybooks.exists()) Utils.copyFromAssetToExternal(context, "my_books", "my_books");
                FileWriter w1 = new FileWriter(mybooks, true);
                // Each line is name, file name and two zeros.
                w1.write(String.format("%s,%s,%d,%d\n", bookname, bookname+".txt", 0, 0));
                w1.flush(); // 刷新并写入文件
                w1.close();
            } else {
                // 该章节不存在于本小说就读取下一页的内容
                if (!exists(current_url)) {
                    // 修改.idx文件
                    File idx_file = new File(context.getExternalFilesDir(null) + "/book/" + bookname + ".idx");
                    FileReader idx_reader = new FileReader(idx_file);
                    BufferedReader idx_buffer = new BufferedReader(idx_reader);
                    // 修改并复制idx_buffer(从终止符开始插入)
                    StringBuilder model = new StringBuilder(); // 文件更新后的内容
                    String line, append = null; // 需要在文件末尾插入的数据
                    String last = null; // 记录前一段字符串(在[END]符前一行)
                    while ((line = idx_buffer.readLine()) != null) {
                        // Lines are copied into model until the [END] line, which is replaced by
                        // new entries.
                        if (line.startsWith("[END],")) {
                            boolean continued = false;
                            if (last != null) {
                                String[] array = last.split(",");
                                if (array.length == 3) {
                                    // 两个title相等(属于同一章)
                                    // 并且current_url={url}_F.html
                                    boolean sameTitle = array[0].equals(title);
                                    // Matches pages numbered 2 and up, so "abc_3.html" counts as a
                                    // continuation and "abc_1.html" does not.
                                    boolean continuationPage = current_url.matches(".+_([2-9]|[1-9][0-9]+)\\.html");
                                    if (sameTitle && continuationPage) {
                                        continued = true;
                                    }
                                }
                            }
                            // A continuation page with the previous chapter's title is appended
                            // without a heading, and its link joins that chapter's entry with '|'.
                            if (continued) {
                                // array[0]为标题,array[1]为起始标号
                                // array[2]为url的位置,regex=_([2-9]|[1-9][0-9]+).html
                                append = fromTitleAndContentToChapter(null, content);
                                // line为传来的[END]符号及数据
                                // line.split(",")[1]为终点标号
                                // 修改[END]:x,y
                                int y = append.length() + Integer.parseInt(line.split(",")[1]);
                                // Removes the trailing newline of the copied entry so '|' and the
                                // link attach to that same line.
                                model.deleteCharAt(model.length()-1);
                                model.append('|') // 只修正url
                                        .append(current_url).append('\n')
                                        .append("[END],")
                                        .append(y).append(",")
                                        .append(last_url).append("\n");
                            } else {
                                append = fromTitleAndContentToChapter(title, content);
                                String[] data = line.split(",");
                                // line为传来的[END]符号及数据
                                // data为[END]的数据区
                                // data[1]为终点标号
                                // 插入新章节的描述,新章节描述:data(旧)
                                // 修改[END]:x,y
                                int y = append.length() + Integer.parseInt(data[1]);
                                // The new chapter starts at the old end offset and keeps the old
                                // [END] link; the new [END] gets last_url.
                                model.append(title).append(",").append(data[1]).append(",").append(data[2]).append("\n")
                                        .append("[END],").append(y).append(",")
                                        .append(last_url).append("\n");
                            }
                            // Lines after [END] are dropped from the rewritten file.
                            break;
                        } else {
                            model.append(line).append("\n");
                            last = line; // 记录前一行字符串
                        }
                    }
                    idx_buffer.close();
                    idx_reader.close();
                    // 将从文件中读取到的有序数据存回java对象
                    if (append != null) {
                        PrintWriter w = new PrintWriter(new FileWriter(idx_file));
                        w.print(model);
                        w.close();
                        // 修改.txt文件
                        Utils.appendExternal(context, "book/", bookname + ".txt", append.getBytes());
                        // 更新目录信息
                        loadBookInfo(context, bookname + ".txt");
                    }
                }
            }
        } catch (IOException ignored) {
            return false;
        } finally {
            lock.writeLock().unlock(); // 写解锁
        }
        return true;
    }

    // 输入URL并判断该内容是否在书里
    private boolean exists(String url) {
        // The last split belongs to [END], not to a saved page, so the loop leaves it out.
        if (url == null)
            return false;
        // 目录本身就为url,所以要把[END]的url去掉
        for (int it = 0; it < splits.size() - 1; ++it)
            if (url.equals(splits.get(it)))
                return true;
        return false;
    }

    // 将小说章节内容压缩为文本
    private String fromTitleAndContentToChapter(String title, String content) {
        // A new chapter gets "\n---title---\n" so its heading starts a line; a continuation is
        // joined as raw text.
        String chapter = title == null? content
                : "\n---" + title + "---\n" + content;
        int index = content.lastIndexOf('\n');
        if (index >= 0) {
            String tail = content.substring(index+1); // 取出最后一行
            // 最后一行引号闭合且以句末标点结尾时补换行
            int l = tail.lastIndexOf('“');
            int r = tail.lastIndexOf('”');
            if ((l < 0 || l <= r) && tail.matches(".+[。！？”…）.!?)]+"))
                chapter += "\n";
        } else chapter += "\n";
        return chapter;
    }
}
