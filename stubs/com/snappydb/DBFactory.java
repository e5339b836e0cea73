/*
 * Stand-in for SnappyDB's factory (the real library calls a LevelDB built for Android only through
 * JNI, which cannot load on the JVM). It opens the store in the app's files directory.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    public static DB open(Context context) throws SnappydbException {
        File directory = new File(context.getFilesDir(), "snappydb");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new SnappydbException("Could not open " + directory);
        }
        return new DB(directory);
    }
}
