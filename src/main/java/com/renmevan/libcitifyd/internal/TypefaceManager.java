/*
 * Caches Typeface objects by family name in a lazily created singleton. get loads the font from
 * the asset path fonts/<familyName>.otf on the first request for a name, and later requests for
 * that name return the cached instance.
 */
package com.renmevan.libcitifyd.internal;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    private static TypefaceManager sInstance;

    public static TypefaceManager getInstance() {
        if (sInstance == null) {
            sInstance = new TypefaceManager();
        }

        return sInstance;
    }

    private TypefaceManager() {
        mCache = new HashMap<>();
    }

    private Map<String, Typeface> mCache;

    /**
     * For example, get(ctx, "Bold") reads "fonts/Bold.otf" once and then serves it from mCache. A
     * null typeface is never cached, so it is tried again on each call.
     */
    public Typeface get(Context context, String familyName) {
        if (mCache.containsKey(familyName)) {
            return mCache.get(familyName);
        }
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + familyName + ".otf");
        if (typeFace != null) {
            mCache.put(familyName, typeFace);
            return typeFace;
        }
        return null;
    }
}
