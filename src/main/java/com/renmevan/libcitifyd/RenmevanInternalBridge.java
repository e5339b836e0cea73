package com.renmevan.libcitifyd;

import com.renmevan.libcitifyd.internal.PackageProvider;

/**
 * Lets the host app hand the SDK React packages of its own, added to every React host.
 */
public class RenmevanInternalBridge
{
    public static void addPackageProviders(PackageProvider... providers)
    {
        for (PackageProvider provider : providers)
        {
            PackageProviderManager.getInstance().addProvider(provider);
        }
    }
}
