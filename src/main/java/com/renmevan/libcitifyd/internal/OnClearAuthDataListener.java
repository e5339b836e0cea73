package com.renmevan.libcitifyd.internal;

/**
 * Internal interface to be implemented by any object who needs to know when the RENMEVAN SDK wishes
 * to clear the auth data.
 */
public interface OnClearAuthDataListener {
    void onClearAuthData();
}
