package com.renmevan.libcitifyd;

import com.renmevan.libcitifyd.internal.DeepLinkListener;
import com.renmevan.libcitifyd.internal.OnClearAuthDataListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The SDK's JS module, one per React host. It receives the deep links and SDK messages that are
 * meant for JS and lets JS reach the auth token and the host's keyfile.
 */
public class RenmevanModule extends ReactContextBaseJavaModule implements DeepLinkListener
{
    private static final String EVENT_DEEP_LINK = "renmevan.deepLink";

    /**
     * Deep link params that arrived before React was ready, keyed by the app key of their config.
     */
    public static Map<String, JSONObject> sPendingReferralParams = new HashMap<>();

    private final ManifestManager mManifestManager;

    public RenmevanModule(ReactApplicationContext reactContext, ManifestManager manifestManager)
    {
        super(reactContext);
        mManifestManager = manifestManager;
    }

    @Override
    public void initialize()
    {
        super.initialize();

        RenmevanImpl.getInstance().addDeeplinkListener(this);

        JSONObject pendingParams = sPendingReferralParams.remove(mManifestManager.getAppKey());
        if (pendingParams != null)
        {
            dispatchDeepLink(pendingParams);
        }
    }

    @Override
    public void onDeeplink(JSONObject deepLink, String url)
    {
        dispatchDeepLink(deepLink);
    }

    public void dispatchDeepLink(JSONObject params)
    {
        getEventEmitter().emit(EVENT_DEEP_LINK, Serializer.toMap(params));
    }

    /**
     * Sends an SDK message to JS. The values of a JSONObject message may be any object, such as
     * an AuthToken, and are serialized by their fields.
     */
    void emit(String message, Object object)
    {
        if (object instanceof JSONObject)
        {
            Map<String, Object> values = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) object).keys(); keys.hasNext(); )
            {
                String key = keys.next();
                values.put(key, ((JSONObject) object).opt(key));
            }
            object = values;
        }

        getEventEmitter().emit(message, Serializer.serializeObject(object));
    }

    private DeviceEventManagerModule.RCTDeviceEventEmitter getEventEmitter()
    {
        return getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @ReactMethod
    public void getAuthToken(Promise promise)
    {
        promise.resolve(Serializer.serializeObject(RenmevanImpl.getInstance().getAuthToken()));
    }

    /**
     * Called by JS once it has acknowledged a token marked clearWhenAcknowledged.
     */
    @ReactMethod
    public void clearAuthData()
    {
        OnClearAuthDataListener listener = RenmevanImpl.getInstance().getOnClearAuthDataListener();
        if (listener != null)
        {
            listener.onClearAuthData();
        }
    }

    @ReactMethod
    public void logout()
    {
        RenmevanImpl.getInstance().logout();
    }

    @ReactMethod
    public void updateKeyfile(String url, final Promise promise)
    {
        mManifestManager.updateFromServer(getReactApplicationContext(), url, new ManifestManager.GenericCallback()
        {
            @Override
            public void onError(Exception e)
            {
                promise.reject(e);
            }

            @Override
            public void onSuccess()
            {
                promise.resolve(null);
            }
        });
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants()
    {
        Map<String, Object> constants = new HashMap<>();
        constants.put("EVENT_DEEP_LINK", EVENT_DEEP_LINK);
        constants.put("ANALYTICS_ENABLED", RenmevanImpl.getInstance().analyticsEnabled());
        return constants;
    }

    @Override
    public boolean hasConstants()
    {
        return true;
    }

    @Override
    public String getName()
    {
        return "CITRenmevan";
    }
}
