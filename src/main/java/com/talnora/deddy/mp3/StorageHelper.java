package com.talnora.deddy.mp3;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache folder can be written.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
