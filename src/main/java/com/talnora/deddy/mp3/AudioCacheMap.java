package com.talnora.deddy.mp3;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache: CacheItems keyed by source URI, whose files lie in one folder on external
 * storage. It holds at most capacity items; past that the least recently used item is dropped and
 * its downloaded file deleted. Methods are synchronized, since the loader and saver services build
 * and read maps off the main thread.
 */
public class AudioCacheMap {

    /**
     * Shared map with no items. Its setters do nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of a downloaded file deleted because its item was dropped for capacity.
     */
    public interface AudioFileListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    private static final String FOLDER = "Android/data/com.talnora.deddy.mp3/files/Music";

    AudioCacheController.StatusListener listener;
    AudioFileListener audioFileListener;

    private final int capacity;

    // In access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, AudioFileListener audioFileListener) {
        this.capacity = capacity;
        this.audioFileListener = audioFileListener;
    }

    /**
     * The app's own Music folder on external storage, which the app may write without a
     * permission. It is the same for every map.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
    }

    /**
     * Returns the item of key, added at the end when missing, or null for an empty key and for
     * EMPTY. The caller holds the lock.
     */
    private CacheItem edit(String key) {
        if ((this == EMPTY) || (key == null) || (key.length() == 0)) {
            return null;
        }

        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);

            if (items.size() > capacity) {
                evict(key);
            }
        }

        return item;
    }

    /**
     * Drops the least recently used item other than added, passing over queued and downloading
     * ones while there is another, and deletes its file if it was downloaded.
     */
    private void evict(String added) {
        String victim = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem.Status status = entry.getValue().status;
            if (!entry.getKey().equals(added)) {
                if ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING)) {
                    victim = entry.getKey();
                    break;
                } else if (victim == null) {
                    victim = entry.getKey();
                }
            }
        }

        if (victim != null) {
            CacheItem item = items.remove(victim);
            if (item.available && (item.fileName.length() > 0)) {
                String path = new File(getFolder(), item.fileName).getAbsolutePath();
                boolean deleted = new File(path).delete();

                if (audioFileListener != null) {
                    audioFileListener.onDeleted(victim, path, deleted);
                }
            }
        }
    }

    /**
     * Tells listener of a status set, outside the lock.
     */
    private void statusChanged(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }

            item.status = status;
        }

        statusChanged(key, status);
    }

    public void setSecondsAndStatus(String key, int seconds, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }

            item.seconds = seconds;
            item.status = status;
        }

        statusChanged(key, status);
    }

    public synchronized void setSeconds(String key, int seconds) {
        CacheItem item = edit(key);
        if (item != null) {
            item.seconds = seconds;
        }
    }

    public synchronized void setAvailable(String key, boolean available) {
        CacheItem item = edit(key);
        if (item != null) {
            item.available = available;
        }
    }

    /**
     * Sets the name of the item's file in the cache folder.
     */
    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = edit(key);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    /**
     * READY for a key the cache does not hold.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    /**
     * Returns a copy of the item, or CacheItem.empty() for a key the cache does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item is marked available; whether its file still exists is not checked.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.available;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The item's file in the cache folder, or an empty string when it has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return (fileName.length() > 0) ? new File(getFolder(), fileName).getAbsolutePath() : "";
    }

    /**
     * Makes a file name for a download from the URI's last path segment: characters other than
     * letters, digits, '.', '_' and '-' become '_', and ".mp3" is added unless it ends in an audio
     * extension. A number is added before the extension while the name is taken by a file in the
     * folder or by an item. The map is not changed. Example: "http://host/a%20b" gives "a_b.mp3".
     */
    public synchronized String generateFileName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "") : "";
        if (name.length() == 0) {
            name = "audio";
        }

        if (!name.matches("(?i).+\\.(mp3|m4a|aac|ogg|oga|opus|flac|wav)")) {
            name = name + ".mp3";
        }

        Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) {
            taken.add(item.fileName);
        }

        int dot = name.lastIndexOf('.');
        String candidate = name;
        for (int i = 1; taken.contains(candidate) || new File(getFolder(), candidate).exists(); i++) {
            candidate = name.substring(0, dot) + "-" + i + name.substring(dot);
        }

        return candidate;
    }

    /**
     * Returns copies of the items, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> copyItems() {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }

        return copies;
    }

    /**
     * Copies every item of other into this map, other winning where both hold a key, except that
     * an item of other with no file name keeps this map's file name and availability. other is
     * not changed; capacity applies.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }

        List<Map.Entry<String, CacheItem>> entries = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = edit(entry.getKey());
                if (item != null) {
                    if (from.fileName.length() > 0) {
                        item.fileName = from.fileName;
                        item.available = from.available;
                    }

                    item.status = from.status;
                    item.seconds = from.seconds;
                }
            }
        }
    }

    /**
     * Writes a snapshot of the items, least recently used first: their count, then per item the
     * key, file name, availability, seconds and status name.
     */
    public void writeTo(OutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = copyItems();
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.available);
            data.writeInt(item.seconds);
            data.writeUTF(item.status.name());
        }

        data.flush();
    }

    /**
     * Reads what writeTo wrote into a new map with no listeners. Items saved as QUEUED or
     * DOWNLOADING come back READY, since no download runs for them any more.
     */
    public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.available = data.readBoolean();
            item.seconds = data.readInt();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            if ((item.status == CacheItem.Status.QUEUED) || (item.status == CacheItem.Status.DOWNLOADING)) {
                item.status = CacheItem.Status.READY;
            }

            cache.items.put(key, item);
        }

        return cache;
    }
}
