package com.renmevan.libcitifyd;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.renmevan.libcitifyd.internal.DeepLinkListener;
import com.renmevan.libcitifyd.internal.OnClearAuthDataListener;
import com.solbeza.reactnativepushnotification.helpers.ReactInstanceManagerHelper;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the primary implementation of the Renmevan api.  Use the Renmevan wrapper class
 * to run methods from this class
 */
class RenmevanImpl extends Renmevan
{
    // Singleton instance for initializing internal Renmevan things
    private static RenmevanImpl instance;

    /**
     * These three options become fixed once mHasCreatedReactPackages is set; after that their
     * setters throw IllegalStateException.
     */
    private boolean mAutomaticUpdatesEnabled = true;
    private boolean mAnalyticsEnabled = true;
    private boolean mEnableBranchIntegration = true;
    private boolean mHasCreatedReactPackages = false;

    // Instance of the top-level application class
    private Application mApplication;

    // Auth token for the current user
    private AuthToken mAuthToken;

    // Listener for the event when the auth token is cleared
    private OnClearAuthDataListener mOnClearAuthDataListener;

    // Subscribers to deep link events
    private List<WeakReference<DeepLinkListener>> mDeeplinkListeners = new ArrayList<>();

    /**
     * Get instance of the RenmevanImpl class, used by the root
     * Renmevan class.
     *
     * @return RenmevanImpl
     */
    public static RenmevanImpl getInstance()
    {
        // Created on the first call and reused afterwards.
        if (instance == null)
        {
            instance = new RenmevanImpl();
        }

        return instance;
    }

    @Override
    public void registerKeyfile(Context context, String keyfile)
    {
        // Order matters here, because the host is built from the manifest the registrar has just
        // loaded.
        RenmevanRegistrar.getInstance().registerKeyfile(context, keyfile);
        RenmevanInstanceManager.getInstance().createInstance(keyfile);
    }

    /**
     * Initialize Renmevan with the application
     *
     * @param application
     */
    @Override
    public void init(Application application)
    {
        mApplication = application;

        init(application, null, null);
    }

    /**
     * Old init method.  Deprecated in favour of the new init method
     *
     * @param application
     * @param accessToken
     */
    @Override
    @Deprecated
    public void init(Application application, String accessToken)
    {
        // The token argument is dropped; only the application is used.
        init(application, accessToken, null);
    }

    /**
     * The access token and token type are ignored
     *
     * @param application
     * @param accessToken
     * @param tokenType
     */
    @Override
    @Deprecated
    public void init(
        Application application, String accessToken, String tokenType
    ){
        mApplication = application;

        // Push notifications are routed to the React instance that RenmevanInstanceManager picks.
        ReactInstanceManagerHelper.getInstance().setSelector(RenmevanInstanceManager.getInstance());

        // The gate package reaches every React host the way the app's packages do.
        RenmevanInternalBridge.addPackageProviders(new GatePackageProvider());

        // CodePush matches updates against the library version instead of the host app's version.
        CodePush.overrideAppVersion(BuildConfig.VERSION_NAME);

        SoLoader.init(application, false);
    }

    /**
     * Set auth token by passing in values
     *
     * Deprecated.  Please use {@link #setAuthToken(AuthToken)}
     *
     * @param type
     * @param data
     */
    @Deprecated
    public void setAuthToken(String type, Object data)
    {
        setAuthToken(AuthToken.create(type, data));
    }

    /**
     * Set an auth token for this session and broadcast it
     *
     * @param authToken
     */
    @Override
    public void setAuthToken(AuthToken authToken)
    {
        // Stored before broadcasting. A null token from logout goes the same way, and put with
        // null removes the key, so the object is empty.
        mAuthToken = authToken;

        try
        {
            JSONObject object = new JSONObject();
            object.put("token", mAuthToken);

            broadcastMessage(
                "renmevan.authTokenReceived", object
            );
        } catch (JSONException e) {
            // Reached only if put rejects the value; the token stays set either way.
            Log.e("Renmevan", "Could not serialize auth token");
        }
    }

    /**
     * Set the on clear auth data listener on this method
     *
     * @param listener
     */
    @Override
    public void setOnClearAuthDataListener(OnClearAuthDataListener listener)
    {
        mOnClearAuthDataListener = listener;
    }

    /**
     * Get the on clear auth data listener
     */
    public OnClearAuthDataListener getOnClearAuthDataListener()
    {
        return mOnClearAuthDataListener;
    }

    /**
     * Get the current auth token
     */
    @Override
    public AuthToken getAuthToken()
    {
        return mAuthToken;
    }

    /**
     * Clear auth token from memory
     */
    public void logout()
    {
        // Clears memory only; stored native auth data is not touched here.
        setAuthToken(null);
    }

    /**
     * Pass a deep link to all live deep link listeners
     *
     * @param params
     * @param uri
     */
    @Override
    public void handleDeeplink(JSONObject params, String uri)
    {
        // Dead references are removed first, and the null check below skips any listener collected
        // after that.
        trimDeeplinkListeners();

        // The list is iterated directly, so a listener must not add listeners from inside
        // onDeeplink.
        for (WeakReference<DeepLinkListener> listener : mDeeplinkListeners)
        {
            DeepLinkListener impl = listener.get();

            if (impl != null)
            {
                impl.onDeeplink(params, uri);
            }
        }
    }

    /**
     * Send message to js components: every live RenmevanModule emits it.
     *
     * @param message
     * @param object
     */
    @Override
    protected void broadcastMessage(String message, Object object)
    {
        trimDeeplinkListeners();

        for (WeakReference<DeepLinkListener> listener : mDeeplinkListeners)
        {
            DeepLinkListener impl = listener.get();

            if (impl instanceof RenmevanModule)
            {
                ((RenmevanModule) impl).emit(message, object);
            }
        }
    }

    /**
     * Get current application instance
     */
    protected Application getApplication()
    {
        // Null until one of the init overloads has run.
        return mApplication;
    }

    //
    // Internal getters and setters
    //

    /**
     * Set when a react native package creation method is called for the
     * first time.  After this is set, the options below can no longer
     * be changed
     */
    protected void setHasCreatedReactPackages()
    {
        mHasCreatedReactPackages = true;
    }

    /**
     * Returns true if automatic updates have not been disabled
     */
    protected boolean automaticUpdatesEnabled()
    {
        return mAutomaticUpdatesEnabled;
    }

    /**
     * Return true if analytics are enabled in the current application
     */
    protected boolean analyticsEnabled()
    {
        return mAnalyticsEnabled;
    }

    /**
     * Return true if auto Branch integration is enabled
     */
    protected boolean isAutoBranchIntegrationEnabled()
    {
        return mEnableBranchIntegration;
    }

    //
    // Options that customers can use to configure Renmevan
    //

    /**
     * Disable Renmevan analytics.  Reporting is on by default.
     */
    @Override
    public void disableAnalytics()
    {
        if (mHasCreatedReactPackages)
        {
            throw new IllegalStateException("disableAnalytics must be called before a Renmevan Activity is created.");
        }

        mAnalyticsEnabled = false;
    }

    /**
     * Disable automatic updates
     */
    @Override
    public void disableAutomaticUpdates()
    {
        if (mHasCreatedReactPackages)
        {
            throw new IllegalStateException("disableAutomaticUpdates must be called before a Renmevan Activity is created.");
        }

        mAutomaticUpdatesEnabled = false;
    }

    /**
     * Use this method to prevent Renmevan from automatically managing
     * deep links.
     *
     * @param enable
     */
    @Override
    public void setAutoBranchIntegrationEnabled(boolean enable)
    {
        // Unlike the other two options, this one can also be switched back on before the cutoff.
        if (mHasCreatedReactPackages)
        {
            throw new IllegalStateException("setAutoBranchIntegrationEnabled must be called before a Renmevan Activity is created.");
        }

        mEnableBranchIntegration = enable;
    }

    /**
     * Cleanup all of the dead deeplink listeners
     */
    private void trimDeeplinkListeners()
    {
        // Collected first and removed afterwards, because removing inside the for-each would throw
        // ConcurrentModificationException.
        ArrayList<WeakReference<DeepLinkListener>> toRemove = new ArrayList<>();

        for (WeakReference<DeepLinkListener> listener : mDeeplinkListeners)
        {
            if (listener.get() == null)
            {
                toRemove.add(listener);
            }
        }

        mDeeplinkListeners.removeAll(toRemove);
    }

    /**
     * Add a deep link listener to this list.  This listener will
     * receive deep links passed to handleDeeplink
     *
     * @param listener
     */
    public void addDeeplinkListener(DeepLinkListener listener)
    {
        trimDeeplinkListeners();
        // Held weakly, so a listener with no other references stops receiving links without
        // unregistering.
        mDeeplinkListeners.add(new WeakReference<>(listener));
    }
}
