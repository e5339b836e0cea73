package com.renmevan.libcitifyd.internal;

import org.json.JSONObject;

/**
 * Internal interface to be implemented by deep link listeners.
 */
public interface DeepLinkListener {
    /**
     * Receives the deep link as JSON along with its URL.
     */
    void onDeeplink(JSONObject deepLink, String url);
}
