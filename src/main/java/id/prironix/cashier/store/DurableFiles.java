/*
 * Stores UTF-8 strings as files named key plus ".v" in one directory, checking every key through
 * file before any access. set writes a ".tmp" file, syncs it to disk and renames it over the
 * target. get returns null for a missing file, and remove skips one.
 */
package id.prironix.cashier.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Tempat penyimpanan file atomik aplikasi, memakai publikasi fsync sebelum ganti nama. */
public final class DurableFiles {
    public static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Keys are 1 to 200 letters, digits, dots, underscores or hyphens, so they cannot contain a
     * path separator.
     */
    private static final Pattern KEY = Pattern.compile("^[A-Za-z0-9._-]{1,200}$");
    private final File dir;

    public DurableFiles(File dir) {
        this.dir = dir;
    }

    public String get(String key) throws IOException {
        File file = file(key);
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    public void set(String key, String value) throws IOException {
        File file = file(key);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded UTF-8 bytes, not characters.
        if (bytes.length > MAX_BYTES) throw new IOException("Data terlalu besar untuk disimpan");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Folder penyimpanan tidak dapat dibuat");
        File tmp = new File(dir, key + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.flush();
            // Syncing before the rename puts the full contents on disk before they appear under
            // the final name.
            out.getFD().sync();
        }
        // If the first rename fails, the old file is deleted and the rename retried; between those
        // steps get returns null for this key.
        if (!tmp.renameTo(file) && (!file.delete() || !tmp.renameTo(file))) {
            throw new IOException("Data tidak dapat disimpan");
        }
    }

    public void remove(String key) throws IOException {
        File file = file(key);
        if (file.exists() && !file.delete()) throw new IOException("Data tidak dapat dihapus");
    }

    private File file(String key) {
        // The pattern allows dots, so keys such as "a..b" are rejected here.
        if (key == null || !KEY.matcher(key).matches() || key.contains("..")) {
            throw new IllegalArgumentException("Kunci penyimpanan tidak valid");
        }
        return new File(dir, key + ".v");
    }
}
