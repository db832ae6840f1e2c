/*
 * Static file helpers for sharing: size and time queries, base64 conversion for sending file
 * contents as text, and password-protected zip archives. zipFiles writes AES-256 encrypted
 * entries, and unzipFiles, unzipFileNames and unzipFileBytes open archives with the same password.
 * Zip and I/O failures come back as false, an empty list or null instead of checked exceptions.
 */
package com.quanovia.book;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ShareFiles {

    /**
     * Returns 0 for a missing path or a directory, so a missing file looks the same as an empty
     * one.
     */
    public static long getFileSize(String path) {
        File f = new File(path);
        if(!f.exists() || !f.isFile()) {
            return 0;
        }
        return f.length();
    }

    /**
     * File.lastModified returns 0 when the file does not exist.
     */
    public static long getFileLastModified(String path) {
        File f = new File(path);
        return f.lastModified();
    }

    /**
     * Formats in the default time zone as a 19-character "yyyy-MM-dd HH:mm:ss" string.
     */
    public static String timeString(long tm) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(tm);
    }

    /**
     * Reads the file into one array sized by its length. Base64.DEFAULT inserts line breaks into
     * the output. Returns null on I/O failure.
     */
    public static String getFileBase64(String fileName) {
        File file = new File(fileName);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[(int)file.length()];
            inputStream.read(buffer);
            return Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getStringBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Overwrites any existing file. Base64.DEFAULT decoding accepts the line breaks that
     * getFileBase64 produces. Text that is not base64 returns false and leaves the file as it was.
     */
    public static boolean saveFileFromBase64(String fileName, String base64) {
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            File file = new File(fileName);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.close();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * An empty list returns false without creating an archive. Each file is stored with AES-256
     * encryption under the given password, and an IOException prints its stack trace and returns
     * false.
     */
    public static boolean zipFiles(List<File> files, String zipFile, String passwd) {
        if (files.size() == 0) {
            return false;
        }
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        ZipFile file = new ZipFile(zipFile, passwd.toCharArray());
        try {
            file.addFiles(files, params);
            file.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts every entry into fileDir. A wrong password or a damaged archive raises
     * ZipException, which is reported as false.
     */
    public static boolean unzipFiles(String zipFile, String passwd, String fileDir) {
        ZipFile zip = new ZipFile(zipFile, passwd.toCharArray());
        try {
            zip.extractAll(fileDir);
            return true;
        } catch (ZipException e) {
            return false;
        }
    }

    /**
     * Collects the entry names in archive order. A ZipException returns the names gathered so far,
     * often none, which makes saveDocument's content checks fail.
     */
    public static List<String> unzipFileNames(String zipFile, String passwd) {
        ZipFile zip = new ZipFile(zipFile, passwd.toCharArray());
        List<String> files = new ArrayList<>();
        try {
            List<FileHeader> fileHeaders = zip.getFileHeaders();
            for (int i = 0 ; i < fileHeaders.size(); i++) {
                files.add(fileHeaders.get(i).getFileName());
            }
        } catch (ZipException e) {
        }
        return files;
    }

    /**
     * Reads one named entry fully into memory in 1 KB chunks. Any IOException, including a
     * ZipException, prints a stack trace and returns null.
     */
    public static byte[] unzipFileBytes(String zipFile, String fileName, String passwd) {
        try (ZipFile zip = new ZipFile(zipFile, passwd.toCharArray());
             InputStream inputStream = zip.getInputStream(zip.getFileHeader(fileName))) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int readLen = inputStream.read(buffer);
                if (readLen == -1) {
                    break;
                }
                outputStream.write(buffer, 0, readLen);
            }
            outputStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
