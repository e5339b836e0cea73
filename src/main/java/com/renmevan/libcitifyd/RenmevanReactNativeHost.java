/*
 * A React Native host tied to one keyfile's ManifestManager. It builds the package list each React
 * instance loads and picks the JS bundle, and the SDK's automatic-updates option steers both.
 */
package com.renmevan.libcitifyd;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.microsoft.codepush.react.CodePush;

import java.util.ArrayList;
import java.util.List;

/**
 * The React host of one keyfile config.
 */
public class RenmevanReactNativeHost extends ReactNativeHost
{
    private final ManifestManager mManifestManager;

    public RenmevanReactNativeHost(Application application, ManifestManager manifestManager)
    {
        super(application);
        mManifestManager = manifestManager;
    }

    public ManifestManager getManifestManager()
    {
        return mManifestManager;
    }

    @Override
    public boolean getUseDeveloperSupport()
    {
        return BuildConfig.DEBUG;
    }

    /**
     * From the first call on, the SDK options can no longer be changed.
     */
    @Override
    protected List<ReactPackage> getPackages()
    {
        // Runs before automaticUpdatesEnabled is read below, so the option is fixed by the time it
        // decides whether CodePush joins the list.
        RenmevanImpl.getInstance().setHasCreatedReactPackages();

        List<ReactPackage> packages = new ArrayList<>();
        // Order: React's core package, the SDK package, packages the host app gave through
        // RenmevanInternalBridge, then CodePush when enabled.
        packages.add(new MainReactPackage());
        packages.add(new RenmevanPackage(mManifestManager));
        packages.addAll(PackageProviderManager.getInstance().getPackages());

        if (RenmevanImpl.getInstance().automaticUpdatesEnabled())
        {
            packages.add(new CodePush(BuildConfig.CODEPUSH_KEY, getApplication(), BuildConfig.DEBUG));
        }

        return packages;
    }

    @Override
    protected String getJSBundleFile()
    {
        // Same check as in getPackages, so the CodePush module and its bundle path come together;
        // otherwise ReactNativeHost's default bundle is used.
        if (RenmevanImpl.getInstance().automaticUpdatesEnabled())
        {
            return CodePush.getJSBundleFile();
        }

        return super.getJSBundleFile();
    }
}
