package com.renmevan;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple Key/Value storage backed by SnappyDB
 */
public class LocalStorage
{
    public static NativeAuthToken getAuthDetails(Context context) throws SnappydbException, JSONException
    {
        // Reads the stored session token and user JSON, whose user record must hold an integer
        // "id". It never returns null; a read or parse failure throws instead.
        DB db = DBFactory.open(context);        // Open SnappyDB

        String accessToken;
        String userString;
        try {
            accessToken = db.get("session_token");
            userString = db.get("session_user");
        } finally {
            // Closed before parsing, and when a key is missing, so no failure leaves the database
            // open.
            db.close();
        }

        JSONObject userObject = new JSONObject(userString);

        NativeAuthToken token = new NativeAuthToken();
        token.accessToken = accessToken;
        token.userId = userObject.getInt("id");

        return token;
    }

    public static void clearAuthData(Context context) throws SnappydbException
    {
        DB db = DBFactory.open(context);        // Open SnappyDB

        db.del("session_token");
        db.del("session_user");

        db.close();
    }
}
