package com.renmevan;

import android.app.Application;
import android.util.Log;

import com.renmevan.facebook.FacebookPackageProvider;
import com.renmevan.intercom.IntercomPackageProvider;
import com.renmevan.libcitifyd.AuthToken;
import com.renmevan.libcitifyd.Renmevan;
import com.renmevan.libcitifyd.RenmevanInternalBridge;
import com.renmevan.libcitifyd.internal.OnClearAuthDataListener;
import com.snappydb.SnappydbException;

import io.intercom.android.sdk.Intercom;

/**
 * Loads a session left by the native app and deletes it from storage when the library asks for
 * auth data to be cleared.
 */
public class MainApplication extends Application implements OnClearAuthDataListener
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        initIntercom();
        initPackageProviders();

        /**
         * IMPORTANT!
         *
         * If you have multiple configs, you need to call registerKeyfile here for each
         * config file you have added.
         */
        Renmevan.getInstance().registerKeyfile(this, "renmevan.key");

        // Load auth token from native app
        initNativeAuthToken();
    }

    void initIntercom()
    {
        Intercom.initialize(
            this,
            "YOUR_INTERCOM_API_KEY",
            "YOUR_INTERCOM_APP_ID"
        );

        // Exposes the Intercom React package to JS components.
        RenmevanInternalBridge.addPackageProviders(
            new IntercomPackageProvider()
        );
    }

    void initPackageProviders()
    {
        RenmevanInternalBridge.addPackageProviders(
            new FacebookPackageProvider()
        );
    }

    /**
     * Load auth token from native app
     */
    void initNativeAuthToken()
    {
        try
        {
            NativeAuthToken nativeToken = LocalStorage
                    .getAuthDetails(getApplicationContext());

            /**
             * Only set the auth token if one was loaded
             */
            if (nativeToken != null)
            {
                /**
                 * Ask Renmevan to clear the native auth data once the
                 * token has been acknowledged
                 */
                nativeToken.clearWhenAcknowledged = true;

                // The "renmevan" type marks the token data as a NativeAuthToken.
                Renmevan.getInstance().setAuthToken(
                    AuthToken.create("renmevan", nativeToken)
                );
            }
        } catch (Exception e) {
            // Any read or parse failure is logged, and startup continues without an auth token.
            Log.e("RENMEVAN", "Could not load token from native app", e);
        }

        // Registered even when loading failed, so a later clear request still reaches local
        // storage.
        Renmevan.getInstance().setOnClearAuthDataListener(this);
    }

    @Override
    public void onClearAuthData()
    {
        try {
            // On failure this only logs, and the stored session keys stay in place.
            LocalStorage.clearAuthData(
                getApplicationContext()
            );
        } catch (SnappydbException e) {
            Log.e("RENMEVAN", "Could not clear auth data", e);
        }
    }
}
