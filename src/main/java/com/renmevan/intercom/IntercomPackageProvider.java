/*
 * Contributes one IntercomPackage to the React packages, built anew on each getPackages call.
 */
package com.renmevan.intercom;

import com.renmevan.libcitifyd.internal.PackageProvider;
import com.facebook.react.ReactPackage;
import com.robinpowered.react.Intercom.IntercomPackage;

import java.util.Collections;
import java.util.List;

public class IntercomPackageProvider implements PackageProvider
{
    @Override
    public List<ReactPackage> getPackages()
    {
        // singletonList is immutable, so any attempt to add to it throws.
        return Collections.singletonList(
            new IntercomPackage()
        );
    }
}
