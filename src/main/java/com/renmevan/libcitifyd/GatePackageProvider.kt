/*
 * Supplies a new one-element list holding a fresh GatePackage on each call, as PackageProvider
 * requires.
 */
package com.renmevan.libcitifyd

import com.renmevan.libcitifyd.internal.PackageProvider
import com.facebook.react.ReactPackage

class GatePackageProvider : PackageProvider {
    override fun getPackages(): MutableList<ReactPackage> {
        return mutableListOf(GatePackage())
    }
}
