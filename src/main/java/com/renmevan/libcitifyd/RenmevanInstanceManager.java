package com.renmevan.libcitifyd;

import com.solbeza.reactnativepushnotification.helpers.ReactInstanceSelector;
import com.facebook.react.ReactInstanceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds React hosts by config name and picks which host receives push notifications.
 */
public class RenmevanInstanceManager implements ReactInstanceSelector
{
    private static RenmevanInstanceManager sInstance;

    private List<InstanceWrapper> mInstances = new ArrayList<>();

    public static RenmevanInstanceManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new RenmevanInstanceManager();
        }

        return sInstance;
    }

    private RenmevanInstanceManager()
    {

    }

    /**
     * Get instance with given name
     *
     * @param keyfileName
     */
    public RenmevanReactNativeHost getInstanceFor(String keyfileName)
    {
        // The first host with this name wins; the result is null when the keyfile has no host.
        for (InstanceWrapper instance : mInstances)
        {
            if (instance.name.equals(keyfileName))
            {
                return instance.instance;
            }
        }

        return null;
    }

    /**
     * Create and attach a new instance with the given config
     * @param configName
     */
    public RenmevanReactNativeHost createInstance(String configName)
    {
        // A keyfile that was never registered gives a null manifest here, so registration has to
        // come first.
        ManifestManager manifestManager = RenmevanRegistrar
                .getInstance().getManifestForFilename(configName);

        RenmevanReactNativeHost instance = new RenmevanReactNativeHost(
                RenmevanImpl.getInstance().getApplication(),
                manifestManager
        );

        // There is no duplicate check; createOrGetInstance reuses an existing host instead.
        mInstances.add(
            new InstanceWrapper(
                configName,
                instance
            )
        );

        return instance;
    }

    public RenmevanReactNativeHost createOrGetInstance(String configName)
    {
        RenmevanReactNativeHost instance = getInstanceFor(configName);

        if (instance != null)
        {
            return instance;
        }

        return createInstance(configName);
    }

    /**
     * Remove the given host from the managed instances
     * @param instance
     */
    public void destroyInstance(RenmevanReactNativeHost instance)
    {
        List<InstanceWrapper> matches = new ArrayList<>();

        for (InstanceWrapper ins : mInstances)
        {
            // Matched by identity, so every wrapper holding this host is removed.
            if (ins.instance == instance)
            {
                matches.add(ins);
            }
        }

        mInstances.removeAll(matches);
    }

    /**
     * Get react native instance manager for a given application key
     *
     * @param appKey
     */
    public ReactInstanceManager getReactInstanceManagerForAppKey(String appKey)
    {
        for (InstanceWrapper instance : mInstances)
        {
            // Compares each host's manifest app key; the result is null when no host matches.
            if (instance.instance.getManifestManager().getAppKey().equals(appKey))
            {
                return instance.instance.getReactInstanceManager();
            }
        }

        return null;
    }

    //
    // Implementation of methods to tell RN which instance to use for sending
    // push notifications
    //

    @Override
    public ReactInstanceManager getReactInstanceManager(String appKey)
    {
        // Without an app key, the first host created receives the notification; the result is null
        // when none exist.
        if (appKey == null && mInstances.size() > 0)
        {
            return mInstances.get(0).instance.getReactInstanceManager();
        }

        if (appKey == null)
        {
            return null;
        }

        return getReactInstanceManagerForAppKey(appKey);
    }

    /**
     * A React host and the name of the keyfile config it was created for.
     */
    private static class InstanceWrapper
    {
        final String name;
        final RenmevanReactNativeHost instance;

        InstanceWrapper(String name, RenmevanReactNativeHost instance)
        {
            this.name = name;
            this.instance = instance;
        }
    }
}
