package com.renmevan.libcitifyd;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Map;

import org.json.JSONObject;

/**
 * React activity bound to one keyfile config, chosen by the "keyfile" intent extra.
 */
public class BaseRenmevanActivity extends ReactActivity
{
    private RenmevanReactActivityDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ManifestManager manifestManager = RenmevanRegistrar
                .getInstance().getManifestForFilename(getKeyfileName());

        // Fail fast: every keyfile has to be registered by the application before an activity that
        // uses it starts.
        if (manifestManager == null)
        {
            throw new RuntimeException(
                "Keyfile " + getKeyfileName() + " has not been registered."
            );
        }

        // mDelegate is already set here because ReactActivity creates its delegate on
        // construction. The host has to be chosen before super.onCreate starts React.
        mDelegate.initReactNativeHost(getKeyfileName());
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Get the keyfile name for the current intent
     */
    String getKeyfileName()
    {
        /**
         * Load keyfile from the intent, or use default
         */
        String keyfile = getIntent().getStringExtra("keyfile");
        // Without the extra, the default "renmevan.key" config is used.
        return keyfile != null ? keyfile : "renmevan.key";
    }

    /**
     * Get the manifest manager for this activity
     */
    ManifestManager getManifestManager()
    {
        // Looked up on every call, so after onNewIntent it follows the new intent's keyfile.
        return RenmevanRegistrar
            .getInstance().getManifestForFilename(getKeyfileName());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Branch is set up on each start, but only when the integration is enabled and the
        // manifest has a Branch key.
        if (RenmevanImpl.getInstance().isAutoBranchIntegrationEnabled())
        {
            String branchKey = getManifestManager().getBranchKey();

            if (branchKey != null)
            {
                Branch branch = Branch.getAutoInstance(
                    this.getApplication(),
                    branchKey
                );

                // Branch init
                branch.initSession(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        if (error == null) {
                            handleReferralParams(referringParams);
                        } else {
                            Log.e(
                                "Renmevan",
                                "Branch error: ("+error.getErrorCode()+") "+error.getMessage()
                            );
                        }
                    }
                }, getIntent().getData(), this);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Keeps the new intent so that later getIntent calls, including the Branch session in
        // onStart, read the new link data.
        setIntent(intent);
    }

    /**
     * Communicate deep link params to any listening js components.
     *
     * Developers can also use this method to communicate deep
     * link params to Renmevan if deep linking is already being
     * captured elsewhere.
     *
     * @param params
     */
    public void handleReferralParams(Map params)
    {
        // The Map form is converted to JSON and goes through the same delivery path.
        handleReferralParams(new JSONObject(params));
    }

    /**
     * Run handleReferralParams with a JSONObject
     *
     * @param params
     */
    public void handleReferralParams(JSONObject params)
    {
        String appKey = getManifestManager().getAppKey();

        // Params are delivered at once only while React is running. Otherwise they are parked
        // under this config's app key until React is ready.
        if (mDelegate != null)
        {
            ReactInstanceManager rim = mDelegate.getReactInstanceManager();
            ReactContext ctx = rim.getCurrentReactContext();

            if (ctx != null)
            {
                ctx.getNativeModule(RenmevanModule.class).dispatchDeepLink(
                        params
                );
            } else {
                // Store as pending until the react context exists
                RenmevanModule.sPendingReferralParams.put(appKey, params);
            }
        } else {
            // Store as pending until the delegate exists
            RenmevanModule.sPendingReferralParams.put(appKey, params);
        }
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate()
    {
        // Kept so that onCreate and deep link handling can reach its host.
        mDelegate = new RenmevanReactActivityDelegate(this, getMainComponentName());
        return mDelegate;
    }

    @Override
    protected String getMainComponentName()
    {
        // Must match the JS component name that the bundle registers.
        return "renmevan";
    }
}
