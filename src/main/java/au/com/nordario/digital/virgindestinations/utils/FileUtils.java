/*
 * Thin wrappers around java.io and Android storage APIs: building paths, probing writability,
 * copying, sizing, deleting trees, touching and reading files, and measuring free space. No state
 * is held apart from the unit names, so the methods can be called in any order.
 * getReadableFileSize is static and turns the byte counts from getDirectorySize or recursiveDelete
 * into display text.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * File system helpers shared by storage, download, purge and upgrade code.
 */
@Singleton
public class FileUtils {
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

    @Inject
    public FileUtils() {
    }

    public File createFile(String path) {
        return new File(path);
    }

    /**
     * A null parent gives a file relative to the working directory, as File does.
     */
    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    public File appendPathToFile(File file, String path) {
        return new File(file, path);
    }

    public File buildPath(File base, String... segments) {
        // Each segment is appended to the previous result, so buildPath(base, "a", "b") gives
        // base/a/b, and no segments returns base itself.
        File file = base;
        for (String segment : segments) {
            file = new File(file, segment);
        }
        return file;
    }

    /**
     * Creates the directory and its parents when missing.
     */
    public File ensureDirExists(File dir) {
        if (dir != null && !dir.isDirectory()) {
            // The same File is returned whether or not mkdirs succeeded.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * File.canWrite() reports true for read-only secondary volumes on some releases, so a probe
     * file is created and removed. A null file cannot be written.
     */
    public boolean canWriteCompat(File dir) {
        if (dir == null || !dir.canWrite()) {
            return false;
        }
        // createNewFile returns false if a file of that name already exists, so the nanoTime
        // suffix makes a clash unlikely; the finally block removes the probe on every path.
        File probe = new File(dir, ".probe" + System.nanoTime());
        try {
            return probe.createNewFile();
        } catch (IOException e) {
            return false;
        } finally {
            probe.delete();
        }
    }

    public void copy(File from, File to) throws IOException {
        FileInputStream in = new FileInputStream(from);
        try {
            FileOutputStream out = new FileOutputStream(to);
            try {
                FileChannel source = in.getChannel();
                FileChannel target = out.getChannel();
                long size = source.size();
                // transferTo may move fewer bytes than asked, so the loop resumes from the new
                // position until the size read at the start is reached.
                for (long position = 0; position < size; ) {
                    position += source.transferTo(position, size - position, target);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file or a directory tree, keeping the files the filter accepts (and the directories
     * that still hold them); a null filter deletes everything.
     *
     * @return the number of bytes of the files deleted
     */
    public long recursiveDelete(File file, FileFilter keep) {
        // A kept entry is not descended into, so a kept directory survives with all its contents.
        if (file == null || (keep != null && keep.accept(file))) {
            return 0;
        }
        long bytes = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                bytes += recursiveDelete(child, keep);
            }
        }
        // The length is read before deleting, since a deleted file reports 0; a directory still
        // holding kept files fails to delete and adds nothing.
        long length = file.isFile() ? file.length() : 0;
        if (file.delete()) {
            bytes += length;
        }
        return bytes;
    }

    public long getDirectorySize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getDirectorySize(child);
        }
        return size;
    }

    /**
     * @return the size in the largest unit that keeps it at 1 or more, e.g. ("1.5", "GB")
     */
    public static Pair<String, String> getReadableFileSize(long bytes) {
        if (bytes <= 0) {
            return new Pair<String, String>("0", SIZE_UNITS[0]);
        }
        // The unit is the base-1024 logarithm rounded down and capped at TB: 1,610,612,736 bytes
        // gives about 3.04, so unit 3, and 1,610,612,736 / 1024³ = 1.5 gives ("1.5", "GB").
        // Separators follow the default locale.
        int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), SIZE_UNITS.length - 1);
        return new Pair<String, String>(new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit)), SIZE_UNITS[unit]);
    }

    /**
     * File names can arrive decomposed (NFD) or composed (NFC); returns the form that exists on disk,
     * or the path unchanged when neither does.
     */
    public String normalizeUnicodeInFilePath(String path) {
        if (path == null || new File(path).exists()) {
            return path;
        }
        // NFC is tried before NFD, and the first form found on disk is returned.
        for (Normalizer.Form form : new Normalizer.Form[] { Normalizer.Form.NFC, Normalizer.Form.NFD }) {
            String normalized = Normalizer.normalize(path, form);
            if (new File(normalized).exists()) {
                return normalized;
            }
        }
        return path;
    }

    /**
     * Creates the file when missing, otherwise updates its modification time.
     */
    public void touch(File file) throws IOException {
        // createNewFile returns false for an existing file, and only then is the time set; the
        // exception comes only when both steps fail.
        if (!file.createNewFile() && !file.setLastModified(System.currentTimeMillis())) {
            throw new IOException("Unable to touch " + file);
        }
    }

    public void write(byte[] data, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * @return the first line, or null for an empty file
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Bytes free to this app on the primary external storage.
     */
    public long getAvailableSpaceOnSdCard() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The block count is widened to long before multiplying, so 2,000,000 blocks of 4,096
        // bytes give 8,192,000,000 rather than an overflowed int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
