/*
 * Checked base exception for keyfile errors, carrying a caller-supplied message.
 */
package com.renmevan.libcitifyd.errors;

public class KeyfileException extends Exception {

    public KeyfileException(String errorMessage) {
        super(errorMessage);
    }
}
