/*
 * Lazily created singleton that holds a pluggable ReactInstanceSelector. get hands the bundle path
 * to that selector and returns its choice, or null while no selector is set.
 */
package com.solbeza.reactnativepushnotification.helpers;

import com.facebook.react.ReactInstanceManager;

public class ReactInstanceManagerHelper {

    private static ReactInstanceManagerHelper sInstance;

    public static ReactInstanceManagerHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ReactInstanceManagerHelper();
        }
        return sInstance;
    }

    private ReactInstanceSelector mSelector;

    private ReactInstanceManagerHelper() {
    }

    /**
     * Each call replaces the previous selector, and get returns null until one is set.
     */
    public void setSelector(ReactInstanceSelector selector) {
        mSelector = selector;
    }

    @SuppressWarnings("unused")
    public ReactInstanceManager get(String bundlePath) {
        if (mSelector != null) {
            return mSelector.getReactInstanceManager(bundlePath);
        }

        return null;
    }
}
