/*
 * Routes incoming push messages: Intercom pushes go to an Intercom push client, and all others go
 * to the parent push listener.
 */
package com.renmevan.intercom;

import android.os.Bundle;

import com.solbeza.reactnativepushnotification.modules.RNPushNotificationListenerServiceGcm;

import io.intercom.android.sdk.push.IntercomPushClient;

public class PushNotificationListenerServiceGcm extends RNPushNotificationListenerServiceGcm
{
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onMessageReceived(String from, Bundle bundle)
    {
        // Each message takes exactly one branch, so Intercom pushes skip the superclass handling.
        if (this.intercomPushClient.isIntercomPush(bundle))
        {
            this.intercomPushClient.handlePush(getApplication(), bundle);
        }
        else
        {
            super.onMessageReceived(from, bundle);
        }
    }
}
