/*
 * Keeps key-value entries as one file per key in a directory, with one shared instance per
 * directory path. put encodes strings and JSON as UTF-8 text and other Serializable values with
 * Java serialization, writes the file, then trims the directory. get reads the whole file back and
 * tells the two encodings apart by the serialization stream header. The typed putters and getters
 * all go through put and get, which lock on the instance, so calls on one store run one at a time.
 */
package im.xinda.youdu.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import im.xinda.youdu.lib.log.LogUtils;

/**
 * A key-value store kept as one file per key in a directory. Strings and JSON are kept as text;
 * other values as serialized objects. When the directory holds more than maxCount entries or
 * maxSize bytes, the least recently written entries are dropped.
 */
public class Preferences {

    /**
     * Instances keyed by absolute directory path; guarded by synchronizing on the map itself.
     */
    private static final Map<String, Preferences> stores = new HashMap<>();

    private final File dir;
    private final long maxSize;
    private final int maxCount;

    private Preferences(File dir, long maxSize, int maxCount) {
        this.dir = dir;
        this.maxSize = maxSize;
        this.maxCount = maxCount;
        // put checks for the directory again, in case it is deleted after construction.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The app-wide store.
     */
    public static Preferences getInstance(Context context) {
        return open(context, "Preferences");
    }

    /**
     * The store of the given name in the app's files directory.
     */
    public static Preferences open(Context context, String name) {
        // Integer.MAX_VALUE for both limits, so trimming starts only past about 2 GiB or that many
        // files.
        return fromFile(new File(context.getFilesDir(), name), Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static Preferences fromFile(File dir, long maxSize, int maxCount) {
        synchronized (stores) {
            String key = dir.getAbsolutePath();
            Preferences store = stores.get(key);
            // An existing instance is returned as it is, so its maxSize and maxCount stay those of
            // the first call for that path and later arguments are ignored.
            if (store == null) {
                store = new Preferences(dir, maxSize, maxCount);
                stores.put(key, store);
            }
            return store;
        }
    }

    private File fileOf(String key) {
        try {
            // URL-encoding turns a key into one file name, e.g. "a/b" becomes "a%2Fb", so the key
            // is not read as a path inside dir.
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new File(dir, key);
        }
    }

    public synchronized void put(String key, Object value) {
        // A null value deletes the entry instead of storing anything.
        if (value == null) {
            remove(key);
            return;
        }
        byte[] data;
        // The order matters: String is also Serializable, so text types are checked first to keep
        // strings stored as plain UTF-8.
        if (value instanceof String || value instanceof JSONObject || value instanceof JSONArray
                || value instanceof com.alibaba.fastjson.JSON) {
            data = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                LogUtils.error(e);
                // When serialization fails, any older file for the key is left as it was and no
                // trim runs.
                return;
            }
            data = bytes.toByteArray();
        } else {
            data = value.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(key))) {
            out.write(data);
        } catch (IOException e) {
            LogUtils.error(e);
            return;
        }
        // Runs after each successful write, so the new file counts toward the limits.
        trim();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putObject(String key, Object value) {
        put(key, value);
    }

    public void putJsonArray(String key, JSONArray value) {
        put(key, value);
    }

    /**
     * The stored value: a String for text entries, the object itself for serialized ones, null
     * when the key is absent or unreadable.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            LogUtils.error(e);
            return null;
        }
        // 0xACED is the header of a serialized object stream.
        if (data.length > 1 && (data[0] & 0xff) == 0xac && (data[1] & 0xff) == 0xed) {
            // UTF-8 text never begins with byte 0xAC, a continuation byte, so entries put as text
            // are not taken for serialized ones.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return (T) in.readObject();
            } catch (Exception e) {
                LogUtils.error(e);
                return null;
            }
        }
        // Text entries, and values stored through toString, come back as a String, so the caller's
        // T must fit a String for those keys.
        return (T) new String(data, StandardCharsets.UTF_8);
    }

    public Object getObject(String key) {
        return get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        // A serialized value is returned as its toString.
        return value == null ? null : value.toString();
    }

    public JSONObject getJSONObject(String key) {
        String text = getString(key);
        // Empty text and text that does not parse as JSON both give null, as a missing key does.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getJsonArray(String key) {
        String text = getString(key);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void remove(String key) {
        File file = fileOf(key);
        // A key that was never stored does nothing.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Called only from put, so it runs under put's lock.
     */
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        // Both limits hold: nothing to drop.
        if (files.length <= maxCount && size <= maxSize) {
            return;
        }
        // Oldest first by last-modified time, which put sets on each write.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int count = files.length;
        // Deletes from the oldest until both limits hold. Example: maxSize 100 with an older
        // 60-byte and a newer 50-byte file gives 110; deleting the older leaves 50 and stops. A
        // newest file larger than maxSize on its own is deleted as well.
        for (File f : files) {
            if (count <= maxCount && size <= maxSize) {
                break;
            }
            size -= f.length();
            count--;
            f.delete();
        }
    }
}
