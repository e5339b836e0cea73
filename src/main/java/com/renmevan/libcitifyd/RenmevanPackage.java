/*
 * Gives React Native the SDK's native modules and view managers for one React host.
 * RenmevanReactNativeHost builds it with that host's own ManifestManager each time it makes its
 * package list.
 */
package com.renmevan.libcitifyd;

import com.renmevan.libcitifyd.components.managers.NativeTouchableManager;
import com.renmevan.libcitifyd.components.managers.SegmentedCircleViewManager;
import com.renmevan.libcitifyd.components.managers.SwipeableViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's own native modules and views, for one React host.
 */
public class RenmevanPackage implements ReactPackage
{
    /**
     * Only RenmevanModule receives it, so that module's keyfile updates and pending deep links use
     * this host's config.
     */
    private final ManifestManager mManifestManager;

    public RenmevanPackage(ManifestManager manifestManager)
    {
        mManifestManager = manifestManager;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
    {
        // Each React context gets three new modules; SetApiModule and BluetoothBridgeModule need
        // only the context.
        return Arrays.<NativeModule>asList(
            new RenmevanModule(reactContext, mManifestManager),
            new SetApiModule(reactContext),
            new BluetoothBridgeModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext)
    {
        return Arrays.<ViewManager>asList(
            new NativeTouchableManager(),
            new SegmentedCircleViewManager(),
            new SwipeableViewManager()
        );
    }
}
