package com.solbeza.reactnativepushnotification.helpers;

import com.facebook.react.ReactInstanceManager;

/**
 * This interface is used to select which react instance to use.
 */

public interface ReactInstanceSelector {

    /**
     * Pick a react instance, then return.
     * @param bundlePath The js bundle path type of the instance to pick.
     * @return The picked instance or null if there's not suitable one.
     */
    ReactInstanceManager getReactInstanceManager(String bundlePath);
}
