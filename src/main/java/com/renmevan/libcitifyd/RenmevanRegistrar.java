package com.renmevan.libcitifyd;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the validated manifest of each registered keyfile under the keyfile's name.
 */
class RenmevanRegistrar
{
    private static RenmevanRegistrar sInstance;

    Map<String, ManifestManager> mManifests = new HashMap<>();

    public static RenmevanRegistrar getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new RenmevanRegistrar();
        }

        return sInstance;
    }

    /**
     * The ManifestManager constructor throws for a missing, invalid or expired keyfile, and
     * nothing is registered then.
     */
    public void registerKeyfile(Context context, String keyfile)
    {
        mManifests.put(keyfile, new ManifestManager(context, keyfile));
    }

    public ManifestManager getManifestForFilename(String filename)
    {
        return mManifests.get(filename);
    }
}
