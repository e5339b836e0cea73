/*
 * Contract for supplying a list of React Native packages on request.
 */
package com.renmevan.libcitifyd.internal;

import com.facebook.react.ReactPackage;

import java.util.List;

public interface PackageProvider {
    List<ReactPackage> getPackages();
}
