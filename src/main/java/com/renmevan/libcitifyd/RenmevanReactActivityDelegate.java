package com.renmevan.libcitifyd;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactNativeHost;

/**
 * Runs the activity on the React host of its keyfile instead of the application's.
 */
public class RenmevanReactActivityDelegate extends ReactActivityDelegate
{
    private RenmevanReactNativeHost mReactNativeHost;

    public RenmevanReactActivityDelegate(ReactActivity activity, String mainComponentName)
    {
        super(activity, mainComponentName);
    }

    /**
     * Must run before onCreate, which starts React on the host.
     */
    public void initReactNativeHost(String keyfile)
    {
        mReactNativeHost = RenmevanInstanceManager.getInstance().createOrGetInstance(keyfile);
    }

    @Override
    protected ReactNativeHost getReactNativeHost()
    {
        return mReactNativeHost;
    }
}
