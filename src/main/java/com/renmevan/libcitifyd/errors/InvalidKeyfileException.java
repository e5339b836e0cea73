/*
 * Keyfile error with a fixed message for invalid or expired keyfiles.
 */
package com.renmevan.libcitifyd.errors;

public class InvalidKeyfileException extends KeyfileException {

    public InvalidKeyfileException() {
        super("Keyfile is invalid or expired.");
    }
}
