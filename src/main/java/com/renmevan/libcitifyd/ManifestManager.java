/*
 * Loads a signed BSON keyfile from the app's assets and, if a cached copy in the app's files
 * directory is valid and has a strictly later updatedAt, uses that copy instead. Both sources must
 * pass manifestIsValid: a hash field, not past expiresAt, and a signature check by Crypto.
 * Updates, either passed in or fetched over HTTP with OkHttp, are validated and written to the
 * cache only when they are newer than the effective manifest. The in-memory manifest is not
 * replaced, so saved updates are picked up only by a later construction. Accessors read fields
 * from the effective map, and the list accessors return an empty list when a field is absent.
 */
package com.renmevan.libcitifyd;

import android.content.Context;
import android.util.Log;

import com.renmevan.libcitifyd.errors.InvalidKeyfileException;
import com.renmevan.libcitifyd.errors.KeyfileException;
import com.renmevan.libcitifyd.errors.OutdatedKeyfileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bson.BSON;
import org.bson.BSONObject;

/**
 * ManifestManager
 *
 * Validates and updates the keyfile.
 */

public class ManifestManager {
    /**
     * Starts as the asset manifest and may be swapped for the cached one; it is assigned only in
     * init.
     */
    private Map mEffectiveManifest;

    protected ManifestManager(Context context) {
        this(context, "renmevan.key");
    }

    protected ManifestManager(Context context, String keyfile) {
        init(context, keyfile);
    }

    /**
     * Order matters here: loadCachedManifestIfMoreRecent reads key and updatedAt from
     * mEffectiveManifest through get(), so the asset manifest must be assigned first. The cache
     * file name therefore comes from the asset's key.
     */
    private void init(Context context, String keyfile) {
        mEffectiveManifest = loadManifest(context, keyfile);
        // Check if we have a cached manifest that is more recent
        Map cachedManifest = loadCachedManifestIfMoreRecent(context, getAppKey());
        if (cachedManifest != null) {
            mEffectiveManifest = cachedManifest;
        }
    }

    public Map get() {
        return mEffectiveManifest;
    }

    /**
     * Returns null when updatedAt is absent, and throws ParseException when it is malformed.
     */
    public Date getTimestamp() throws ParseException {
        return Utils.parseIso8601((String)get("updatedAt"));
    }

    public Object get(String key) {
        if (mEffectiveManifest == null || key == null) return null;
        return mEffectiveManifest.get(key);
    }

    /**
     * Returns an empty list rather than null when the manifest has no features field, so callers
     * can iterate without checks.
     */
    public List<String> getFeatures() {
        List<String> features = (List<String>)get("features");
        if (features != null) return features;
        else return new ArrayList<>();
    }

    public List<String> getLinkDomains() {
        List<String> linkDomains = (List<String>)get("linkDomains");
        if (linkDomains != null) return linkDomains;
        else return new ArrayList<>();
    }

    public boolean isFeatureEnabled(String featureName) {
        List<String> features = getFeatures();
        return features.contains(featureName);
    }

    public String getAppKey() {
        return (String)get("key");
    }

    public boolean isCustomSupportPageEnabled() {
        return isFeatureEnabled("customSupportPage");
    }

    public String getBranchKey() {
        return (String)get("branchKey");
    }

    /**
     * Every failure becomes a RuntimeException, so construction throws without a valid bundled
     * keyfile. The exception thrown for failed validation is itself caught by the generic handler
     * below and wrapped again.
     */
    private Map loadManifest(Context context, String keyfile) {
        try {
            InputStream inputStream = context.getAssets().open(keyfile);
            BSONObject bsonObject = BSON.decode(Utils.readToEnd(inputStream));
            if (!manifestIsValid(bsonObject)) {
                throw new RuntimeException("renmevan.key is invalid or expired.");
            }
            return bsonObject.toMap();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("renmevan.key is missing", e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private File getCachedManifestFile(Context context, String appKey) {
        // For a key "abc" this gives renmevan-abc.key, and a null key gives renmevan-null.key.
        return new File(context.getFilesDir(), "renmevan-" + appKey + ".key");
    }

    @Nullable
    private Map loadCachedManifestIfMoreRecent(Context context, String appKey) {
        try {
            Map cachedManifest = loadCachedManifest(context, appKey);
            if (cachedManifest != null) {
                final Date currentTimestamp = Utils.parseIso8601((String)get("updatedAt"));
                final Date cachedTimestamp = Utils.parseIso8601((String)cachedManifest.get("updatedAt"));
                if (cachedTimestamp.after(currentTimestamp)) {
                    Log.e("RENMEVAN", "Using cached keyfile.");
                    return cachedManifest;
                }
            }
        } catch (Exception e) {
            Log.e("RENMEVAN", "Could not load cached manifest", e);
        }
        return null;
    }

    @Nullable
    private Map loadCachedManifest(Context context, String appKey) {
        final File f = getCachedManifestFile(context, appKey);
        if (!f.exists()) return null;

        try {
            final FileInputStream stream = new FileInputStream(f);
            final BSONObject bsonObject = BSON.decode(Utils.readToEnd(stream));
            if (!manifestIsValid(bsonObject)) {
                Log.e("RENMEVAN", "Cached manifest is invalid");
                return null;
            }

            return bsonObject.toMap();
        } catch (Exception e) {
            Log.e("RENMEVAN", "Could not read cached keyfile", e);
            return null;
        }
    }

    /**
     * Checks run from cheapest to most expensive. A missing expiresAt parses to null and skips the
     * expiry check. For example, an expiresAt of yesterday returns false before any signature
     * work.
     */
    private static boolean manifestIsValid(BSONObject manifest) throws ParseException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // Ensure the BSON object contains a hash field
        if (!(manifest.containsField("hash"))) return false;

        // Ensure the manifest has not expired
        final Date expired = Utils.parseIso8601((String)manifest.get("expiresAt"));
        final Date now = new Date();
        if (expired != null && now.after(expired)) return false;

        // Verify the signature of the BSON object
        return Crypto.verifyBsonSignature(manifest);
    }

    /**
     * Throws InvalidKeyfileException for a bad signature or expiry, and OutdatedKeyfileException
     * unless updatedAt is strictly later than the effective manifest's. The file is saved under
     * the current manifest's key, not the new one's.
     */
    protected void update(Context context, BSONObject newKeyfile) throws ParseException, IOException, NoSuchAlgorithmException, SignatureException, KeyfileException, InvalidKeyException {
        if (!manifestIsValid(newKeyfile)) {
            throw new InvalidKeyfileException();
        }

        Date newTimestamp = Utils.parseIso8601((String)newKeyfile.get("updatedAt"));
        if (newTimestamp.after(getTimestamp())) {
            saveCachedManifest(context, newKeyfile);
            Log.d("RENMEVAN", "Updated keyfile.");
        } else {
            throw new OutdatedKeyfileException();
        }
    }

    /**
     * Asynchronous: the callbacks run on OkHttp's thread, not the caller's, and callback may be
     * null.
     */
    protected void updateFromServer (final Context context, final String keyfileUrl, final GenericCallback callback) {
        Request request = new Request.Builder()
                .get()
                .url(keyfileUrl)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("RENMEVAN", "Could not update keyfile", e);
                if (callback != null) callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Integer division keeps only the status class: 404/100 is 4 and goes to the
                    // error path, while 204/100 is 2 and goes on to decode the body.
                    if ((int)response.code() / 100 != 2) {
                        if (callback != null)
                            callback.onError(new IOException("HTTP " + response.code()));
                        Log.e("RENMEVAN", "Got error " + response.code() + " while updating keyfile");
                        return;
                    }

                    // Decode errors, validation failures and outdated keyfiles all throw here and
                    // reach onError through the catch below.
                    BSONObject bsonObject = BSON.decode(response.body().bytes());
                    update(context, bsonObject);
                    if (callback != null) callback.onSuccess();
                } catch (Exception e) {
                    Log.e("RENMEVAN", "Could update keyfile from remote", e);

                    if (callback != null)  {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    private void saveCachedManifest(Context context, BSONObject manifest) throws IOException {
        // The cache file is overwritten whole by a FileOutputStream opened without append.
        byte[] data = BSON.encode(manifest);
        File cachedFile = getCachedManifestFile(context, getAppKey());
        FileOutputStream stream = new FileOutputStream(cachedFile);
        stream.write(data);
        stream.close();
    }

    /**
     * Exactly one of these is called per updateFromServer request.
     */
    public interface GenericCallback {
        void onError(Exception e);
        void onSuccess();
    }
}
