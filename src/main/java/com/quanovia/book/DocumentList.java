/*
 * Reads a document folder's tree as a flat list of rows in file order, where level gives each
 * row's nesting depth and DocumentActivity indents by it. The per-user file in external storage is
 * used when present, otherwise the asset default.
 */
package com.quanovia.book;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;

// 文档文件夹的文件树，保存在 pdf/<folder>.idx
public class DocumentList {

    public static class Document implements Serializable {
        public boolean folder;  // 子文件夹或文件
        public int level;       // 层级 1..3
        public String name;     // 显示名
        public String file;     // 文件名
        /**
         * Crop fractions of the page width and height, 0 unless the row gives all four; e.g. 0.1
         * trims 10% from that side.
         */
        public float pdfx0;     // pdf 裁边：left, right, top, bottom
        public float pdfx1;
        public float pdfy0;
        public float pdfy1;

        Document(boolean folder, int level, String name, String file) {
            this.folder = folder;
            this.level = level;
            this.name = name;
            this.file = file;
        }
    }

    // 读取文件树：
    // "folder,level,子文件夹显示名,子文件夹名"
    // "file,level,文件显示名,文件名[,left,right,top,bottom]"
    public static ArrayList<Document> loadDocuments(Context context, String folder) {
        ArrayList<Document> documents = new ArrayList<>();
        try {
            String filename = context.getExternalFilesDir(null) + "/pdf/" + folder + ".idx";
            InputStream stream;
            if (new File(filename).exists())
                stream = new FileInputStream(filename);
            else        // 如果没有指定的文件，则从资源中读取默认文件
                stream = context.getAssets().open("pdf/" + folder + ".idx");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                // Fields are split on commas, e.g. "file,2,Chapter 1,ch1.pdf,0.1,0.05,0,0", so
                // names cannot contain commas; lines with fewer than four fields are skipped.
                String[] items = line.split(",");
                if (items.length < 4)
                    continue;
                // Any first field other than "folder" makes a file row, and folder rows ignore
                // extra fields.
                Document doc = new Document(items[0].equals("folder"),
                        Integer.parseInt(items[1]), items[2], items[3]);
                if (!doc.folder && items.length >= 8) {
                    doc.pdfx0 = Float.parseFloat(items[4]);
                    doc.pdfx1 = Float.parseFloat(items[5]);
                    doc.pdfy0 = Float.parseFloat(items[6]);
                    doc.pdfy1 = Float.parseFloat(items[7]);
                }
                documents.add(doc);
            }
            stream.close();
        } catch (IOException | NumberFormatException ignore) {
        }
        return documents;
    }
}
