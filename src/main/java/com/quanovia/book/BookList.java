/*
 * Holds one process-wide list of books and the position of the current one, with every access
 * guarded by a read-write lock. loadBooks fills the list from a comma-separated file, using the
 * user copy in the app's external files directory if it exists and the bundled asset otherwise,
 * and saveBooks writes the list back to that external file. Between those calls the list grows
 * through addBook, and the current book's reading state is changed through setBook, setBookChapter
 * and setBookScroll.
 */
package com.quanovia.book;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BookList implements Serializable {

    /**
     * Creates the instance lazily with double-checked locking; the volatile instance field lets
     * the second null check see a fully built object.
     */
    public static BookList getInstance()
    {
        if(instance == null) {
            synchronized (BookList.class) {
                if (instance == null)
                    instance = new BookList();
            }
        }
        return instance;
    }

    public int size()
    {
        try {
            lock.readLock().lock();
            return books.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int index()
    {
        try {
            lock.readLock().lock();
            return index;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Stores n as the current index without a range check; every current-book getter and setter
     * then calls books.get(index), which throws IndexOutOfBoundsException when n is outside the
     * list.
     */
    public void setBook(int n)
    {
        try {
            lock.writeLock().lock();
            index = n;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Changes the current book in place under the write lock; the new value reaches disk only when
     * saveBooks runs.
     */
    public void setBookChapter(int chapter)
    {
        try {
            lock.writeLock().lock();
            Book book = books.get(index);
            book.chapter = chapter;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setBookScroll(int scroll)
    {
        try {
            lock.writeLock().lock();
            Book book = books.get(index);
            book.scroll = scroll;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the backing list itself, so the lock is released before the caller uses the
     * reference.
     */
    public ArrayList<Book> getBooks()
    {
        try {
            lock.readLock().lock();
            return books;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike the other getters, an out-of-range n yields null instead of throwing; with 3 books,
     * both get(3) and get(-1) return null.
     */
    public Book get(int n)
    {
        Book book = null;
        try {
            lock.readLock().lock();
            if(n >= 0 && n < books.size())
                book = books.get(n);
        } finally {
            lock.readLock().unlock();
        }
        return book;
    }

    public String getBookName()
    {
        try {
            lock.readLock().lock();
            Book book = books.get(index);
            return book.name;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getBookName(int id)
    {
        try {
            lock.readLock().lock();
            Book book = books.get(id);
            return book.name;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getBookFile()
    {
        try {
            lock.readLock().lock();
            Book book = books.get(index);
            return book.file;
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getBookChapter()
    {
        try {
            lock.readLock().lock();
            Book book = books.get(index);
            return book.chapter;
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getBookScroll()
    {
        try {
            lock.readLock().lock();
            Book book = books.get(index);
            return book.scroll;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Names act as unique keys, compared case-sensitively with equals: if the name already exists
     * the call does nothing, even when file differs. A new book starts at chapter 0, scroll 0.
     */
    public void addBook(String name, String file)
    {
        try {
            lock.writeLock().lock();
            boolean exists = false;
            for(int n = 0; !exists && n < books.size(); ++n) {
                Book book = books.get(n);
                if(book.name.equals(name)) {
                    exists = true;
                }
            }
            if(!exists) {
                Book book = new Book(name, file, 0, 0);
                books.add(book);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Each non-blank line must split into exactly four comma fields, name,file,chapter,scroll;
     * "A,a.txt,3,120" gives chapter 3 and scroll 120, while lines with three or five fields are
     * skipped, so a name containing a comma is not read back.
     */
    public void loadBooks(Context context)
    {
        InputStream stream = null;
        try {
            lock.writeLock().lock();

            String filename = context.getExternalFilesDir(null) + "/my_books";
            File file = new File(filename);
            if(file.exists())
                stream = new FileInputStream(filename);
            else
                stream = context.getAssets().open("my_books");

            BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
            // The list is cleared only after the stream opens, so an IOException while opening
            // leaves the previous list in place.
            books.clear();
            String line;
            while((line = rd.readLine()) != null) {
                line = line.trim();
                if(line.length() == 0)
                    continue;
                String[] ss = line.split(",");
                if(ss.length == 4) {
                    // A non-numeric field throws NumberFormatException, which the IOException
                    // handler does not catch; it leaves the list holding the lines read so far.
                    int chapter = Integer.parseInt(ss[2]);
                    int scroll = Integer.parseInt(ss[3]);
                    Book book = new Book(ss[0], ss[1], chapter, scroll);
                    books.add(book);
                }
            }
        } catch (IOException e) {
        } finally {
            lock.writeLock().unlock();
            // Closed on every path, also when a line fails to read or parse.
            try { if(stream != null) stream.close(); } catch (IOException e) {}
        }
    }

    /**
     * Overwrites the external file with one line per book in the format loadBooks reads, returning
     * false on any IOException; index is not saved.
     */
    public boolean saveBooks(Context context)
    {
        FileWriter writer = null;
        try {
            lock.writeLock().lock();

            String filename = context.getExternalFilesDir(null) + "/my_books";
            File file = new File(filename);
            // createNewFile has no effect when the file already exists; FileWriter then truncates
            // it.
            file.createNewFile();

            writer = new FileWriter(file);
            String line;
            for(int n = 0; n < books.size(); ++n) {
                Book book = books.get(n);
                line = String.format("%s,%s,%d,%d\n",
                        book.name, book.file, book.chapter, book.scroll);
                writer.write(line);
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            return false;
        } finally {
            lock.writeLock().unlock();
            // Closes the writer when an exception skipped the close above; closing an already
            // closed FileWriter has no effect.
            try { if(writer != null) writer.close(); } catch (IOException e) {}
        }

        return true;
    }

    /**
     * Plain record whose public fields are changed directly by setBookChapter and setBookScroll.
     */
    public static class Book implements Serializable {
        Book(String name, String file, int chapter, int scroll) {
            this.name = name;
            this.file = file;
            this.chapter = chapter;
            this.scroll = scroll;
        }
        public String name;
        public String file;
        public int chapter;
        public int scroll;
    }

    private static volatile BookList instance;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ArrayList<Book> books = new ArrayList<>();

    private BookList()
    {
        index = 0;
    }

    /**
     * Position of the current book in books; starts at 0 and is not persisted.
     */
    private int index;

};
