/*
 * Holds a lazily created singleton list of Folder records and a current index, with every access
 * guarded by a read-write lock. loadFolders replaces the list with lines read from my_documents in
 * the external files directory, or from the asset of that name when the file is missing.
 * saveFolders writes each folder back as six comma-separated fields, the same format loadFolders
 * reads. set chooses the entry that setFolder updates. get returns the stored Folder itself, so
 * callers change its public fields without holding the lock.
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
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// 单类模式
public class FolderList implements Serializable {
   /**
    * Reads may run together while writes are exclusive. Each method holds the lock only for its
    * own call, so a size then get sequence can see different lists.
    */
   private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

   /**
    * Fields map to the saved columns in order: name, suffix, orient, screen, index, scroll.
    */
   public static class Folder implements Serializable {
      public String name;
      public int suffix;
      public int orient;   // 方向
      public int screen;   // 布局
      public int index;
      public int scroll;

      Folder(String name, int suffix, int orient, int screen, int index, int scroll) {
         this.name = name;
         this.suffix = suffix;
         this.orient = orient;
         this.screen = screen;
         this.index = index;
         this.scroll = scroll;
      }
   }

   /**
    * volatile so that the double-checked creation in getInstance publishes a fully built instance.
    */
   private static volatile FolderList instance = null;   // 本类的实例
   private final ArrayList<Folder> folders = new ArrayList<>();
   /**
    * Current folder for setFolder. It starts at 0, changes only through set, and is not shifted
    * when add or remove moves entries.
    */
   private int index = 0;

   // 得到本类的实例
   public static FolderList getInstance() {
      // Checked again inside the lock so two threads cannot both create an instance.
      if (instance == null) {
         synchronized (FolderList.class) {   // 生成实例的过程加锁，防止多线程进入
            if (instance == null) {
               instance = new FolderList();
            }
         }
      }
      return instance;
   }

   // 初始化实例
   private FolderList() {
   }

   public int size() {
      lock.readLock().lock();
      try {
         return folders.size();
      } finally {
         lock.readLock().unlock();
      }
   }

   public void add(String file, int suffix) {
      lock.writeLock().lock();
      try {
         // New folders go to the front with orient 1, screen 1, and index and scroll 0.
         folders.add(0, new Folder(file, suffix, 1, 1, 0, 0));
      } finally {
         lock.writeLock().unlock();
      }
   }

   public void set(int index) {
      lock.writeLock().lock();
      try {
         // Out-of-range indexes are ignored and the current index is kept.
         if (index >= 0 && index < folders.size()) {
            this.index = index;
         }
      }
      finally {
         lock.writeLock().unlock();
      }
   }

   public Folder get(int index) {
      lock.readLock().lock();   // 先取得锁定
      // Returns null for an out-of-range index.
      Folder folder = null;
      try {
         if (index >= 0 && index < folders.size()) {
            folder = folders.get(index);
         }
      } finally {
         lock.readLock().unlock();   // 释放锁定
      }
      return folder;
   }

   public void remove(int index) {
      lock.writeLock().lock();
      try {
         if (index >= 0 && index < folders.size()) {
            folders.remove(index);
         }
      }
      finally {
         lock.writeLock().unlock();
      }
   }

   public void swap(int a, int b) {
      lock.writeLock().lock();
      try {
         // There is no bounds check: Collections.swap throws IndexOutOfBoundsException for a bad
         // index, and finally still releases the lock.
         Collections.swap(folders, a, b);
      } finally {
         lock.writeLock().unlock();
      }
   }

   public void setFolder(int orient, int screen) {
      lock.writeLock().lock();
      try {
         // Throws IndexOutOfBoundsException if the current index is past the end, e.g. when the
         // list is empty.
         folders.get(index).orient = orient;
         folders.get(index).screen = screen;
      }
      finally {
         lock.writeLock().unlock();
      }
   }

   public void loadFolders(Context context) {
      lock.writeLock().lock();
      try {
         String filename = context.getExternalFilesDir(null) + "/my_documents";
         InputStream stream;
         File file = new File(filename);
         if (file.exists()) {
            stream = new FileInputStream(filename);
         }
         else {   // 如果没有指定的文件，则从资源中读取默认文件
            stream = context.getAssets().open("my_documents");
         }
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
         String line;

         // Cleared only after the stream opens, so if neither source can be opened the IOException
         // skips this and the old list stays.
         folders.clear();
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
               continue;
            }
            String[] items = line.split(",");
            // A line with fewer than six fields keeps only its first field as the name with all
            // numbers 0, e.g. "a,b" gives name "a". A line with more than six fields is skipped,
            // including a saved name that contains a comma.
            if (items.length < 6) {
               Folder folder = new Folder(items[0], 0, 0, 0, 0, 0);
               folders.add(folder);
            }
            else if (items.length == 6) {   // 6子项格式
               // A non-numeric field throws NumberFormatException, which is not caught here. The
               // folders read so far stay in the list, and finally releases the lock.
               int suffix = Integer.parseInt(items[1]);
               int orient = Integer.parseInt(items[2]);
               int screen = Integer.parseInt(items[3]);
               int index = Integer.parseInt(items[4]);
               int scroll = Integer.parseInt(items[5]);
               Folder folder = new Folder(items[0], suffix, orient, screen, index, scroll);
               folders.add(folder);
            }
         }
         stream.close();
      } catch (IOException ignore) {
      }
      finally {
         lock.writeLock().unlock();
      }
   }

   public boolean saveFolders(Context context) {
      lock.writeLock().lock();
      try {
         String filename = context.getExternalFilesDir(null) + "/my_documents";
         File file = new File(filename);
         // Does nothing if the file exists. FileWriter then truncates it before writing.
         file.createNewFile();
         // 往文件写入操作
         FileWriter writer = new FileWriter(file);
         for (int i = 0; i < folders.size(); ++i) {
            Folder folder = folders.get(i);
            // Uses the same six-field order that loadFolders parses, one folder per line.
            writer.write(String.format("%s,%d,%d,%d,%d,%d\n",
                  folder.name, folder.suffix, folder.orient, folder.screen, folder.index, folder.scroll));
         }

         // 把缓冲中的信息写入文件
         writer.flush();
         writer.close();
      } catch (IOException ignore) {
         return false;
      } finally {
         lock.writeLock().unlock();
      }
      return true;
   }
}
