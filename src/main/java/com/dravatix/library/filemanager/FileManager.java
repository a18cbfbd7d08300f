package com.dravatix.library.filemanager;

import com.dravatix.library.DEFINE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files under DEFINE.DEF_MAGAZINE_DIRECTORY: covers, issue content and the checks on them.
 */
public class FileManager {

    private static FileManager instance;

    public static synchronized FileManager me() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    public boolean makeDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean makeEmptyFile(String dir, String name) {
        try {
            return new File(dir, name).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean deleteFile(String dir, String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        return new File(dir, name).delete();
    }

    public boolean deleteDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /** Writes the stream to dir/name and closes it; false when nothing could be written. */
    public boolean saveCoverFile(InputStream is, String dir, String name) {
        if (is == null || name == null || name.length() == 0) {
            return false;
        }
        makeDir(dir);
        File file = new File(dir, name);
        try {
            copy(is, file);
            return file.length() > 0;
        } catch (IOException e) {
            file.delete();
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Unpacks a zip stream into dir, replacing files that are already there. */
    public void unzip(InputStream is, String dir) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    copy(zis, target);
                }
            }
        } finally {
            zis.close();
        }
    }

    private static void copy(InputStream is, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } finally {
            os.close();
        }
    }

    /** Bytes of everything under the magazine directory. */
    public long getUsedFileSystemSize() {
        return sizeOf(new File(DEFINE.DEF_MAGAZINE_DIRECTORY));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /** True while the free space where issues are kept is above the configured minimum. */
    public boolean isAvailableFileSystem() {
        return new File(DEFINE.DEF_MAGAZINE_DIRECTORY).getUsableSpace() > DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY;
    }

    /** The stored cover name equals the last segment of the url, ignoring case. */
    public static boolean isEqualCoverPath(String url, String path) {
        if (url == null || path == null || path.length() == 0) {
            return false;
        }
        return url.substring(url.lastIndexOf('/') + 1).equalsIgnoreCase(path.substring(path.lastIndexOf('/') + 1));
    }

    /** The issue's content directory is set and on disk. */
    public static boolean isValidIssuePath(String path) {
        return path != null && path.length() > 0 && new File(path).isDirectory();
    }

    /** The cover name is set and its file is in the cover directory. */
    public static boolean isValidCoverPath(String path) {
        return path != null && path.length() > 0 && new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + path).isFile();
    }
}
