package com.renmevan.libcitifyd;

import android.app.Application;
import android.content.Context;

import com.renmevan.libcitifyd.internal.OnClearAuthDataListener;

import org.json.JSONObject;

/**
 * The top-level class for interacting with Renmevan through native code.
 */
public abstract class Renmevan
{
    //
    // Renmevan Events
    //
    public static final String EVENT_AUTH_TOKEN = "Renmevan.AuthToken";
    /**
     * These are public event names, and changing a value breaks any listener that matches on the
     * old string.
     */
    public static final String EVENT_LOGOUT = "Renmevan.Logout";

    /**
     * Get direct reference to the RenmevanImpl instance
     */
    public static Renmevan getInstance()
    {
        // Every public call goes to one lazily created RenmevanImpl singleton.
        return RenmevanImpl.getInstance();
    }

    /**
     * Register a keyfile (Each keyfile represents a config).
     *
     * You must call registerKeyfile in your application class for
     * every keyfile you include in your app
     *
     * @param context
     * @param keyfile
     */
    public abstract void registerKeyfile(Context context, String keyfile);

    /**
     * Initialize Renmevan with the Android application
     *
     * @param application
     */
    public abstract void init(Application application);

    /**
     * @param application
     * @param accessToken
     * @deprecated Please use {@link #init(Application)}
     */
    @Deprecated
    public abstract void init(
        Application application, String accessToken
    );

    /**
     * @param application
     * @param accessToken
     * @param tokenType
     * @deprecated Please use {@link #init(Application)}
     */
    @Deprecated
    public abstract void init(
        Application application, String accessToken, String tokenType
    );

    /**
     * Set an auth token for this session.
     *
     * @param token
     */
    public abstract void setAuthToken(AuthToken token);

    /**
     * Get the current auth token
     */
    public abstract AuthToken getAuthToken();

    /**
     * Set the listener that is called when auth data should be cleared
     */
    public abstract void setOnClearAuthDataListener(OnClearAuthDataListener listener);

    /**
     * Pass a deep link to the registered deep link listeners
     *
     * @param params
     * @param uri
     */
    public abstract void handleDeeplink(JSONObject params, String uri);

    /**
     * Disable automatic updates. Must be called before a Renmevan
     * Activity is created.
     */
    public abstract void disableAutomaticUpdates();

    /**
     * Enable or disable the automatic Branch integration. It is
     * enabled by default. Must be called before a Renmevan Activity
     * is created.
     *
     * @param enable
     */
    public abstract void setAutoBranchIntegrationEnabled(boolean enable);

    /**
     * Send message to js components
     *
     * @param message
     * @param object
     */
    protected abstract void broadcastMessage(String message, Object object);

    /**
     * Disable Renmevan analytics.  Reporting is on by default.
     */
    public abstract void disableAnalytics();
}
