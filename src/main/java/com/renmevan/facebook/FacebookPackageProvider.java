/*
 * Supplies the React packages this provider contributes: one new FBSDKPackage, built fresh on each
 * call.
 */
package com.renmevan.facebook;

import com.renmevan.libcitifyd.internal.PackageProvider;
import com.facebook.react.ReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;

import java.util.Arrays;
import java.util.List;

public class FacebookPackageProvider implements PackageProvider
{
    @Override
    public List<ReactPackage> getPackages()
    {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(
            new ReactPackage[]{
                new FBSDKPackage()
            }
        );
    }
}
