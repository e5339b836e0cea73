/*
 * Uses content provider creation as a startup hook to initialize the Renmevan SDK with the
 * Application. When Android creates the provider, onCreate looks up the application context. If it
 * is an Application it calls Renmevan.getInstance().init; otherwise it logs that init must be
 * called manually. The provider serves no data.
 */
package com.renmevan.libcitifyd.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.renmevan.libcitifyd.Renmevan;

public class RenmevanInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getContext can be null, and then no Application can be reached, so the code logs and
        // stops without initializing.
        if (context == null) {
            Log.e("RENMEVAN",
                "Could not automatically initialize the Renmevan SDK. Please call" +
                    " Renmevan.getInstance().init() manually.");
            return false;
        }
        Context applicationContext = context.getApplicationContext();
        // init takes an Application, so the context is checked and cast. A context of any other
        // type falls through to the manual-init log message.
        if (applicationContext != null && applicationContext instanceof Application) {
            Renmevan.getInstance().init(((Application) applicationContext));
        } else {
            Log.e("RENMEVAN",
                "Could not automatically initialize the Renmevan SDK. Please call" +
                    " Renmevan.getInstance().init() manually.");
        }
        return false;
    }

    /**
     * The provider holds no data: delete and update report zero rows, and getType, insert and
     * query return null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
