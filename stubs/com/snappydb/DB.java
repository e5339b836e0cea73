/*
 * Stand-in for SnappyDB's key-value store (the real library calls a LevelDB built for Android only
 * through JNI, which cannot load on the JVM). Each key is a UTF-8 file in files/snappydb/ of the
 * app, named by the key. Like the real store, get of a key that is not stored throws.
 */
package com.snappydb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DB {

    private final File mDirectory;
    private boolean mOpen = true;

    DB(File directory) {
        mDirectory = directory;
    }

    public String get(String key) throws SnappydbException {
        File file = fileFor(key);
        if (!file.isFile()) {
            throw new SnappydbException("Key not found: " + key);
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SnappydbException("Could not read " + key, e);
        }
    }

    public void del(String key) throws SnappydbException {
        File file = fileFor(key);
        if (file.exists() && !file.delete()) {
            throw new SnappydbException("Could not delete " + key);
        }
    }

    public void close() throws SnappydbException {
        mOpen = false;
    }

    private File fileFor(String key) throws SnappydbException {
        if (!mOpen) {
            throw new SnappydbException("Database is closed");
        }
        return new File(mDirectory, key);
    }
}
