/*
 * Keyfile error with a fixed message for outdated keyfiles.
 */
package com.renmevan.libcitifyd.errors;

public class OutdatedKeyfileException extends KeyfileException {

    public OutdatedKeyfileException() {
        super("Keyfile is outdated");
    }
}
