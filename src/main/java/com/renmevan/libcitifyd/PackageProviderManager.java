/*
 * Process-wide registry that collects PackageProvider instances and flattens their React packages
 * into one list, in registration order.
 */
package com.renmevan.libcitifyd;

import com.renmevan.libcitifyd.internal.PackageProvider;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

class PackageProviderManager {
    private static PackageProviderManager sInstance;
    private ArrayList<PackageProvider> mProviderList = new ArrayList<>();

    /**
     * Created on the first call, and then the same instance is returned for the rest of the
     * process.
     */
    protected static PackageProviderManager getInstance() {
        if (sInstance == null) {
            sInstance = new PackageProviderManager();
        }
        return sInstance;
    }

    void addProvider(PackageProvider provider) {
        mProviderList.add(provider);
    }

    /**
     * Builds a new list on each call, and duplicates from providers are kept.
     */
    List<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        for (PackageProvider provider : mProviderList) {
            packages.addAll(provider.getPackages());
        }
        return packages;
    }
}
