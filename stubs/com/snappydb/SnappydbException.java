/*
 * Stand-in for SnappyDB's exception (the native app's key-value store; the real library calls a
 * LevelDB built for Android only through JNI, which cannot load on the JVM).
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
